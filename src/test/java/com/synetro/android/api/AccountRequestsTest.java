package com.synetro.android.api;

import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.ClusterEmail;
import com.synetro.android.models.ClusterPhone;
import com.synetro.android.models.ClusterSettings;
import com.synetro.android.responses.AddEmailResponse;
import com.synetro.android.responses.AddPhoneResponse;
import com.synetro.android.responses.AuthenticatedUserResponse;
import com.synetro.android.responses.EditEmailResponse;
import com.synetro.android.responses.LoginResponse;
import com.synetro.android.responses.UserDetailsResponse;
import com.synetro.android.testing.Backend;
import com.synetro.android.testing.Replies;
import com.synetro.android.testing.WithBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The account requests against the backend replacement, as the sign-in and profile screens send them. */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest extends WithBackend {

    @Before
    public void signOut() {
        ApiRequest.setOauthToken(null);
    }

    @Test
    public void signUpThenSignIn_wrongPasswordAndTakenEmailRefused() {
        assertTrue(Replies.post(new SignUpUserRequest("Ann", " Lee", "ann@example.com", "secret1")).succeeded);

        Replies.Reply login = Replies.post(new ApiLoginRequest("ann@example.com", "secret1"));
        assertTrue(login.succeeded);
        assertNotNull(((LoginResponse) login.result()).getAccessToken());

        Replies.Reply wrong = Replies.post(new ApiLoginRequest("ann@example.com", "secret2"));
        assertFalse(wrong.succeeded);
        assertEquals(400, wrong.code());
        assertEquals("The e-mail address or the password is wrong.", ((LoginResponse) wrong.result()).getErrorDescription());

        Replies.Reply taken = Replies.post(new SignUpUserRequest("Ann", "Other", "ANN@example.com", "secret3"));
        assertFalse(taken.succeeded);
        List<String> emailErrors = ((AuthenticatedUserResponse) taken.result()).getErrorsMap().get("email");
        assertEquals("This e-mail address is already taken.", emailErrors.get(0));
    }

    @Test
    public void theTokenIsCarriedOnLaterCalls() {
        assertEquals(401, Replies.get(new GetUserDetailsRequest()).code());

        Backend.signUpAndSignIn("Bob", "Stone", "bob@example.com", "secret1");

        assertEquals("Bob Stone", ClusterApplication.getInstance().getUser().getNames().getFullName());
        UserDetailsResponse details = (UserDetailsResponse) Replies.get(new GetUserDetailsRequest()).result();
        assertEquals("bob@example.com", details.getUser().getEmail());
        assertTrue(details.getSettings().isEnablePushMessages());
    }

    @Test
    public void notificationSettingsAreSavedPerKind() {
        Backend.signUpAndSignIn("Eve", "Moss", "eve@example.com", "secret1");
        ClusterSettings settings = ((UserDetailsResponse) Replies.get(new GetUserDetailsRequest()).result()).getSettings();
        settings.setEnableMailFavorites(false);

        assertTrue(Replies.post(new SetUserDetailsRequest(null, null, null, settings)).succeeded);

        ClusterSettings saved = ((UserDetailsResponse) Replies.get(new GetUserDetailsRequest()).result()).getSettings();
        assertFalse(saved.isEnableMailFavorites());
        assertTrue(saved.isEnablePushFavorites());
    }

    @Test
    public void anEmailIsAddedAndMadePrimary() {
        Backend.signUpAndSignIn("Cai", "Wu", "cai@example.com", "secret1");

        ClusterEmail added = ((AddEmailResponse) Replies.post(new AddEmailToUserRequest("cai@work.example")).result()).getClusterEmail();
        assertFalse(added.isPrimary());
        assertFalse(added.isVerified());

        List<ClusterEmail> emails = ((EditEmailResponse) Replies.post(new SetPrimaryEmailRequest("cai@work.example")).result()).getClusterEmails();
        assertEquals(2, emails.size());
        assertFalse(emails.get(0).isPrimary());
        assertTrue(emails.get(1).isPrimary());
        assertEquals("cai@work.example", ((UserDetailsResponse) Replies.get(new GetUserDetailsRequest()).result()).getUser().getEmail());
    }

    @Test
    public void aPhoneIsAddedWithTheCodeTheServerTexted() throws Exception {
        Backend.signUpAndSignIn("Dee", "Ray", "dee@example.com", "secret1");

        assertTrue(Replies.post(new PhoneVerificationCodeRequest("+1 555 010 2030")).succeeded);
        String text = Backend.sentTo("+15550102030").getJSONObject(0).getString("text");
        String code = text.substring(text.length() - 6);

        Replies.Reply wrong = Replies.post(new AddPhoneToUserRequest("+1 555 010 2030", code.equals("000000") ? "111111" : "000000"));
        assertFalse(wrong.succeeded);
        assertEquals(400, wrong.code());

        ClusterPhone phone = ((AddPhoneResponse) Replies.post(new AddPhoneToUserRequest("+1 555 010 2030", code)).result()).getClusterPhone();
        assertEquals("+15550102030", phone.getPhoneNumber());
        assertTrue(phone.isPrimary());
    }
}
