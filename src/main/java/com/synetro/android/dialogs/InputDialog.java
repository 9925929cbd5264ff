/*
 * Prompts for one line of text in an alert dialog and reports the outcome on the default EventBus
 * as an InputEnteredEvent. A factory stores the title, body text, hint, button labels, an optional
 * phone number and a request code in the fragment arguments, and onCreateDialog reads them back,
 * builds the layout and wires the buttons. The request code sets the keyboard type, decides
 * whether typed phone numbers are reformatted live, and picks how the positive button validates
 * the text before posting. The negative and neutral buttons post without data, and the neutral one
 * carries the stored phone number.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.events.InputEnteredEvent;
import com.synetro.android.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * This is a dialog which is used to prompt the user for some input.
 * You have to specify the texts to be displayed.
 * An {@link InputEnteredEvent} is posted when the user clicks on the positive, negative or neutral button.
 *
 */
public class InputDialog extends DialogFragment {

    /**
     * Argument keys written by the factories and read back in onCreateDialog; both sides must use
     * the same constants.
     */
    private static final String TITLE = "title";
    private static final String TEXT = "text";
    private static final String HINT = "hint";
    private static final String POSITIVE_BUTTON = "positive_button";
    private static final String NEUTRAL_BUTTON = "neutral_button";
    private static final String REQUEST_CODE = "request_code";
    private static final String PHONE_NUMBER = "phone_number";

    /**
     * Request codes travel in the posted event and select the dialog's behaviour: input type, live
     * formatting and the validation done in notifyPositive.
     */
    public static final int REQUEST_CODE_ADD_EMAIL = 14;
    public static final int REQUEST_CODE_ADD_PHONE = 15;
    public static final int REQUEST_CODE_VERIFY_PHONE = 16;

    /**
     * Read from the arguments in onCreateDialog, so the button handlers, which run later, see the
     * code the dialog was built with.
     */
    private int requestCode;
    private EventBus eventBus = EventBus.getDefault();
    /**
     * Phone number from the arguments, replaced by its international form when
     * Utils.validatePhoneNumber yields one; it is attached to verify and neutral events.
     */
    private String phoneNumber = null;

    /**
     * True while the watcher rewrites the field itself, because setText on the field fires
     * afterTextChanged again.
     */
    private boolean isInAfterTextChanged = false;

    /**
     * @param title             Title of the dialog
     * @param text              Text displayed in the body of dialog
     * @param hint              Hint of the input field
     * @param positiveButtonTxt Positive button text
     * @param requestCode       Kind of input requested, passed back in the posted event
     * @return A fragment for display an {@link InputDialog}
     */
    public static InputDialog newInstance(String title, String text, String hint, String positiveButtonTxt, int requestCode) {

        // Leaves the neutral and phone keys out entirely, so the dialog built from it shows no
        // neutral button.
        InputDialog inputDialog = new InputDialog();
        Bundle args = new Bundle();
        inputDialog.setArguments(args);

        args.putString(InputDialog.TITLE, title);
        args.putString(InputDialog.TEXT, text);
        args.putString(InputDialog.HINT, hint);
        args.putString(InputDialog.POSITIVE_BUTTON, positiveButtonTxt);
        args.putInt(InputDialog.REQUEST_CODE, requestCode);

        return inputDialog;
    }

    /**
     * Stores every key even when a value is null; a null or empty neutral label still hides the
     * neutral button.
     */
    public static InputDialog newInstance(String title, String text, String hint, String positiveButtonTxt, @Nullable String neutralButtonTxt, @Nullable String phoneNumber, int requestCode) {

        InputDialog inputDialog = new InputDialog();
        Bundle args = new Bundle();
        inputDialog.setArguments(args);

        args.putString(InputDialog.TITLE, title);
        args.putString(InputDialog.TEXT, text);
        args.putString(InputDialog.HINT, hint);
        args.putString(InputDialog.POSITIVE_BUTTON, positiveButtonTxt);
        args.putString(InputDialog.NEUTRAL_BUTTON, neutralButtonTxt);
        args.putString(InputDialog.PHONE_NUMBER, phoneNumber);
        args.putInt(InputDialog.REQUEST_CODE, requestCode);

        return inputDialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // These stay null when no arguments were set; requestCode then keeps its default of 0,
        // which matches none of the request codes.
        String title = null;
        String text = null;
        String hint = null;
        String positiveButtonText = null;
        String neutralButtonText = null;
        Bundle argumentsBundle = getArguments();
        if (argumentsBundle != null) {
            title = argumentsBundle.getString(InputDialog.TITLE);
            text = argumentsBundle.getString(InputDialog.TEXT);
            hint = argumentsBundle.getString(InputDialog.HINT);
            positiveButtonText = argumentsBundle.getString(InputDialog.POSITIVE_BUTTON);
            requestCode = argumentsBundle.getInt(InputDialog.REQUEST_CODE);
            // The keys are present whenever this second factory was used, even when the values put
            // were null; a null phone number is left out of the text.
            if (argumentsBundle.containsKey(InputDialog.NEUTRAL_BUTTON)) {
                neutralButtonText = argumentsBundle.getString(InputDialog.NEUTRAL_BUTTON);
            }
            if (argumentsBundle.getString(InputDialog.PHONE_NUMBER) != null) {
                phoneNumber = argumentsBundle.getString(InputDialog.PHONE_NUMBER);
                // If formatting yields null the raw number is kept; either way the number is
                // appended directly to the body text, with no separator added.
                String formattedPhoneNumber = Utils.validatePhoneNumber(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                if (formattedPhoneNumber != null) {
                    phoneNumber = formattedPhoneNumber;
                }
                text = text.concat(phoneNumber);
            }
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.dialog_input, null);
        alertDialogBuilder.setView(dialogLayout);

        // Get references to views
        TextView descriptionTextView = (TextView) dialogLayout.findViewById(R.id.description);
        final EditText inputField = (EditText) dialogLayout.findViewById(R.id.input_field);

        // Verification also gets the phone keypad, but without the formatting watcher, so the
        // typed text is sent as entered.
        if (requestCode == REQUEST_CODE_VERIFY_PHONE) {
            inputField.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        // Configure dialog depending on its type
        if (requestCode == REQUEST_CODE_ADD_PHONE) {

            inputField.setInputType(InputType.TYPE_CLASS_PHONE);

            // Reformats on every change: a complete number becomes international format, otherwise
            // a partial format is tried, and if both yield null the text is left as typed.
            inputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!isInAfterTextChanged) {
                        // Prevent an infinite loop of continuous editing
                        isInAfterTextChanged = true;
                        String formattedPhoneNumber = Utils.validatePhoneNumber(s.toString(), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        if (formattedPhoneNumber == null) {
                            formattedPhoneNumber = Utils.formatPartialPhoneNumber(s.toString());
                            if (formattedPhoneNumber == null) {
                                formattedPhoneNumber = s.toString();
                            }
                        }
                        // Writing the text re-enters this method, where the flag set above makes
                        // the nested call skip formatting.
                        inputField.setText(formattedPhoneNumber);
                        // Place cursor at the end of the input
                        inputField.setSelection(inputField.getText().length());
                        // Cleared only after setText and setSelection, so the user's next
                        // keystroke is formatted again.
                        isInAfterTextChanged = false;
                    }
                }
            });
        }

        // Feed data to views
        alertDialogBuilder.setTitle(title);
        descriptionTextView.setText(text);
        inputField.setHint(hint);

        // Hands over the field's raw text; for added phone numbers that is the live-formatted
        // string, which notifyPositive validates again.
        alertDialogBuilder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyPositive(inputField.getText().toString());
            }
        });

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyNegative();
            }
        });

        // Only a non-empty label adds the button, so the first factory and null labels give a
        // two-button dialog.
        if (neutralButtonText != null && !neutralButtonText.isEmpty()) {
            alertDialogBuilder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyNeutral();
                }
            });
        }

        return alertDialogBuilder.create();
    }

    /**
     * Validates per request code and posts only on success; a failed check shows a short toast and
     * posts nothing. Any request code other than the three constants falls through the switch and
     * also posts nothing.
     */
    private void notifyPositive(String data) {

        switch (requestCode) {

            case REQUEST_CODE_ADD_PHONE:
                // The result of the single-argument overload replaces the input, so the event
                // carries that returned form rather than the typed text.
                data = Utils.validatePhoneNumber(data);
                if (data != null) {
                    eventBus.post(new InputEnteredEvent(InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON, data, requestCode));
                } else {

                    Toast.makeText(getActivity(), getResources().getString(R.string.phone_number_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_ADD_EMAIL:
                // Checked against the platform email pattern; the text is posted unchanged when it
                // matches.
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(data).matches()) {
                    eventBus.post(new InputEnteredEvent(InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON, data, requestCode));
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.email_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_VERIFY_PHONE:
                // The entered text is sent as is, paired with the stored phone number from the
                // arguments.
                final InputEnteredEvent inputEnteredEvent = new InputEnteredEvent(InputEnteredEvent.InputEnteredAction.POSITIVE_BUTTON, data, requestCode);
                inputEnteredEvent.setPhoneNumber(phoneNumber);
                eventBus.post(inputEnteredEvent);
                break;
        }
    }

    private void notifyNegative() {

        // Cancel carries no data, only the action and the request code.
        eventBus.post(new InputEnteredEvent(InputEnteredEvent.InputEnteredAction.NEGATIVE_BUTTON, null, requestCode));
    }

    private void notifyNeutral() {
        // Carries no text but the same phone number as the verify case, which is null when none
        // was given.
        final InputEnteredEvent inputEnteredEvent = new InputEnteredEvent(InputEnteredEvent.InputEnteredAction.NEUTRAL_BUTTON, null, requestCode);
        inputEnteredEvent.setPhoneNumber(phoneNumber);
        eventBus.post(inputEnteredEvent);
    }
}
