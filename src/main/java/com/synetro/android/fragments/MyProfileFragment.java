/*
 * Shows and edits the signed-in user's profile: the name fields, the avatar, a password reset, and
 * the lists of email addresses and phone numbers. Setup runs in onActivityCreated, which registers
 * on the default EventBus, binds the views, fills the fields from the application's cached user
 * and fetches fresh contact lists from the server. Dialogs are opened with request codes, and
 * their answers arrive as bus events carrying those codes. The onEvent handlers route each answer
 * to a request method, whose API callback replaces clusterEmails or clusterPhones and rebuilds the
 * rows. The row tapped last is held in currentSelectedEmailAddress or currentSelectedPhoneNumber
 * across the options dialog, the confirmation dialog and the request. Name and photo changes are
 * sent only when the action bar's done action fires.
 */
package com.synetro.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.synetro.android.R;
import com.synetro.android.api.AddEmailToUserRequest;
import com.synetro.android.api.AddPhoneToUserRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DeleteEmailRequest;
import com.synetro.android.api.DeletePhoneRequest;
import com.synetro.android.api.GetUserDetailsRequest;
import com.synetro.android.api.PhoneVerificationCodeRequest;
import com.synetro.android.api.ResendEmailVerification;
import com.synetro.android.api.ResetPasswordRequest;
import com.synetro.android.api.SetPrimaryEmailRequest;
import com.synetro.android.api.SetPrimaryPhoneRequest;
import com.synetro.android.api.SetUserDetailsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.dialogs.InputDialog;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.events.ActionSelectedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.InputEnteredEvent;
import com.synetro.android.events.RefreshProfileEvent;
import com.synetro.android.models.ClusterEmail;
import com.synetro.android.models.ClusterPhone;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.responses.AddEmailResponse;
import com.synetro.android.responses.AddPhoneResponse;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.EditEmailResponse;
import com.synetro.android.responses.EditPhoneResponse;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.services.AssetUploadService;
import com.synetro.android.utils.DatabaseHelper;
import com.synetro.android.utils.GlideApp;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressWarnings("FieldCanBeLocal")
public class MyProfileFragment extends SettingsBaseFragment {
    /**
     * MIME type for the gallery pick intent; the wildcard subtype admits any image format.
     */
    private static final String IMAGE_INTENT_TYPE = "image/*";

    /**
     * Suffix of the file name that startPhotoPicker gives the camera's output file.
     */
    private static final String PNG_EXTENSION = ".png";

    /**
     * Intent extra key that startPhotoPicker sets on the camera capture intent.
     */
    private static final String FRONT_CAMERA_EXTRA = "android.intent.extras.CAMERA_FACING";

    /**
     * Request code for the storage permission; onRequestPermissionsResult checks it and opens the
     * picker once access is granted.
     */
    private static final int RC_EXTERNAL_STORAGE_PERMISSION = 10001;

    /**
     * Request code for the chooser launched by startPhotoPicker; onActivityResult acts only on
     * this code, and only with RESULT_OK.
     */
    private static final int RC_SELECT_PHOTO = 10002;

    /**
     * Passed to both ListDialogs this screen opens. onEvent(ActionSelectedEvent) drops selections
     * whose caller id differs, so list dialogs from other screens on the same bus are not acted on
     * here.
     */
    private static final String CALLER_ID = "MyProfileFragment";

    /**
     * Actions offered in the email options list. The chosen value comes back in
     * ActionSelectedEvent, where CANCEL falls to the no-op default branch.
     */
    public enum EmailOptions {
        DELETE_EMAIL,
        SET_PRIMARY,
        SEND_VERIFICATION,
        CANCEL
    }

    /**
     * Actions offered in the phone options list. They are handled the same way as EmailOptions,
     * and CANCEL does nothing.
     */
    public enum PhoneOptions {
        DELETE_PHONE,
        SET_PRIMARY,
        CANCEL
    }


    /**
     * Cached user from ClusterApplication, read once in onActivityCreated. When it is null, the
     * name fields stay empty and the click listeners are never attached.
     */
    private ClusterUser user;

    /**
     * Default bus shared with the dialogs; this fragment stays registered from onActivityCreated
     * until onDestroy.
     */
    private EventBus eventBus = EventBus.getDefault();


    /**
     * Contact lists as last returned by the server. Each successful API call either replaces a
     * list or appends to it, then rebuilds the matching container. The null checks in setupEmails,
     * setupPhones and the add callbacks cover a response that yields null.
     */
    private ArrayList<ClusterEmail> clusterEmails;
    private ArrayList<ClusterPhone> clusterPhones;


    private ImageView avatar;
    private TextView profileInitials;

    private EditText firstNameField;
    private EditText lastNameField;

    /**
     * cameraPath is the file the camera was told to write into. selectedImagePath is the
     * MediaStore file path of a gallery pick. fileManagerString is the raw URI path or the camera
     * path, used when selectedImagePath is null.
     */
    private String cameraPath;
    private String selectedImagePath;
    private String fileManagerString;

    private View changePassword;
    private View addEmailAddress;
    private View addPhoneNumber;

    /**
     * Each container holds one generated row per contact, followed by one fixed last child that
     * setupEmails and setupPhones keep when they rebuild.
     */
    LinearLayout emailContainer;
    LinearLayout phoneContainer;

    /**
     * Local path of the photo chosen on this screen, or null. startProfileUploadService uploads it
     * only when it is non-null and non-empty.
     */
    private String newPhoto;

    /**
     * The lists start empty, so code that runs before getUserDetails returns sees no rows rather
     * than null.
     */
    public MyProfileFragment() {
        clusterEmails = new ArrayList<>();
        clusterPhones = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasDarkened = true;
        actionbarTitleResource = R.string.profile;
    }

    /**
     * Runs after the view exists, which initializeViews needs because it reads getView(). The
     * fields are filled before setupListeners attaches the watcher, so the initial fill is not
     * treated as an edit. The details request runs even when there is no cached user.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        eventBus.register(this);
        initializeViews();
        user = ClusterApplication.getInstance().getUser();

        if (user != null) {
            setupProfileInformation();
            setupListeners();
        }
        getUserDetails();
    }

    /**
     * Turns on the up arrow each time the screen resumes; onOptionsItemSelected turns a tap on it
     * into a back press.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Inflated with no parent, so the view is returned unattached.
     */
    @Override
    protected View getSubView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.fragment_my_profile, null);
    }

    /**
     * Unregisters from the bus and drops the name watcher before the base teardown. Removing a
     * watcher that was never added, as happens when the user was null, has no effect.
     */
    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        if (nameWatcher != null) {
            if (firstNameField != null) firstNameField.removeTextChangedListener(nameWatcher);
            if (lastNameField != null) lastNameField.removeTextChangedListener(nameWatcher);
        }
        super.onDestroy();
    }

    // Callback from SettingsBaseFragment
    @SuppressWarnings("UnusedParameters")
    @Override
    protected void onActionBarDoneClicked() {
        // Closes the screen right after starting the update, without waiting for it. The API
        // callbacks and the upload carry on after the fragment is gone. A missing name only shows
        // a toast before the screen closes.
        updateProfileInformation();
        removeSelf();
    }

    // Callback from SettingsBaseFragment
    @SuppressWarnings("UnusedParameters")
    @Override
    protected void onActionBarCancelClicked() {
        removeSelf();
    }

    /**
     * Handles the chooser result. A gallery pick returns a content URI in the intent. A camera
     * capture returns no data, so the file path stored by startPhotoPicker is used instead.
     * Results other than RESULT_OK leave cameraPath as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RC_SELECT_PHOTO:
                    if (intent != null && intent.getData() != null) {
                        Uri selectedImage = intent.getData();
                        if (selectedImage != null) {
                            // The URI's own path is kept as a fallback for when getPath finds no
                            // file path in MediaStore.
                            fileManagerString = selectedImage.getPath();
                            selectedImagePath = getPath(selectedImage);
                            setNewAvatarPhoto();
                        }
                    } else {
                        if (cameraPath != null) {
                            fileManagerString = cameraPath;
                            // A gallery photo picked earlier is not this capture.
                            selectedImagePath = null;
                            setNewAvatarPhoto();
                            // Cleared so that a later result without data cannot reuse the same
                            // capture file.
                            cameraPath = null;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * An empty grantResults array counts as granted in granted(), so it also opens the picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RC_EXTERNAL_STORAGE_PERMISSION:
                if (granted(grantResults)) {
                    startPhotoPicker();
                } else {
                    Toast.makeText(getActivity(), "We need access to phone memory to choose the photo", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Shows the updated-profile toast whenever a ClusterUser object is posted on the bus, whatever
     * posted it.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onEvent(ClusterUser user) {
        Toast.makeText(context, getResources().getString(R.string.updated_profile), Toast.LENGTH_SHORT).show();
    }

    /**
     * Routes input dialog answers by request code. Adding a phone takes two steps: the number from
     * the add dialog requests a code, and the verify dialog then returns the code together with
     * the number it was opened for. The verify dialog's neutral button asks for a new code, which
     * reopens that dialog on success. Other buttons and unknown codes do nothing.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onEvent(InputEnteredEvent event) {
        int requestCode = event.getRequestCode();
        InputEnteredEvent.InputEnteredAction action = event.getInputEnteredAction();
        switch (requestCode) {
            // Each case must match the request code passed when the dialog was created, e.g. in
            // showPhoneVerificationDialog.
            case InputDialog.REQUEST_CODE_ADD_EMAIL:
                if (action == InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON) {
                    addEmailAddressToUser(event.getInput());
                }
                break;
            case InputDialog.REQUEST_CODE_ADD_PHONE:
                if (action == InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON) {
                    requestPhoneVerificationCode(event.getInput());
                }
                break;
            case InputDialog.REQUEST_CODE_VERIFY_PHONE:
                if (action == InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON) {
                    String code = event.getInput();
                    addPhoneNumberToUser(event.getPhoneNumber(), code);
                } else if (action == InputEnteredEvent.InputEnteredAction.NEUTRAL_BUTTON) {
                    requestPhoneVerificationCode(event.getPhoneNumber());
                }
                break;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onEvent(ActionSelectedEvent event) {
        // equals is called on the event's caller id, so that id must not be null.
        if (event.getCallerId().equals(CALLER_ID)) {
            // The enum type of the action tells email options from phone options, since both enums
            // have a SET_PRIMARY value.
            Enum genericAction = event.getGenericAction();
            if (genericAction instanceof EmailOptions) {
                switch ((EmailOptions) genericAction) {
                    case SET_PRIMARY:
                        showConfirmSetPrimaryEmailDialog();
                        break;
                    case SEND_VERIFICATION:
                        sendVerifyEmailRequest();
                        break;
                    case DELETE_EMAIL:
                        showConfirmDeleteEmailDialog();
                        break;
                    default:
                        break;
                }
            } else if (genericAction instanceof PhoneOptions) {
                switch ((PhoneOptions) genericAction) {
                    case SET_PRIMARY:
                        showConfirmSetPrimaryPhoneDialog();
                        break;
                    case DELETE_PHONE:
                        showConfirmDeletePhoneDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only the positive button acts, and the request code picks which action runs on the currently
     * selected email or phone. Codes are not filtered by caller, so any ConfirmationDialog that
     * posts these codes triggers the action here.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onEvent(ConfirmationButtonClickedEvent event) {
        if (event.getSelectedButton() == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
            switch (event.getRequestCode()) {
                case ConfirmationDialog.REQUEST_CODE_DELETE_EMAIL:
                    deleteEmail();
                    break;
                case ConfirmationDialog.REQUEST_CODE_SET_PRIMARY_EMAIL:
                    setPrimaryEmail();
                    break;
                case ConfirmationDialog.REQUEST_CODE_DELETE_PHONE:
                    deletePhone();
                    break;
                case ConfirmationDialog.REQUEST_CODE_SET_PRIMARY_PHONE:
                    setPrimaryPhone();
                    break;
            }
        }
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. Returns null when
     * the query yields no cursor, no row or no DATA column; the cursor is closed on every path out
     * of the try block.
     */
    private String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Tells the user the reset request went through. Any exception from show is caught and
     * dropped, so the success callback of sendResetPasswordRequest ends without throwing.
     */
    private void showConfirmationDialog() {
        AcknowledgementDialog acknowledgementDialog =
                AcknowledgementDialog.newInstance(
                        resources.getString(R.string.password_change),
                        resources.getString(R.string.password_change_instructions)
                );
        try {
            acknowledgementDialog.show(getFragmentManager(), "ConfirmationDialogFragment");
        } catch (Exception e) {
        }
    }

    /**
     * The phone number is passed into the dialog so that InputEnteredEvent can hand it back with
     * the code; the entered code alone would not say which number it verifies.
     */
    private void showPhoneVerificationDialog(String phoneNumber) {
        InputDialog.newInstance("Verify Phone", "We've texted a code to ", "", "Verify", "Send Again", phoneNumber, InputDialog.REQUEST_CODE_VERIFY_PHONE).show(getFragmentManager(), "InputDialog");
    }

    private void showConfirmDeleteEmailDialog() {
        ConfirmationDialog.newInstance(
                "Confirm Delete",
                "Are you sure you want to delete this email address?",
                "Delete",
                "Cancel",
                ConfirmationDialog.REQUEST_CODE_DELETE_EMAIL
        ).show(getFragmentManager(), "ConfirmationDialog");

    }

    /**
     * Uses the address that was stored when the row's icon was tapped. This dialog is reached
     * through showEmailOptions, which runs right after that tap.
     */
    private void showConfirmSetPrimaryEmailDialog() {
        ConfirmationDialog.newInstance(
                "Make Primary Email",
                "Any email invitations or other notifications will be sent to ".concat(currentSelectedEmailAddress),
                "Make Primary",
                "Cancel",
                ConfirmationDialog.REQUEST_CODE_SET_PRIMARY_EMAIL
        ).show(getFragmentManager(), "ConfirmationDialog");
    }

    private void showConfirmDeletePhoneDialog() {
        ConfirmationDialog.newInstance(
                "Confirm Delete",
                "Are you sure you want to delete this phone number?",
                "Delete",
                "Cancel",
                ConfirmationDialog.REQUEST_CODE_DELETE_PHONE
        ).show(getFragmentManager(), "ConfirmationDialog");
    }

    private void showConfirmSetPrimaryPhoneDialog() {
        ConfirmationDialog.newInstance(
                "Make Primary Phone",
                "Any phone invitations or other notifications will be sent to ".concat(currentSelectedPhoneNumber),
                "Make Primary",
                "Cancel",
                ConfirmationDialog.REQUEST_CODE_SET_PRIMARY_PHONE
        ).show(getFragmentManager(), "ConfirmationDialog");
    }

    /**
     * The request is built without the selected address, and a failure shows nothing.
     */
    private void sendVerifyEmailRequest() {
        new ResendEmailVerification().post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                Toast.makeText(context, "Verification email sent!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(ApiResponse response) {

            }
        });
    }

    /**
     * Address of the email whose row or icon was tapped last. It is read by the confirm dialog and
     * by the set-primary and delete requests. It is cleared only after one of those succeeds, so a
     * failure keeps it for a retry.
     */
    private String currentSelectedEmailAddress;

    /**
     * Returns quietly when no row is selected. On success, the server's full email list replaces
     * the local one and the rows are rebuilt, which moves the new primary to the top.
     */
    private void setPrimaryEmail() {
        if (currentSelectedEmailAddress == null) return;

        new SetPrimaryEmailRequest(currentSelectedEmailAddress).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                currentSelectedEmailAddress = null;
                EditEmailResponse responseObject = (EditEmailResponse) response.getDeserializedResult();
                clusterEmails = responseObject.getClusterEmails();
                setupEmails();
                Toast.makeText(context, "Primary email set.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(context, "Unable to set primary email. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same flow as setPrimaryEmail but with a delete request. The rebuilt rows come from the list
     * the server returns, not from removing the row locally.
     */
    private void deleteEmail() {
        if (currentSelectedEmailAddress == null) return;

        new DeleteEmailRequest(currentSelectedEmailAddress).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                currentSelectedEmailAddress = null;
                EditEmailResponse responseObject = (EditEmailResponse) response.getDeserializedResult();
                clusterEmails = responseObject.getClusterEmails();
                setupEmails();
                Toast.makeText(context, "Email removed.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(context, "Unable to remove email. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Raw number of the phone whose icon was tapped last, stored with getPhoneNumber rather than
     * the formatted form shown on screen. It is set and cleared by the same rules as
     * currentSelectedEmailAddress.
     */
    private String currentSelectedPhoneNumber;

    /**
     * Sends the stored raw number. On success, the returned phone list replaces clusterPhones and
     * setupPhones draws the primary first.
     */
    private void setPrimaryPhone() {
        if (currentSelectedPhoneNumber == null) return;

        new SetPrimaryPhoneRequest(currentSelectedPhoneNumber).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                currentSelectedPhoneNumber = null;
                EditPhoneResponse responseObject = (EditPhoneResponse) response.getDeserializedResult();
                clusterPhones = responseObject.getClusterPhones();
                setupPhones();
                Toast.makeText(context, "Primary phone set.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(context, "Unable to set primary phone. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Deletes the stored number and redraws from the list the server returns; a failure keeps the
     * selection.
     */
    private void deletePhone() {
        if (currentSelectedPhoneNumber == null) return;

        new DeletePhoneRequest(currentSelectedPhoneNumber).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                currentSelectedPhoneNumber = null;
                EditPhoneResponse responseObject = (EditPhoneResponse) response.getDeserializedResult();
                clusterPhones = responseObject.getClusterPhones();
                setupPhones();
                Toast.makeText(context, "Phone removed.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(context, "Unable to remove phone. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * First step of adding a phone. The verify dialog opens only after the server accepts the code
     * request; on failure, a toast is shown and no dialog opens.
     */
    private void requestPhoneVerificationCode(final String phoneNumber) {
        new PhoneVerificationCodeRequest(phoneNumber).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                showPhoneVerificationDialog(phoneNumber);

            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(context, "Unable to add phone number. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Started from the change-password row with the cached user's email. Success shows the
     * acknowledgement dialog, and failure shows nothing.
     */
    private void sendResetPasswordRequest(String email) {
        new ResetPasswordRequest(email).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                showConfirmationDialog();
            }

            @Override
            public void onFailure(ApiResponse response) {

            }
        });
    }

    /**
     * Second step of adding a phone: sends the number and the code together. On success it appends
     * the single phone the server returns instead of fetching the whole list again.
     */
    private void addPhoneNumberToUser(String phoneNumber, String code) {
        new AddPhoneToUserRequest(phoneNumber, code).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                Toast.makeText(context, "Verified phone number!", Toast.LENGTH_SHORT).show();
                AddPhoneResponse responseObject = (AddPhoneResponse) response.getDeserializedResult();

                ClusterPhone clusterPhone = responseObject.getClusterPhone();
                if (clusterPhones == null) {
                    clusterPhones = new ArrayList<>();
                    clusterPhones.add(clusterPhone);
                } else {
                    clusterPhones.add(clusterPhone);
                }
                setupPhones();
            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(context, "Unable to verify phone number. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Appends the one email the server returns and rebuilds the rows; the null branch covers a
     * list left null by an earlier response.
     */
    private void addEmailAddressToUser(String email) {
        new AddEmailToUserRequest(email).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                AddEmailResponse responseObject = (AddEmailResponse) response.getDeserializedResult();
                ClusterEmail clusterEmail = responseObject.getClusterEmail();
                if (clusterEmails == null) {
                    clusterEmails = new ArrayList<>();
                    clusterEmails.add(clusterEmail);
                } else {
                    clusterEmails.add(clusterEmail);
                }
                setupEmails();
                Toast.makeText(context, "Added email address!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(context, "Unable to add email address. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Replaces both contact lists with the server's and redraws both containers. On failure, the
     * rows already shown stay as they are.
     */
    private void getUserDetails() {
        new GetUserDetailsRequest().get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                UserDetailsResponse responseObject = (UserDetailsResponse) response.getDeserializedResult();
                clusterEmails = responseObject.getClusterEmails();
                clusterPhones = responseObject.getClusterPhones();

                setupEmails();
                setupPhones();
            }

            @Override
            public void onFailure(ApiResponse response) {

            }
        });
    }

    /**
     * The avatar choice depends on the small URL. If the URLs or the small one are missing, the
     * placeholder is drawn and the initials are shown; otherwise the large URL is loaded and the
     * initials are hidden. Both images are cropped to a circle at 260 by 260 pixels. Null names
     * leave the fields unchanged.
     */
    private void setupProfileInformation() {

        if (user.getAvatarUrls() == null || user.getAvatarUrls().getSmall() == null) {
            GlideApp.with(context)
                    .load(R.drawable.ic_no_avatar)
                    .transform(new CircleCrop())
                    .override(260, 260)
                    .into(avatar);

            profileInitials.setVisibility(View.VISIBLE);
            profileInitials.setText(user.getNames().getInitials());
        } else {
            GlideApp.with(context)
                    .load(user.getAvatarUrls().getLarge())
                    .transform(new CircleCrop())
                    .override(260, 260)
                    .into(avatar);

            profileInitials.setVisibility(View.INVISIBLE);
        }

        if (user.getNames().getFirstName() != null) firstNameField.setText(user.getNames().getFirstName());
        if (user.getNames().getLastName() != null) lastNameField.setText(user.getNames().getLastName());

    }

    private void setupEmails() {
        // Rebuild the email rows; the container's last child is kept
        if (clusterEmails != null) {
            // Removes every child except the last. When only that child is left, the count is 0
            // and nothing is removed.
            int oldRowCount = emailContainer.getChildCount() - 1;
            if (oldRowCount > 0) emailContainer.removeViews(0, oldRowCount);
            // viewIndex is where the next row goes. A verified primary resets it to 0, so that row
            // lands on top, the rows after it follow it, and the rows before it are pushed below.
            // For A, B primary, C: A goes to 0, B goes to 0 and A moves to 1, then C goes to 1.
            // The result is B, C, A, then the kept last child.
            int viewIndex = 0;
            for (final ClusterEmail clusterEmail : clusterEmails) {

                View view = LayoutInflater.from(context).inflate(R.layout.profile_contact_item, emailContainer, false);
                TextView contactText = (TextView) view.findViewById(R.id.contact_method);
                TextView contactDescription = (TextView) view.findViewById(R.id.contact_description);
                View aboutIcon = view.findViewById(R.id.about_icon);

                contactText.setText(clusterEmail.getEmail());

                // Unverified wins over primary: an unverified primary gets the verification text
                // and is not moved to the top.
                if (!clusterEmail.isVerified()) {
                    contactDescription.setText("Needs verification. Tap to verify.");
                } else if (clusterEmail.isPrimary()) {
                    contactDescription.setText("Primary Email");
                    viewIndex = 0;
                }

                aboutIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentSelectedEmailAddress = clusterEmail.getEmail();
                        showEmailOptions(clusterEmail.isPrimary(), clusterEmail.isVerified());
                    }
                });

                // Only unverified rows are tappable as a whole, and a tap sends the verification
                // mail at once without a dialog.
                if (!clusterEmail.isVerified()) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentSelectedEmailAddress = clusterEmail.getEmail();
                            sendVerifyEmailRequest();
                        }
                    });
                }

                emailContainer.addView(view, viewIndex);
                viewIndex++;
            }
        }
    }


    /**
     * Same rebuild as setupEmails but with no verification state. Each primary phone resets the
     * index to 0 and moves to the top, and only the icon is tappable.
     */
    private void setupPhones() {
        // Rebuild the phone rows; the container's last child is kept
        if (clusterPhones != null) {
            int oldRowCount = phoneContainer.getChildCount() - 1;
            if (oldRowCount > 0) phoneContainer.removeViews(0, oldRowCount);

            int viewIndex = 0;
            for (final ClusterPhone clusterPhone : clusterPhones) {

                View view = LayoutInflater.from(context).inflate(R.layout.profile_contact_item, phoneContainer, false);
                TextView contactText = (TextView) view.findViewById(R.id.contact_method);
                TextView contactDescription = (TextView) view.findViewById(R.id.contact_description);
                View aboutIcon = view.findViewById(R.id.about_icon);

                // The row shows the formatted number, while the icon's listener stores the raw
                // number for requests.
                contactText.setText(clusterPhone.getPrettyPhoneNumber());

                if (clusterPhone.isPrimary()) {
                    contactDescription.setText("Primary Phone");
                    viewIndex = 0;
                }

                aboutIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentSelectedPhoneNumber = clusterPhone.getPhoneNumber();
                        showPhoneOptions(clusterPhone.isPrimary());
                    }
                });

                phoneContainer.addView(view, viewIndex);
                viewIndex++;
            }
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so the list reads resend, make primary, remove, cancel,
     * with the first two present only when they apply. Labels are the keys, and the enum values
     * identify the chosen action.
     */
    private void showEmailOptions(boolean isPrimary, boolean isVerified) {
        Map options = new LinkedHashMap<>();
        if (!isVerified) {
            options.put("Resend Verification Email", EmailOptions.SEND_VERIFICATION);
        }
        if (!isPrimary) {
            options.put("Make Primary Email", EmailOptions.SET_PRIMARY);
        }
        options.put("Remove Email", EmailOptions.DELETE_EMAIL);
        options.put("Cancel",  EmailOptions.CANCEL);
        ListDialog.newInstance(options, CALLER_ID, 0).show(getFragmentManager(), "EmailOptions");
    }

    /**
     * Same as showEmailOptions but for phones; a primary phone is offered only remove and cancel.
     */
    private void showPhoneOptions(boolean isPrimary) {
        Map options = new LinkedHashMap<>();
        if (!isPrimary) {
            options.put("Make Primary Phone", PhoneOptions.SET_PRIMARY);
        }
        options.put("Remove Phone", PhoneOptions.DELETE_PHONE);
        options.put("Cancel",  PhoneOptions.CANCEL);
        ListDialog.newInstance(options, CALLER_ID, 0).show(getFragmentManager(), "PhoneOptions");
    }

    /**
     * Any edit to either name field shows the done and cancel actions.
     */
    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            showDoneCancel();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Looks up every view this fragment uses; getView() must be non-null, so this can run only
     * once the view exists. It also forgets any photo chosen before.
     */
    private void initializeViews() {
        View view = getView();
        view.setOnClickListener(null);

        newPhoto = null;

        avatar = (ImageView) view.findViewById(R.id.profile_photo);
        profileInitials = (TextView) view.findViewById(R.id.profile_initials);
        firstNameField = (EditText) view.findViewById(R.id.profile_first_name);
        lastNameField = (EditText) view.findViewById(R.id.profile_last_name);
        changePassword = view.findViewById(R.id.change_password);
        addEmailAddress = view.findViewById(R.id.add_email);
        addPhoneNumber = view.findViewById(R.id.add_phone_number);
        emailContainer = (LinearLayout) view.findViewById(R.id.email_container);
        phoneContainer = (LinearLayout) view.findViewById(R.id.phone_container);
    }

    /**
     * Empty text becomes null and blocks the update, while whitespace-only names count as present
     * and pass. Only when both names are present are the names and any new photo sent.
     */
    private void updateProfileInformation() {
        String firstName = firstNameField.getText().toString().length() == 0 ? null : firstNameField
                .getText().toString();

        String lastName = lastNameField.getText().toString().length() == 0 ? null
                : lastNameField.getText().toString();

        if (firstName != null && lastName != null) {
            Toast.makeText(context, resources.getString(R.string.updating_profile), Toast.LENGTH_SHORT).show();
            startProfileUploadService(firstName, lastName);
        } else {
            Toast.makeText(context, "Please enter a first and last name", Toast.LENGTH_SHORT).show();
        }
    }

    private void hideKeyboard() {
        View view = getView();
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The names are always sent; the photo is processed only if one was chosen.
     */
    private void startProfileUploadService(String firstName, String lastName) {
        setUserDetails(firstName, lastName);

        if (newPhoto != null && !newPhoto.isEmpty()) {
            // inJustDecodeBounds reads the width, height and MIME type from the file without
            // loading its pixels into memory.
            BitmapFactory.Options checkSizeOptions = new BitmapFactory.Options();
            checkSizeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(newPhoto, checkSizeOptions);

            int originalWidth = checkSizeOptions.outWidth;
            int originalHeight = checkSizeOptions.outHeight;
            String mimeType = checkSizeOptions.outMimeType;

            PhotoInformation info = new PhotoInformation();
            info.setOriginalAssetUrl(newPhoto);
            info.setOriginalWidth(originalWidth);
            info.setOriginalHeight(originalHeight);
            info.setMimeType(mimeType);
            // The time is stored in seconds, computed by dividing the milliseconds by 1000.
            info.setPhotoTime(System.currentTimeMillis() / 1000);
            info.setCameraPhoto(true);
            // The photo's record is stored locally first, and the upload service is given only the
            // id returned for it.
            String id = new DatabaseHelper().insertProfilePhoto(info);
            startUploadServiceUploadingSet(id);
        }
    }

    /**
     * Sends the first and last name with the other two fields null. On success, the returned user
     * becomes the application's cached user and a RefreshProfileEvent is posted for other
     * subscribers.
     */
    private void setUserDetails(String firstName, String lastName) {

        new SetUserDetailsRequest(firstName, lastName, null, null).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                UserDetailsResponse responseObject = (UserDetailsResponse) response.getDeserializedResult();
                ClusterApplication.getInstance().setUser(responseObject.getUser());
                eventBus.post(new RefreshProfileEvent());
            }

            @Override
            public void onFailure(ApiResponse response) {
                // The screen has closed already, so the toast is what tells of the failure.
                Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startUploadServiceUploadingSet(String uuid) {
        AssetUploadService.Companion.startUpload(context, uuid);
    }

    /**
     * Prefers the MediaStore path from a gallery pick and falls back to the URI path or the camera
     * file. For a camera capture, onActivityResult set selectedImagePath to null, so the camera
     * file is used. Only the preview changes now; the upload waits for done.
     */
    private void setNewAvatarPhoto() {
        newPhoto = selectedImagePath != null ? selectedImagePath : fileManagerString;

        GlideApp.with(context).load(new File(newPhoto))
                .transform(new CircleCrop())
                .override(260, 260)
                .centerCrop()
                .into(avatar);

        profileInitials.setVisibility(View.INVISIBLE);
        showDoneCancel();
    }

    /**
     * Opens the picker at once when read access to storage is already held. Otherwise it asks for
     * access and leaves the rest to onRequestPermissionsResult.
     */
    private void askForPermissionIfNeed() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startPhotoPicker();
        } else {
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, RC_EXTERNAL_STORAGE_PERMISSION);
        }
    }

    /**
     * Opens a chooser whose main target is the gallery pick, with the camera as an extra entry.
     * The camera is told to write to a new file in DCIM named by the current millisecond count
     * plus .png.
     */
    private void startPhotoPicker() {
        Intent gallery = new Intent();
        gallery.setType(IMAGE_INTENT_TYPE);
        gallery.setAction(Intent.ACTION_PICK);

        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra(FRONT_CAMERA_EXTRA, 1);

        Intent photoPickerIntent = Intent.createChooser(gallery, resources.getString(R.string.select_take_picture));

        File parentDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File file = new File(parentDirectory, String.valueOf(System.currentTimeMillis()).concat(PNG_EXTENSION));
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // Stored now because the camera result carries no URI; onActivityResult reads it back.
        cameraPath = file.getAbsolutePath();

        photoPickerIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentCamera});
        startActivityForResult(photoPickerIntent, RC_SELECT_PHOTO);
    }

    /**
     * The answer returns as an InputEnteredEvent with REQUEST_CODE_ADD_EMAIL. Unlike the
     * confirmation dialogs, this dialog is shown on the child fragment manager.
     */
    private void showAddEmailDialog() {
        InputDialog.newInstance("Add Email Address", "Add an email address to your account.", "example@gmail.com", "Add", InputDialog.REQUEST_CODE_ADD_EMAIL).show(getChildFragmentManager(), "InputDialog");
    }

    private void showAddPhoneNumberDialog() {
        InputDialog.newInstance("Add Phone Number", "We will send you an SMS to verify your phone number to prove it's yours. Carrier charges may apply.", "(555) 555-0100", "Add", InputDialog.REQUEST_CODE_ADD_PHONE).show(getChildFragmentManager(), "InputDialog");
    }

    /**
     * Hides the keyboard before leaving; context must be the hosting Activity for the cast to
     * succeed.
     */
    private void removeSelf() {
        hideKeyboard();
        ((Activity) context).onBackPressed();
    }

    /**
     * Called only when a cached user exists. The password row reads that user's email at click
     * time.
     */
    private void setupListeners() {
        firstNameField.addTextChangedListener(nameWatcher);
        lastNameField.addTextChangedListener(nameWatcher);

        avatar.setOnClickListener(view -> askForPermissionIfNeed());
        addEmailAddress.setOnClickListener(view -> showAddEmailDialog());
        addPhoneNumber.setOnClickListener(view -> showAddPhoneNumberDialog());
        changePassword.setOnClickListener(view -> sendResetPasswordRequest(user.getEmail()));
    }

    /**
     * True only when every result is granted; an empty array has nothing to reject and also
     * returns true.
     */
    private boolean granted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
