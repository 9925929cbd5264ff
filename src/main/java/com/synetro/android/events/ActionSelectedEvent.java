package com.synetro.android.events;

/**
 * An action was picked in a list dialog. callerId tells which screen opened the dialog, so only it
 * acts on the choice.
 */
public class ActionSelectedEvent {

    private Enum<?> genericAction;
    private String callerId;

    public ActionSelectedEvent(Enum<?> genericAction, String callerId) {
        this.genericAction = genericAction;
        this.callerId = callerId;
    }

    public Enum<?> getGenericAction() {
        return genericAction;
    }

    public String getCallerId() {
        return callerId;
    }
}
