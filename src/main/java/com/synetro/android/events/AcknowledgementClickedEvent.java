package com.synetro.android.events;

/**
 * The OK button of an acknowledgement dialog was pressed; requestCode tells which dialog.
 */
public class AcknowledgementClickedEvent {

    private int requestCode;

    public AcknowledgementClickedEvent(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
