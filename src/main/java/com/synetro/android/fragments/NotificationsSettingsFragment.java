/*
 * Shows four notification categories, each with an email and a phone toggle, loaded from the user
 * details endpoint. The list adapter holds its own ClusterSettings object built from the loaded
 * one, and the icon click listeners flip its flags. Done posts that object with
 * SetUserDetailsRequest and leaves the screen on success, while Cancel leaves without saving.
 * context, showDoneCancel and the action bar hooks come from SettingsBaseFragment.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetUserDetailsRequest;
import com.synetro.android.api.SetUserDetailsRequest;
import com.synetro.android.models.ClusterSettings;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.UserDetailsResponse;

public class NotificationsSettingsFragment extends SettingsBaseFragment {

	private ListView settingsList;
	private String[] settingsNames;
	private ProgressBar loadingSpinner;
	private ClusterSettings settings;
	private NotificationsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Base-class fields that set the darkened look and the action bar title, assigned before
		// onActivityCreated runs.
		hasDarkened = true;
		actionbarTitleResource = R.string.notification_preferences;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initializeViews();
		// The names are loaded before the fetch starts, so they are ready when the success
		// callback builds the adapter.
		settingsNames = getResources().getStringArray(R.array.settings_names);
		fetchClusterSettings();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null && activity.getSupportActionBar() != null) {
			// Hides the up arrow each time the fragment resumes; both checks skip this when there
			// is no activity or action bar.
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

	@Override
	protected View getSubView() {
		// Supplies the content layout to the base class, inflated without a parent.
		return LayoutInflater.from(context).inflate(
				R.layout.fragment_notifications, null);
	}

	private void initializeViews() {
		View rootView = getView();
		// Setting even a null listener makes the root clickable, so touches on empty space are
		// consumed here instead of reaching views underneath.
		rootView.setOnClickListener(null);
		loadingSpinner = (ProgressBar) rootView.findViewById(com.synetro.android.tripcast.R.id.loading_spinner);
		settingsList = (ListView) rootView.findViewById(R.id.settings_list);
	}

	private void setSettings(ClusterSettings settings) {
		this.settings = settings;
	}

	private void fetchClusterSettings() {
		GetUserDetailsRequest request = new GetUserDetailsRequest();
		request.get(new ApiRequest.ApiResponseListener() {
			// On failure the spinner goes and a message says so; opening the screen again retries.
			@Override
			public void onFailure(ApiResponse response) {
				loadingSpinner.setVisibility(View.GONE);
				Toast.makeText(context, "Unable to load settings", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ApiResponse response) {
				UserDetailsResponse details = (UserDetailsResponse) response.getDeserializedResult();
				// The settings are stored first because setupSettingsList reads the field.
				setSettings(details.getSettings());
				setupSettingsList();
			}
		});
	}

	private void setupSettingsList() {
		loadingSpinner.setVisibility(View.GONE);
		settingsList.setVisibility(View.VISIBLE);
		// The adapter builds its own ClusterSettings object from this one, so toggling rows leaves
		// the fragment's field unchanged until saveUserSettings copies the edits back.
		adapter = new NotificationsAdapter(context, settingsNames, settings);
		settingsList.setAdapter(adapter);
		
	}

	private void saveUserSettings() {
		// Takes the adapter's edited object and sends only the settings, with the other three
		// request arguments null.
		settings = adapter.getSettings();
		SetUserDetailsRequest request = new SetUserDetailsRequest(null, null, null, settings);
		request.post(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				Toast.makeText(context, "Updated settings", Toast.LENGTH_SHORT).show();
				// The screen is left only after a confirmed save; on failure it stays open so Done
				// can be pressed again.
				removeSelf();
			}
			
			@Override
			public void onFailure(ApiResponse response) {
				Toast.makeText(context, "Unable to update settings", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void removeSelf() {
		// Leaves through the activity's back press; skipped when context is null.
		if (context != null) {
			((Activity) context).onBackPressed();
		}
	}

	@Override
	protected void onActionBarDoneClicked() {
		saveUserSettings();
	}

	@Override
	protected void onActionBarCancelClicked() {
		removeSelf();
	}

	public class NotificationsAdapter extends BaseAdapter {

		Context context;
		private String[] settingsNames;
		private ClusterSettings settings;

		public NotificationsAdapter(Context context, String[] settingsNames, ClusterSettings settings) {
			this.context = context;
			this.settingsNames = settingsNames;
			setSettings(settings);
		}

		public ClusterSettings getSettings() {
			return settings;
		}

		public void setSettings(ClusterSettings settings) {
			// Wraps the given settings in a new ClusterSettings, so the click listeners change the
			// adapter's object rather than the caller's.
			this.settings = new ClusterSettings(settings);
		}

		@Override
		public int getCount() {
			return settingsNames.length;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Rows are not selectable as list items; only the two icons in each row react to
			// clicks.
			return false;
		}

		@Override
		public String getItem(int position) {
			return settingsNames[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Uses the view holder pattern: a recycled row reuses the holder stored in its tag.
		 * Position 0 maps to photos added, 1 to members added, 2 to messages and 3 to favorites,
		 * so the order of settings_names must match.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NotificationRowHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.notification_settings_row_item, parent, false);
				holder = new NotificationRowHolder();
				holder.notificationNameField = (TextView) convertView.findViewById(R.id.notification_name);
				holder.emailNotification = (ImageView) convertView.findViewById(R.id.email_notification);
				holder.phoneNotification = (ImageView) convertView.findViewById(R.id.phone_notification);
				convertView.setTag(holder);
			} else {
				holder = (NotificationRowHolder) convertView.getTag();
			}
			holder.notificationNameField.setText(getItem(position));
			switch (position) {
			case 0:
				holder.emailNotification.setSelected(settings.isEnableMailPhotosAdded());
				holder.phoneNotification.setSelected(settings.isEnablePushPhotosAdded());
				break;
			case 1:
				holder.emailNotification.setSelected(settings.isEnableMailMembersAdded());
				holder.phoneNotification.setSelected(settings.isEnablePushMembersAdded());
				break;
			case 2:
				holder.emailNotification.setSelected(settings.isEnableMailMessages());
				holder.phoneNotification.setSelected(settings.isEnablePushMessages());
				break;
			case 3:
				holder.emailNotification.setSelected(settings.isEnableMailFavorites());
				holder.phoneNotification.setSelected(settings.isEnablePushFavorites());
				break;
			}
			// New listeners are attached on every bind, so a recycled row's icons act on its
			// current position rather than the one it first showed.
			holder.emailNotification.setOnClickListener(new EmailNotificationClickListener(position));
			holder.phoneNotification.setOnClickListener(new PhoneNotificationClickListener(position));
			return convertView;
		}
		
		public class EmailNotificationClickListener implements View.OnClickListener {
			private int position;
			
			public EmailNotificationClickListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				// The icon's selected state and the matching flag are flipped together so they
				// stay in step: at position 2, a selected email icon becomes unselected and
				// isEnableMailMessages turns false. showDoneCancel then offers saving or
				// discarding.
				v.setSelected(!v.isSelected());
				switch (position) {
				case 0:
					settings.setEnableMailPhotosAdded(!settings.isEnableMailPhotosAdded());
					break;
				case 1:
					settings.setEnableMailMembersAdded(!settings.isEnableMailMembersAdded());
					break;
				case 2:
					settings.setEnableMailMessages(!settings.isEnableMailMessages());
					break;
				case 3:
					settings.setEnableMailFavorites(!settings.isEnableMailFavorites());
					break;
				}
				showDoneCancel();
			}
		}

		public class PhoneNotificationClickListener implements View.OnClickListener {
			private int position;
			
			public PhoneNotificationClickListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				// Same toggle as the email listener, but for the push flags of each category.
				v.setSelected(!v.isSelected());
				switch (position) {
				case 0:
					settings.setEnablePushPhotosAdded(!settings.isEnablePushPhotosAdded());
					break;
				case 1:
					settings.setEnablePushMembersAdded(!settings.isEnablePushMembersAdded());
					break;
				case 2:
					settings.setEnablePushMessages(!settings.isEnablePushMessages());
					break;
				case 3:
					settings.setEnablePushFavorites(!settings.isEnablePushFavorites());
					break;
				}
				showDoneCancel();
			}
		}
	}

	/**
	 * Cached in each row's tag so getView finds the row's views without calling findViewById
	 * again.
	 */
	static class NotificationRowHolder {
		TextView notificationNameField;
		ImageView emailNotification;
		ImageView phoneNotification;
	}

}
