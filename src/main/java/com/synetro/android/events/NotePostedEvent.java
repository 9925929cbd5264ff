/*
 * Immutable event carrying the text of one posted note.
 */
package com.synetro.android.events;

public class NotePostedEvent {

	private String note;
	
	public NotePostedEvent(String note) {
		super();
		this.note = note;
	}

	public String getNote() {
		return note;
	}
	
}
