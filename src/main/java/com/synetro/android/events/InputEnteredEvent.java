package com.synetro.android.events;

/**
 * A button of an input dialog was pressed, with the text entered (null for the negative and
 * neutral buttons). requestCode tells which dialog. For a phone number, phoneNumber holds it as
 * validated.
 */
public class InputEnteredEvent {

    public enum InputEnteredAction {POSITIVE_BUTTON, NEGATIVE_BUTTON, NEUTRAL_BUTTON}

    private InputEnteredAction inputEnteredAction;
    private String input;
    private int requestCode;
    private String phoneNumber;

    public InputEnteredEvent(InputEnteredAction inputEnteredAction, String input, int requestCode) {
        this.inputEnteredAction = inputEnteredAction;
        this.input = input;
        this.requestCode = requestCode;
    }

    public InputEnteredAction getInputEnteredAction() {
        return inputEnteredAction;
    }

    public String getInput() {
        return input;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
