/*
 * Shows a message with a single button and can optionally tell a caller when that button is
 * pressed. The four newInstance variants differ only in whether they add a custom button label and
 * a request code to the arguments. onCreateDialog reads all four keys back, using defaults for any
 * that are missing. Only a positive request code makes the dialog non-cancelable and makes a click
 * post an AcknowledgementClickedEvent on the default EventBus, which carries that code so the
 * waiting caller can tell its own dialog apart.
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
import com.synetro.android.events.AcknowledgementClickedEvent;

import org.greenrobot.eventbus.EventBus;

public class AcknowledgementDialog extends DialogFragment {

    private static final String CONFIRMATION_TITLE = "confirmation_title";
    private static final String CONFIRMATION_TEXT = "confirmation_text";
    private static final String CONFIRMATION_BUTTON = "confirmation_button";
    private static final String REQUEST_CODE = "request_code";

    /**
     * Without a request code, pressing the button only closes the dialog, and no event is posted.
     */
    public static AcknowledgementDialog newInstance(String title, String text) {
        AcknowledgementDialog dialog = new AcknowledgementDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        args.putString(CONFIRMATION_TITLE, title);
        args.putString(CONFIRMATION_TEXT, text);
        return dialog;
    }

    /**
     * Use a code above zero. For example, passing 3 makes the dialog impossible to dismiss by back
     * or an outside touch, and a click then posts an event carrying 3.
     */
    public static AcknowledgementDialog newInstance(String title,
                                                    String text,
                                                    int requestCode) {
        AcknowledgementDialog dialog = new AcknowledgementDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        args.putString(CONFIRMATION_TITLE, title);
        args.putString(CONFIRMATION_TEXT, text);
        args.putInt(REQUEST_CODE, requestCode);
        return dialog;
    }

    /**
     * The custom label replaces the default "okay" string resource. No event is posted.
     */
    public static AcknowledgementDialog newInstance(String title, String text, String button) {
        AcknowledgementDialog dialog = new AcknowledgementDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        args.putString(CONFIRMATION_TITLE, title);
        args.putString(CONFIRMATION_TEXT, text);
        args.putString(CONFIRMATION_BUTTON, button);
        return dialog;
    }

    public static AcknowledgementDialog newInstance(String title,
                                                    String text,
                                                    String button,
                                                    int requestCode) {
        AcknowledgementDialog dialog = new AcknowledgementDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        args.putString(CONFIRMATION_TITLE, title);
        args.putString(CONFIRMATION_TEXT, text);
        args.putString(CONFIRMATION_BUTTON, button);
        args.putInt(REQUEST_CODE, requestCode);
        return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString(CONFIRMATION_TITLE);
        String text = getArguments().getString(CONFIRMATION_TEXT);
        String button = getArguments().getString(CONFIRMATION_BUTTON);
        // A missing key gives 0, the same value that means "no caller". Zero and negative codes
        // therefore behave as if none had been passed.
        int requestCode = getArguments().getInt(REQUEST_CODE, 0);
        builder.setTitle(title);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The cast requires the root of font_textview to be a TextView.
        TextView child = (TextView) inflater.inflate(R.layout.font_textview, null);
        child.setText(text);
        builder.setView(child);
        // Set on the fragment, which applies it to the dialog it shows; a caller waits on the button.
        if (requestCode > 0) {
            setCancelable(false);
        }
        // A null label means none was supplied, so the string resource is used instead. The
        // neutral button closes the AlertDialog by itself, so the listener only has to decide
        // whether to notify.
        builder.setNeutralButton(button == null ? getResources().getString(R.string.okay) : button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (requestCode > 0) {
                    notifyCaller(requestCode);
                }
            }
        });
        return builder.create();
    }

    private void notifyCaller(int requestCode) {
        AcknowledgementClickedEvent event = new AcknowledgementClickedEvent(requestCode);
        EventBus.getDefault().post(event);
    }
}
