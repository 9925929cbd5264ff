package server;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Part of the backend replacement (see BackendServer): one account, with the JSON forms the app's
 * models read ({@link #json()} for ClusterUser, {@link #memberJson()} for ClusterMember).
 */
public final class User {

    /** The notification kinds of ClusterSettings; each has an enable_push_ and an enable_mail_ switch. */
    static final String[] NOTIFICATION_KINDS = {"cluster_invites", "members_added", "photos_added", "favorites", "messages", "nudges"};

    public static final class Email {
        public final String address;
        public boolean verified;
        public boolean primary;
        /** The code in the verification link mailed for this address. */
        String verificationCode;

        Email(String address) {
            this.address = address;
        }

        public Map<String, Object> json() {
            return Call.json("email", address, "verified", verified, "primary", primary);
        }
    }

    public static final class Phone {
        /** Digits, with the leading + if any: how the number is matched. */
        public final String number;
        /** As the person typed it. */
        public final String pretty;
        public boolean primary;

        Phone(String typed) {
            this.number = normalized(typed);
            this.pretty = typed.trim();
        }

        public Map<String, Object> json() {
            return Call.json("phoneNumber", number, "prettyPhoneNumber", pretty, "primary", primary);
        }
    }

    static String normalized(String phoneNumber) {
        return phoneNumber.trim().replaceAll("(?!^\\+)[^0-9]", "");
    }

    public final String id;
    public String firstName;
    public String lastName;
    public String facebookId;
    /** Set when a profile photo has been uploaded; null until then. */
    public String avatarSmall;
    public String avatarLarge;
    public final List<Email> emails = new ArrayList<>();
    public final List<Phone> phones = new ArrayList<>();
    /** ClusterSettings' switches by their JSON names; all on for a new account. */
    public final Map<String, Boolean> settings = new LinkedHashMap<>();
    public final Set<String> pushTokens = new LinkedHashSet<>();
    private byte[] salt;
    private byte[] passwordHash;

    User(String id, String firstName, String lastName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        for (String kind : NOTIFICATION_KINDS) {
            settings.put("enable_push_" + kind, true);
            settings.put("enable_mail_" + kind, true);
        }
    }

    public void setPassword(String password) {
        salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        passwordHash = hash(password, salt);
    }

    public boolean hasPassword(String password) {
        return passwordHash != null && password != null && MessageDigest.isEqual(passwordHash, hash(password, salt));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 20000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public Email email(String address) {
        for (Email email : emails) {
            if (email.address.equalsIgnoreCase(address)) return email;
        }
        return null;
    }

    public Phone phone(String number) {
        for (Phone phone : phones) {
            if (phone.number.equals(normalized(number))) return phone;
        }
        return null;
    }

    public String primaryEmail() {
        for (Email email : emails) {
            if (email.primary) return email.address;
        }
        return null;
    }

    public String primaryPhone() {
        for (Phone phone : phones) {
            if (phone.primary) return phone.number;
        }
        return null;
    }

    /** As Names reads them; the short name is the first name. */
    public Map<String, Object> names() {
        String initials = (firstName.isEmpty() ? "" : firstName.substring(0, 1)) + (lastName.isEmpty() ? "" : lastName.substring(0, 1));
        return Call.json("firstName", firstName, "lastName", lastName, "fullName", (firstName + " " + lastName).trim(),
                "shortName", firstName, "initials", initials.toUpperCase());
    }

    public Map<String, Object> avatarUrls() {
        return Call.json("small", avatarSmall, "large", avatarLarge);
    }

    /** As ClusterUser reads it. */
    public Map<String, Object> json() {
        boolean unverified = false;
        for (Email email : emails) unverified |= !email.verified;
        return Call.json("id", id, "names", names(), "email", primaryEmail(), "facebookId", facebookId,
                "hasUnverifiedEmail", unverified, "avatarUrls", avatarUrls());
    }

    /** As ClusterMember reads a person, before any space's own fields are added. */
    public Map<String, Object> memberJson() {
        return Call.json("userId", id, "names", names(), "email", primaryEmail(), "phone", primaryPhone(),
                "facebookId", facebookId, "avatarUrls", avatarUrls());
    }
}
