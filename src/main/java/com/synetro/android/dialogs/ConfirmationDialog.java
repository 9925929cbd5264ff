/*
 * Builds a yes/no AlertDialog from its arguments and reports the pressed button on the default
 * EventBus rather than through a callback. Every newInstance overload funnels into the
 * six-argument one, which stores the title and the id only when they are non-null. onCreateDialog
 * reads the arguments back, using the default confirmation title when none was stored. The posted
 * event carries the button, the request code and the optional id string, and subscribers tell
 * prompts apart by the request code.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.events.ConfirmationButtonClickedEvent;

import org.greenrobot.eventbus.EventBus;

public class ConfirmationDialog extends DialogFragment {

    protected static final String CONFIRMATION_TITLE = "confirmation_title";
    protected static final String CONFIRMATION_TEXT = "confirmation_text";
    protected static final String POSITIVE_TEXT = "positive_text";
    protected static final String NEGATIVE_TEXT = "negative_text";
    protected static final String REQUEST_CODE = "request_code";
    /**
     * Key for an optional id string that is echoed back unchanged in the posted event.
     */
    protected static final String IDENTIFIER_STRING = "identifier_string";

    /**
     * Request codes identify which prompt answered; the 22 values here, 19 through 40, are all
     * distinct, so a new code must avoid them.
     */
    public static final int REQUEST_CODE_PASSWORD_RESET = 21;
    public static final int REQUEST_CODE_ADD_SHARED_PHOTOS = 22;
    public static final int REQUEST_CODE_DELETE_COMMENT_FROM_CARD = 23;
    public static final int REQUEST_CODE_LEAVE_CLUSTER = 24;
    public static final int REQUEST_CODE_REMOVE_PHOTOS = 25;
    public static final int REQUEST_CODE_BACKUP_MEDIA = 26;
    public static final int REQUEST_CODE_REMOVE_MEMBER = 27;
    public static final int REQUEST_CODE_REMOVE_MEMBERSHIP_REQUEST = 28;
    public static final int REQUEST_CODE_ALLOW_MEMBERSHIP = 29;
    public static final int REQUEST_CODE_NUDGE = 30;
    public static final int REQUEST_CODE_DELETE_COMMENT = 31;
    public static final int REQUEST_CODE_DELETE_PHOTO_FROM_FEED = 32;
    public static final int REQUEST_CODE_FLAG_PHOTO_FROM_FEED = 33;
    public static final int REQUEST_CODE_DELETE_PHOTO = 34;
    public static final int REQUEST_CODE_FLAG_PHOTO = 35;
    public static final int REQUEST_CODE_SET_PHOTO_FROM_SIGNUP = 36;
    public static final int REQUEST_CODE_SET_PRIMARY_EMAIL = 37;
    public static final int REQUEST_CODE_DELETE_PHONE = 38;
    public static final int REQUEST_CODE_SET_PRIMARY_PHONE = 39;
    public static final int REQUEST_CODE_REMOVE_MEMBER_FROM_PROMOTE_DEMOTE = 40;
    public static final int REQUEST_CODE_DELETE_EMAIL = 19;
    public static final int REQUEST_CODE_VERIFY_EMAIL = 20;

    /**
     * requestCode and idString are filled in by onCreateDialog and read by onButtonClicked, which
     * can only run once the dialog and its buttons exist.
     */
    protected EventBus eventBus;
    protected int requestCode;
    protected String idString;

    public ConfirmationDialog() {
        eventBus = EventBus.getDefault();
    }

    public static ConfirmationDialog newInstance(String title, String message, String yes, String no, int requestCode, String idString) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);

        // Leaving the key out, rather than storing null, is what makes onCreateDialog fall back to
        // the default title.
        if (title != null) {
            args.putString(CONFIRMATION_TITLE, title);
        }
        args.putString(CONFIRMATION_TEXT, message);
        args.putString(POSITIVE_TEXT, yes);
        args.putString(NEGATIVE_TEXT, no);
        args.putInt(REQUEST_CODE, requestCode);
        if (idString != null) {
            args.putString(IDENTIFIER_STRING, idString);
        }

        return dialog;
    }

    public static ConfirmationDialog newInstance(String title, String message, String yes, String no, int requestCode) {
        return newInstance(title, message, yes, no, requestCode, null);
    }

    public static ConfirmationDialog newInstance(String message, String yes, String no, int requestCode, String idString) {
        return newInstance(null, message, yes, no, requestCode, idString);
    }

    public static ConfirmationDialog newInstance(String message, String yes, String no, int requestCode) {
        return newInstance(null, message, yes, no, requestCode, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        String confirmationTitle;
        if (args.containsKey(CONFIRMATION_TITLE)) {
            confirmationTitle = args.getString(CONFIRMATION_TITLE);
        } else {
            confirmationTitle = getResources().getString(R.string.confirmation);
        }
        String confirmationText = args.getString(CONFIRMATION_TEXT);
        String positiveText = args.getString(POSITIVE_TEXT);
        String negativeText = args.getString(NEGATIVE_TEXT);

        builder.setTitle(confirmationTitle);

        requestCode = args.getInt(REQUEST_CODE);

        // A missing key means no id was given, and the event then carries null.
        if (args.containsKey(IDENTIFIER_STRING)) {
            idString = args.getString(IDENTIFIER_STRING);
        } else {
            idString = null;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The layout's root must be a TextView, since it is cast directly and used as the whole
        // content view.
        TextView view = (TextView) inflater.inflate(R.layout.font_textview, null);
        view.setText(confirmationText);

        builder.setView(view);

        // AlertDialog dismisses itself after either button, so the dialog closes once the event
        // has been posted.
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onButtonClicked(ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON);
            }
        });

        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onButtonClicked(ConfirmationButtonClickedEvent.SelectedButton.NEGATIVE_BUTTON);
            }
        });

        return builder.create();
    }

    /**
     * Posts to every subscriber of ConfirmationButtonClickedEvent; a subclass can override this to
     * change what a click reports.
     */
    protected void onButtonClicked(ConfirmationButtonClickedEvent.SelectedButton selectedButton) {
        eventBus.post(new ConfirmationButtonClickedEvent(selectedButton, requestCode, idString));
    }
}
