/*
 * Runs the login screen: it checks the email and password on the device, posts a login request
 * while the inputs are locked, records each outcome with ClusterApplication.trackEvent, and hands
 * the access token to the host activity through LoginListener. The forgot-password link checks the
 * email and opens a confirmation dialog, and the dialog's answer comes back as an EventBus event
 * that sends the reset request. The fragment registers on the bus in onCreate and unregisters in
 * onDestroy. Views are looked up in onActivityCreated, after onCreateView has inflated them. The
 * host activity is cast both to LoginActivity and to LoginListener, so it must be both.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.activities.LoginActivity;
import com.synetro.android.api.ApiLoginRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.ResetPasswordRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.AcknowledgementDialog;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.LoginResponse;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoginFragment extends Fragment {

	/**
	 * Implemented by the host activity; notifyLoginSuccess casts the context to this type, so a
	 * host that does not implement it fails with ClassCastException on a successful login.
	 */
	public interface LoginListener {
		void onLoginSuccess(String accessToken);
	}

	private EditText emailField;
	private EditText passwordField;
	private Button loginButton;
	private ProgressBar loadingSpinner;
	private View forgotPassword;
	private View signupText;
	private Context context;
	/**
	 * Static, so it is shared by every instance and holds whatever the latest onActivityCreated
	 * set; showErrorDialog reads it.
	 */
	private static Resources resources;
	private EventBus eventBus = EventBus.getDefault();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Assigned before the click listeners are wired, so any error dialog a click triggers can
		// already read it.
		resources = getResources();
		initializeViews();
		setupListeners();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here rather than when the view exists, so the confirmation dialog's button
		// event still reaches the fragment; this pairs with the unregister in onDestroy.
		eventBus.register(this);
	}

	@Override
	public void onDestroy() {
		eventBus.unregister(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	/**
	 * Only the positive button of a dialog with the password-reset request code sends the reset
	 * email. That code has to match the one passed in showConfirmationDialog; other codes and
	 * buttons are ignored.
	 */
	@Subscribe
	public void onEvent(ConfirmationButtonClickedEvent event) {
		if (event.getSelectedButton() == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
			switch(event.getRequestCode()) {
			case ConfirmationDialog.REQUEST_CODE_PASSWORD_RESET:
				sendResetEmailRequest();
				
			}
		}
	}

	/**
	 * Hides the login button while a request is pending so a second submit cannot start;
	 * showErrorDialog turns everything back on.
	 */
	public void setAllFieldsDisabled() {
		loginButton.setVisibility(View.GONE);
		loadingSpinner.setVisibility(View.VISIBLE);
		emailField.setEnabled(false);
		passwordField.setEnabled(false);
	}

	public void setAllFieldsEnabled() {
		loadingSpinner.setVisibility(View.GONE);
		loginButton.setVisibility(View.VISIBLE);
		emailField.setEnabled(true);
		passwordField.setEnabled(true);
	}

	/**
	 * getView() is non-null only after onCreateView has returned, which is why this runs from
	 * onActivityCreated.
	 */
	private void initializeViews() {
		View rootView = getView();
		context = getActivity();
		emailField = (EditText) rootView.findViewById(R.id.email);
		passwordField = (EditText) rootView.findViewById(R.id.password);
		loginButton = (Button) rootView.findViewById(R.id.login);
		loadingSpinner = (ProgressBar) rootView
				.findViewById(R.id.spinner_progress);
		forgotPassword = rootView.findViewById(R.id.forgot_password);
		signupText = rootView.findViewById(R.id.signup_text);
	}

	private void setupListeners() {
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				validateSubmit();
			}
		});
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailField.getText().toString();
				// The trim check turns away input made only of spaces, but the pattern is matched
				// against the untrimmed text.
				if (email.trim().length() > 0
						&& Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					showConfirmationDialog(emailField.getText().toString());
				} else {
					Toast.makeText(context,
							context.getString(R.string.email_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		signupText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swapLoginSignup();
			}
		});
	}

	private void swapLoginSignup() {
		((LoginActivity)context).attachSignupFragment();
	}

	/**
	 * The message is formatted with the current email field text, and the request code ties the
	 * positive click back to onEvent.
	 */
	private void showConfirmationDialog(String email) {
		ConfirmationDialog dialog = ConfirmationDialog.newInstance(
				context.getString(R.string.reset_password_confirmation, emailField.getText().toString()),
				context.getString(R.string.send_email),
				context.getString(R.string.cancel),
				ConfirmationDialog.REQUEST_CODE_PASSWORD_RESET);
		dialog.show(getFragmentManager(),
				"ConfirmationDialog");
	}

	private void showErrorDialog(int resid) {
		showErrorDialog(resources.getString(resid));
	}

	private void showErrorDialog(String errorString) {
		// Fields are re-enabled before the dialog is shown, so the user can retry even if showing
		// it throws.
		setAllFieldsEnabled();
		AcknowledgementDialog dialog = AcknowledgementDialog
				.newInstance(resources.getString(R.string.login), errorString);
		// Any exception from show is caught and dropped, so the dialog may not appear while the
		// fields stay enabled.
		try {
			dialog.show(getFragmentManager(),
					"AcknowledgementDialog");
		} catch (Exception e) {
		}
	}

	private void validateSubmit() {
		setAllFieldsDisabled();
		String errorField = null;
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		// Check for blank emails or invalid emails
		if (email.length() <= 0
				|| !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			errorField = "email";
			showErrorDialog(R.string.email_error);
		} else if (password.length() < 6) {
			errorField = "password";
			showErrorDialog(R.string.password_error);
		} else {
			apiLogin(email, password);
		}

		// Only client-side failures are tracked here; server results are tracked in the apiLogin
		// callbacks.
		if (errorField != null) {
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("Kind", "Email");
			properties.put("Outcome", "Client-Side Failure");
			properties.put("Error Field", errorField);
			ClusterApplication.getInstance().trackEvent(
					"Login Result", properties);
		}
	}

	private void notifyLoginSuccess(String token) {
		((LoginListener) context).onLoginSuccess(token);
	}

	private void apiLogin(String email, String password) {
		ApiLoginRequest request = new ApiLoginRequest(email, password);
		request.post(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				Map<String, String> properties = new HashMap<String, String>();
				properties.put("Kind", "Email");
				properties.put("Outcome", "Success");
				ClusterApplication.getInstance().trackEvent(
						"Login Result", properties);
				LoginResponse loginResponse = (LoginResponse) response
						.getDeserializedResult();
				// On success the fields stay disabled and only the spinner is hidden, since the
				// host takes over with the token.
				loadingSpinner.setVisibility(View.GONE);
				notifyLoginSuccess(loginResponse.getAccessToken());
			}

			@Override
			public void onFailure(ApiResponse response) {
				Map<String, String> properties = new HashMap<String, String>();
				properties.put("Kind", "Email");
				properties.put("Outcome", "Server-Side Failure");
				ClusterApplication.getInstance().trackEvent(
						"Login Result", properties);
				LoginResponse loginResponse = (LoginResponse) response
						.getDeserializedResult();
				// Uses the server's own error text when the body was parsed and has one; otherwise
				// it falls back to the generic message.
				if (loginResponse != null
						&& loginResponse.getErrorDescription() != null) {
					showErrorDialog(loginResponse.getErrorDescription());
				} else {
					showErrorDialog(R.string.generic_error);
				}
			}
		});
	}
	
	private void sendResetEmailRequest() {
		// Reads the email field when the positive button is pressed, not when the dialog was
		// opened, so edits made in between are what gets sent.
		ResetPasswordRequest resetPasswordRequest = new ResetPasswordRequest(emailField.getText().toString());
		resetPasswordRequest.post(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				Toast.makeText(context, context.getString(R.string.sent), Toast.LENGTH_SHORT).show(); 
			}
			
			@Override
			public void onFailure(ApiResponse response) {
				Toast.makeText(context, context.getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
			}
		});
	}

}
