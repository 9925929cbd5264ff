/*
 * Runs the email sign-up across several callbacks rather than one method. The button validates the
 * fields, a confirmation dialog asks about a profile photo, the answer arrives as a
 * ConfirmationButtonClickedEvent on the default EventBus, and a photo picked from the gallery or
 * taken with the camera comes back in onActivityResult. A chosen photo is stored through
 * DatabaseHelper and queued with AssetUploadService before the account request is sent. A
 * successful account request is followed by a login with the same credentials, and the login's
 * access token goes to the host activity. The fields stay disabled from submit onward and are
 * re-enabled only when an error dialog is shown.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.activities.LoginActivity;
import com.synetro.android.api.ApiLoginRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.SignUpUserRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.AuthenticatedUserResponse;
import com.synetro.android.responses.LoginResponse;
import com.synetro.android.services.AssetUploadService;
import com.synetro.android.utils.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Email sign-up form. After local validation it asks, through a ConfirmationDialog with request
 * code REQUEST_CODE_SET_PHOTO_FROM_SIGNUP, whether to set a profile photo. It then creates the
 * account and logs in with the same credentials. The host must be a LoginActivity that also
 * implements LoginFragment.LoginListener.
 */
public class SignUpFragment extends Fragment {
    /**
     * Request code given to startActivityForResult in beginUploadPhoto. onActivityResult looks for
     * photo data only under this code.
     */
    public static final int SELECT_PHOTO = 7;
    private static final String EMAIL = "email";
    private static final String IMAGE_INTENT_TYPE = "image/*";
    private static final String PNG_EXTENSION = ".png";
    private static final String AVATAR_POSTFIX = "-avatar";
    /**
     * Extra key put on the camera intent with value 1 to ask camera apps for the front-facing
     * camera.
     */
    private static final String FRONT_CAMERA_EXTRA = "android.intent.extras.CAMERA_FACING";
    /**
     * Static, so it holds the Resources of the most recently created instance. It is set in
     * onCreate before any string is read from it.
     */
    private static Resources resources;
    private EventBus eventBus = EventBus.getDefault();

    /**
     * Absolute path of the file the camera was told to write. It is set in beginUploadPhoto, then
     * read and cleared in onActivityResult.
     */
    private String cameraPath;
    private EditText firstLastNameField;
    private EditText emailField;
    private EditText passwordField;
    private Button signupButton;
    private ProgressBar loadingSpinner;
    private View loginText;
    /**
     * The host activity, cast elsewhere in this class to LoginActivity and to
     * LoginFragment.LoginListener.
     */
    private Context context;
    private String email;
    private String TAG = SignUpFragment.class.getName();

    public String newPhoto;
    /**
     * Path of the photo to upload. uploadNewPhoto sets it before startProfileUploadService reads
     * it.
     */
    private String profilePhotoUrl = null;
    /**
     * Path resolved through MediaStore from a picked Uri. It is reset on each RESULT_OK result so
     * an older value is not reused.
     */
    String selectedImagePath = null;
    String fileManagerString = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from creation to destruction, so dialog answers reach onEvent while the
        // dialog covers this fragment.
        eventBus.register(this);
        resources = getResources();
        cameraPath = null;
        context = getActivity();
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up, container, false);
    }

    /**
     * Stores the email in the fragment arguments, which the framework keeps when it re-creates the
     * fragment.
     */
    public static SignUpFragment newInstance(String email) {
        SignUpFragment signUpFragment = new SignUpFragment();

        Bundle bundle = new Bundle();
        bundle.putString(EMAIL, email);
        signUpFragment.setArguments(bundle);

        return signUpFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound before listeners are attached to them.
        initializeViews();
        setupListeners();
    }

    private void initializeViews() {
        View view = getView();
        firstLastNameField = (EditText) view.findViewById(R.id.first_last_name_field);
        emailField = (EditText) view.findViewById(R.id.email_field);
        passwordField = (EditText) view.findViewById(R.id.password_field);
        signupButton = (Button) view.findViewById(R.id.signup_button);
        loadingSpinner = (ProgressBar) view.findViewById(R.id.spinner_progress);
        loginText = view.findViewById(R.id.login_text);
    }

    private void setupListeners() {
        signupButton.setOnClickListener(view -> {

            validateSubmit();

        });
        loginText.setOnClickListener(view -> {

            swapLoginSignup();
        });
    }

    /**
     * Asks the host LoginActivity to show the login form in place of this one. The cast fails
     * under any other host.
     */
    private void swapLoginSignup() {
        ((LoginActivity) context).attachLoginFragment();

    }

    /**
     * Re-enables the form first, so every error path leaves the user able to edit and resubmit.
     * Any exception from show, for example when the fragment state is already saved, is ignored,
     * and the dialog is simply not shown.
     */
    private void showErrorDialog(String errorMessage) {
        setAllFieldsEnabled();
        AcknowledgementDialog acknowledgementDialog = AcknowledgementDialog.newInstance(resources.getString(R.string.sign_up), errorMessage);
        try {
            acknowledgementDialog.show(getFragmentManager(), "AcknowledgementDialog");
        } catch (Exception e) {
        }
    }

    private void showErrorDialog(int errorStringResourceId) {
        String errorMessage = resources.getString(errorStringResourceId);
        showErrorDialog(errorMessage);
    }

    /**
     * The host activity must implement LoginFragment.LoginListener, or this cast throws.
     */
    private void notifyLoginSuccess(String accessToken) {
        LoginFragment.LoginListener listener = (LoginFragment.LoginListener) context;
        listener.onLoginSuccess(accessToken);
    }

    /**
     * Only shows the dialog. The sign-up carries on when the answer arrives in onEvent.
     */
    private void beginSignup() {
        String positiveButtonText = resources.getString(R.string.set_photo);
        String negativeButtonText = resources.getString(R.string.skip);
        String title = resources.getString(R.string.set_profile_photo);
        String explanation = resources.getString(R.string.profile_photo_explanation);
        // The request code must match the check in onEvent, which ignores answers carrying any
        // other code.
        ConfirmationDialog.newInstance(title, explanation, positiveButtonText,
                negativeButtonText, ConfirmationDialog.REQUEST_CODE_SET_PHOTO_FROM_SIGNUP)
                .show(getFragmentManager(), "ConfirmationDialog");
    }

    /**
     * Splits the name at the first space: "alpha beta gamma" gives firstName "alpha" and lastName
     * " beta gamma", keeping the space because substring starts at its index. With no space, the
     * last-name error is shown and nothing is sent.
     */
    private void signupUser() {
        String email = emailField.getText().toString();
        String fullName = firstLastNameField.getText().toString();
        String firstName;
        String lastName;

        if (fullName.contains(" ")) {
            int indexOfEmptySpace = fullName.indexOf(" ");
            firstName = fullName.substring(0, indexOfEmptySpace);
            lastName = fullName.substring(indexOfEmptySpace);
        } else {
            showErrorDialog(R.string.enter_last_name_error);
            return;
        }

        String password = passwordField.getText().toString();
        signupUser(email, firstName, lastName, password);
    }

    /**
     * Email and password are final because the success callback reuses them to log in straight
     * away with the same credentials.
     */
    private void signupUser(final String email, String firstName, String lastName, final String password) {
        SignUpUserRequest request = new SignUpUserRequest(firstName, lastName, email, password);
        request.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                HashMap<String, String> properties = new HashMap<>();
                properties.put("Kind", "Email");
                properties.put("Outcome", "Success");
                ClusterApplication.getInstance().trackEvent("Signup Result", properties);

                loginUser(email, password);
            }

            @Override
            public void onFailure(ApiResponse apiResponse) {
                String errorField = "Unknown";
                // With a deserialized error body, the message shown is the first one listed under
                // the first key returned by the error map's iterator, and that key is tracked as
                // the failing field. A missing body or an empty map gives the generic error and
                // the field "Unknown".
                if (apiResponse != null && apiResponse.getDeserializedResult() != null) {
                    AuthenticatedUserResponse response = (AuthenticatedUserResponse) apiResponse.getDeserializedResult();

                    Iterator<Map.Entry<String, ArrayList<String>>> iterator = response.getErrorsMap().entrySet().iterator();
                    if (iterator.hasNext()) {
                        Map.Entry<String, ArrayList<String>> entry = iterator.next();
                        String responseFromServer = entry.getValue().get(0);
                        showErrorDialog(responseFromServer);
                        errorField = entry.getKey();
                    } else {
                        showErrorDialog(R.string.generic_error);
                    }
                } else {
                    showErrorDialog(R.string.generic_error);
                }

                // Tracked in every failure case, after the dialog has been requested.
                HashMap<String, String> properties = new HashMap<>();
                properties.put("Kind", "Email");
                properties.put("Outcome", "Server Side Error");
                properties.put("Error Field", errorField);
                ClusterApplication.getInstance().trackEvent("Signup Result", properties);
            }
        });
    }

    /**
     * Runs only after the account has been created. On success the spinner is hidden, but the
     * fields stay disabled while the host takes over with the token. On failure the generic error
     * re-enables the form, although the account already exists by then.
     */
    private void loginUser(String email, String password) {
        ApiLoginRequest apiLoginRequest = new ApiLoginRequest(email, password);
        apiLoginRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                LoginResponse loginResponse = (LoginResponse) apiResponse.getDeserializedResult();
                loadingSpinner.setVisibility(View.GONE);
                notifyLoginSuccess(loginResponse.getAccessToken());

            }

            @Override
            public void onFailure(ApiResponse apiResponse) {
                showErrorDialog(R.string.generic_error);
            }
        });
    }

    /**
     * Reverses setAllFieldsDisabled; showErrorDialog is its only caller in this class.
     */
    public void setAllFieldsEnabled() {
        loadingSpinner.setVisibility(View.GONE);
        signupButton.setVisibility(View.VISIBLE);
        emailField.setEnabled(true);
        firstLastNameField.setEnabled(true);
        passwordField.setEnabled(true);
    }

    /**
     * Swaps the button for the spinner and locks the fields. It is called at the start of
     * validateSubmit and of onActivityResult.
     */
    public void setAllFieldsDisabled() {
        signupButton.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);
        emailField.setEnabled(false);
        firstLastNameField.setEnabled(false);
        passwordField.setEnabled(false);
    }

    /**
     * Validates the fields. A failure is tracked with the failing field name:
     * "email", "first_name", "password" or "last_name".
     */
    private void validateSubmit() {
        // Fields are locked before checking. A failure unlocks them through showErrorDialog, while
        // success leaves them locked during the photo dialog.
        setAllFieldsDisabled();
        // -1 marks "no error", since Android resource ids are never negative.
        int errorResId = -1;
        String errorFieldName = null;
        String email = emailField.getText().toString();
        String firstLastName = firstLastNameField.getText().toString();
        String password = passwordField.getText().toString();

        //Email validation
        if (email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // The checks run in the order email, name, password, last name, and only the first
            // failure is reported.
            errorResId = R.string.email_error;
            errorFieldName = "email";
        }

        //First name validation
        else if (firstLastName.trim().length() == 0) {
            // Here the name field only has to contain something other than whitespace; the split
            // into first and last name is checked further down.
            errorResId = R.string.first_name_error;
            errorFieldName = "first_name";
        }

        //Password validation. 6 chars
        else if (password.length() < 6) {
            // Passwords shorter than six characters fail: "abcde" is rejected and "abcdef" passes.
            errorResId = R.string.password_error;
            errorFieldName = "password";
        }

        //Last name validation
        else if (firstLastName.contains(" ")) {
            // Takes everything from the first space onward. "alpha " yields " ", which trims to
            // empty and fails, while "alpha beta" yields " beta" and passes. A name with no space
            // goes to the else branch and gets the same error.
            String lastName = firstLastName.substring(firstLastName.indexOf(" "));
            if (lastName == null || lastName.trim().length() == 0) {
                errorResId = R.string.enter_last_name_error;
                errorFieldName = "last_name";
            }
        } else {
            errorResId = R.string.enter_last_name_error;
            errorFieldName = "last_name";
        }
        if (errorResId == -1) {
            // No request is sent yet; the photo dialog comes first.
            beginSignup();
        } else {
            HashMap<String, String> properties = new HashMap<>();
            properties.put("Kind", "Email");
            properties.put("Outcome", "Client-Side Validation Failure");
            properties.put("Error Field", errorFieldName);
            ClusterApplication.getInstance().trackEvent("Signup Result", properties);

            showErrorDialog(errorResId);
        }
    }

    /**
     * With a path, the upload record and service are started and the sign-up request is sent on a
     * new background thread, and a toast is then posted back to the UI thread. With null, sign-up
     * goes ahead at once without a photo.
     */
    private void uploadNewPhoto(String newPictureUrl) {

        Log.d(TAG, "uploadNewPhoto");

        if (newPictureUrl != null) {
            profilePhotoUrl = newPictureUrl;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    startProfileUploadService();
                    signupUser();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Profile photo was set!", Toast.LENGTH_SHORT).show();
                            Log.d(TAG, "uploadNewPhoto, run, profile was set");
                        }
                    });
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        } else {
            signupUser();
        }
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled chooser, reopens the photo dialog
     * instead of signing up. On RESULT_OK the photo path comes from a picked Uri, or from the
     * saved camera path when no Uri is returned. A null path leads to sign-up without a photo.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        setAllFieldsDisabled();
        if (resultCode == Activity.RESULT_OK) {
            String newPhotoPath = null;
            // A path picked on an earlier try is not this result's.
            selectedImagePath = null;
            // A RESULT_OK carrying another request code finds no path and so signs up without a
            // photo.
            if (requestCode == SELECT_PHOTO) {
                if (data != null && data.getData() != null) {
                    Uri selectedImageUri = data.getData();
                    if (selectedImageUri != null) {
                        newPhotoPath = selectedImageUri.getPath();
                        // When the MediaStore lookup finds a path, it replaces the Uri's own path
                        // in the check below.
                        selectedImagePath = getPath(selectedImageUri);
                        Log.d(TAG, "onActivityResult: data != null");
                    }
                } else {
                    // A result with no data Uri is taken as a camera capture, so the path
                    // chosen in beginUploadPhoto is used. Clearing it means that path is used only
                    // once.
                    if (cameraPath != null) {
                        // With neither a Uri nor a saved camera path, newPhotoPath stays null and
                        // sign-up proceeds without a photo.
                        newPhotoPath = cameraPath;
                        cameraPath = null;
                    }
                }
            }
            //if file manager
            if (selectedImagePath != null) {
                newPhotoPath = selectedImagePath;
            }
            Log.d(TAG, "onActivityResult: newPhoto " + newPhotoPath);
            uploadNewPhoto(newPhotoPath);
        } else {
            beginSignup();
        }
    }
    /**
     * Reads only the image bounds: inJustDecodeBounds makes decodeFile fill in width, height and
     * MIME type without loading pixels. If the file cannot be decoded, width and height are -1 and
     * the MIME type is null.
     */
    private void startProfileUploadService() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(profilePhotoUrl, options);

        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        String mimeType = options.outMimeType;
        PhotoInformation profilePhotoInformation = new PhotoInformation();
        profilePhotoInformation.setOriginalAssetUrl(profilePhotoUrl);
        profilePhotoInformation.setOriginalWidth(originalWidth);
        profilePhotoInformation.setOriginalHeight(originalHeight);
        profilePhotoInformation.setMimeType(mimeType);
        // Capture time in whole seconds. Integer division drops the remainder, so 12999 ms gives
        // 12.
        long photoTime = System.currentTimeMillis() / 1000L;
        profilePhotoInformation.setPhotoTime(photoTime);
        profilePhotoInformation.setCameraPhoto(true);

        DatabaseHelper databaseHelper = new DatabaseHelper();
        // The record is inserted first because the upload service is started with the UUID it
        // returns, not with the file path.
        String photoUuid = databaseHelper.insertProfilePhoto(profilePhotoInformation);

        Log.d(TAG, "startProfileUploadService");

        AssetUploadService.Companion.startUpload(getContext(), photoUuid);
    }

    private String getPath(Uri uri) {
        String path = null;
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        // A null or empty cursor, or one without the data column, leaves the path null, and the
        // caller then falls back to the Uri's own path.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            // moveToFirst must succeed before a value can be read, and only the first row is used.
            if (column_index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
            // Closed on every non-null cursor, whether or not a path was found.
            cursor.close();
        }
        return path;
    }

    /**
     * Opens a chooser over a gallery pick intent, with camera capture offered as an extra initial
     * choice. The camera is told to write a new file in the public DCIM directory. That path is
     * kept in cameraPath because a capture made with EXTRA_OUTPUT returns its image through the
     * file, not through a data Uri.
     */
    private void beginUploadPhoto() {
        Log.d(TAG, "beginUploadPhoto");
        Intent fileIntent = new Intent();
        fileIntent.setType(IMAGE_INTENT_TYPE);
        fileIntent.setAction(Intent.ACTION_PICK);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(FRONT_CAMERA_EXTRA, 1);

        Intent chooser = Intent.createChooser(fileIntent, resources.getString(R.string.select_take_picture));

        File parentDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The file is named by the current time in milliseconds, so a time of 1234 gives
        // "1234.png".
        String imageName = String.valueOf(System.currentTimeMillis()) + PNG_EXTENSION;

        File file = new File(parentDirectory, imageName);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // Saved before the chooser starts, so onActivityResult can find the file even though the
        // result carries no Uri.
        cameraPath = file.getAbsolutePath();
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        startActivityForResult(chooser, SELECT_PHOTO);
    }

    /**
     * Answers from dialogs with any other request code are ignored. The positive button opens the
     * photo chooser and the negative one signs up without a photo; each answer is tracked before
     * it is acted on.
     */
    @Subscribe
    public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
        if (confirmationButtonClickedEvent.getRequestCode() == ConfirmationDialog.REQUEST_CODE_SET_PHOTO_FROM_SIGNUP) {
            ConfirmationButtonClickedEvent.SelectedButton button = confirmationButtonClickedEvent.getSelectedButton();
            if (button == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
                HashMap<String, String> properties = new HashMap<>();
                properties.put("Set Photo", "Yes");
                ClusterApplication.getInstance().trackEvent("Email Signup - Set Photo?", properties);
                Log.d(TAG, "onEvent: POSITIVE_BUTTON");
                beginUploadPhoto();
            } else if (button == ConfirmationButtonClickedEvent.SelectedButton.NEGATIVE_BUTTON) {
                HashMap<String, String> properties = new HashMap<>();
                properties.put("Set Photo", "No");
                ClusterApplication.getInstance().trackEvent("Email Signup - Set Photo?", properties);
                Log.d(TAG, "onEvent: NEGATIVE_BUTTON");

                signupUser();
            }
        }
    }
}
