/*
 * Event reporting which of two confirmation buttons was pressed, along with an integer request
 * code and an id string given at construction; the button and code can be replaced later, the id
 * cannot.
 */
package com.synetro.android.events;

public class ConfirmationButtonClickedEvent {

    public enum SelectedButton{POSITIVE_BUTTON, NEGATIVE_BUTTON}
    /**
     * These fields are protected, so subclasses can read them without the getters.
     */
    protected SelectedButton selectedButton;
    protected int requestCode;
    protected String idString;

    public ConfirmationButtonClickedEvent(SelectedButton selectedButton, int requestCode, String idString) {
        super();
        this.selectedButton = selectedButton;
        this.requestCode = requestCode;
        this.idString = idString;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public String getIdString() {
        return idString;
    }

    public SelectedButton getSelectedButton() {
        return selectedButton;
    }

    public void setSelectedButton(SelectedButton selectedButton) {
        this.selectedButton = selectedButton;
    }
}
