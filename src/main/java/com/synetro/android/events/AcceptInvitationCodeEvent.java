/*
 * Event object that carries one invitation code string; the constructor stores it through the
 * setter, which can later replace it.
 */
package com.synetro.android.events;

public class AcceptInvitationCodeEvent {

	private String invitationCode;

	public AcceptInvitationCodeEvent(String invitationCode) {
		super();
		this.setInvitationCode(invitationCode);
	}

	public String getInvitationCode() {
		return invitationCode;
	}

	public void setInvitationCode(String invitationCode) {
		this.invitationCode = invitationCode;
	}

	
}
