/*
 * Holds one contact, such as a recent entry, a device contact, a Facebook friend or a friend, with
 * the fields that kind supplies. setName also stores the lowercase words of the name, and matches
 * uses them for prefix search. getDisplayName picks the first value present among the name, the
 * email and the formatted phone number, and compareTo sorts contacts by name, ignoring case.
 */
package com.synetro.android.models;

import com.synetro.android.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.Serializable;

public class Contact implements Comparable<Contact>, Serializable {

	public static final String HEADER = "contacts_header_type";

	public enum ContactType {
		RECENT, DEVICE, FACEBOOK, FRIEND
	}
	
	private static final long serialVersionUID = 4595819089844323999L;

	private String name;
	private String phoneNumber;
	private String emailAddress;
	private ContactType contactType;
	private String facebookId;
	private boolean installed;
	private String fbPictureUrl;
	private String photoUri;
	private String clusterUserId;
	private String[] nameParts;

	public Contact() {
	}

	public Contact(String name, ContactType type) {
		// setName lowercases its argument, so a null name throws here; only the no-argument
		// constructor leaves the name null.
		setName(name);
		setContactType(type);
	}

	public Contact(String name, String facebookId, boolean installed, String fbPictureUrl) {
		setName(name);
		setFacebookId(facebookId);
		setInstalled(installed);
		setFbPictureUrl(fbPictureUrl);
		setContactType(ContactType.FACEBOOK);
	}

	public Contact(String name, String phoneNumber, String emailAddress, String userId, ContactType type) {
		setName(name);
		setPhoneNumber(phoneNumber);
		setClusterUserId(userId);
		setEmailAddress(emailAddress);
		setContactType(type);
	}
	
	public String getDisplayName() {
		if (getName() != null) {
			return name;
		}
		if (getEmailAddress() != null) {
			return getEmailAddress();
		}
		if (getPhoneNumber() != null) {
			// Utils.validatePhoneNumber returning null sends the raw number to
			// formatPartialPhoneNumber instead.
			String phoneNumber = Utils.validatePhoneNumber(getPhoneNumber(), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            if (phoneNumber == null) {
                return Utils.formatPartialPhoneNumber(getPhoneNumber());
            } else {
                return phoneNumber;
            }
		}
		return null;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
        // Example: "Ann Lee" gives the parts ann and lee, which matches then searches.
        this.nameParts = name.toLowerCase().split("\\s+");
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public ContactType getContactType() {
		return contactType;
	}

	public void setContactType(ContactType contactType) {
		this.contactType = contactType;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public String getFbPictureUrl() {
		return fbPictureUrl;
	}

	public void setFbPictureUrl(String fbPictureUrl) {
		this.fbPictureUrl = fbPictureUrl;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public String getClusterUserId() {
		return clusterUserId;
	}

	public void setClusterUserId(String clusterUserId) {
		this.clusterUserId = clusterUserId;
	}

	public boolean matches(String lowerCasePrefix) {
		// The prefix must already be lowercase, since the name parts are. Example: "le" matches
		// "Ann Lee" through the part lee.
		if (nameParts != null) {
			for (String namePart : nameParts) {
				if (namePart.startsWith(lowerCasePrefix)) {
					return true;
				}
			}
		}
		// The email is compared as stored, so it matches only when its case agrees with the
		// prefix.
		return emailAddress != null && emailAddress.startsWith(lowerCasePrefix);
	}

	@Override
	public int compareTo(Contact another) {
		// Contacts without a name sort first, and two unnamed contacts compare equal. Named
		// contacts compare case-insensitively.
		if (getName() == null) {
			return another.getName() == null ? 0 : -1;
		}
		
		if (another.getName() == null) {
			return 1;
		}
		
		// Example: "Bob" against "alice" compares bob with alice and returns a positive number, so
		// alice sorts first.
		return getName().toLowerCase().compareTo(another.getName().toLowerCase());
	}
}
