/*
 * Lets a user pick people to add to a cluster by typing into a token field whose suggestions merge
 * three sources: members returned by the app's API, the signed-in user's Facebook friends, and the
 * device address book. Each resume schedules contactsLoader, which starts all three loads. Every
 * completion sets that source's hasFetched flag and calls checkShouldBuildContactsArray, which
 * joins the finished sources and has buildContactsArray merge them by display name into
 * displayContacts and a new adapter. Picked tokens are kept in invitedContacts, which drives the
 * invite button, and the choice is posted on the event bus as a ContactsInvitedEvent. Arguments
 * decide the mode: with none the fragment creates a cluster and may show an intro overlay; with
 * them it edits an existing cluster and may prefill an invitation message.
 */
package com.synetro.android.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.synetro.android.R;
import com.synetro.android.adapters.FilteredArrayAdapter;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetContactsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.ContactsInvitedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.managers.NavigationAnimationManager;
import com.synetro.android.managers.NavigationAnimationManagerProvider;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.Contact;
import com.synetro.android.models.InvitedContact;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ContactsResponse;
import com.synetro.android.responses.FacebookFriendsListResponse;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.Utils;
import com.synetro.android.views.ContactsCompletionView;
import com.synetro.android.views.TokenCompleteTextView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * The context, resources and eventBus fields used throughout are inherited from TabletFragment.
 */
public class AddMembersFragment extends TabletFragment {
	
	/**
	 * Request code sent with the READ_CONTACTS permission request in contactsLoader.
	 */
	private static final int REQUEST_CONTACTS_PERMISSION_CODE = 9112;

    // Local access
    private boolean hasFetchedFacebookContacts = false;
    /**
     * Each hasFetched flag becomes true once its source has finished, whether it succeeded or
     * failed, and from then on checkShouldBuildContactsArray includes that source's list; none is
     * ever set back to false.
     */
    private boolean hasFetchedDeviceContacts = false;
    private boolean hasFetchedClusterContacts = false;
    /**
     * Concatenation of the finished sources, replaced by a new list on every check so a rebuild
     * never holds duplicates from an earlier one.
     */
    private ArrayList<Contact> allContacts = new ArrayList<>();
    /**
     * Tokens currently picked in the field, added and removed by the token listener in
     * setupFilteredAdapter.
     */
    private ArrayList<Contact> invitedContacts = new ArrayList<>();
    private ArrayList<Contact> clusterContacts = new ArrayList<>();
    private ArrayList<Contact> facebookContacts = new ArrayList<>();
    private ArrayList<Contact> deviceContacts = new ArrayList<>();
    /**
     * Rows handed to the adapter: one per cluster user, otherwise one per phone number and one per
     * email address.
     */
    private ArrayList<Contact> displayContacts = new ArrayList<>();
    /**
     * Members passed in whose isPending is true; empty when none were passed.
     */
    private ArrayList<ClusterMember> pendingMembers;

    private View wontContactText;

    // Main UI
    private ContactsCompletionView contactsCompletionView;
    private EditText invitationMessage;
    /**
     * True only when the fragment has no arguments; it controls the skip menu item, the intro
     * overlay and the create-cluster layout.
     */
    private boolean isCreatingCluster;
    private Button inviteButton;
    private String clusterName;
    private NavigationAnimationManager navigationAnimationManager;

    private View messageContainer;
    private View messageHeader;
    private View innerContent;
    private RelativeLayout overlayContainer;
    /**
     * hasDismissedOverlay survives recreation through onSaveInstanceState;
     * askedForPermissionThisTime is not saved, so each new fragment instance may ask for the
     * contacts permission once.
     */
    private boolean hasDismissedOverlay;
    private boolean askedForPermissionThisTime;

    private int photosCount;
    private static final String ATTACHED_DIRECTLY = "attached_directly";
    private static final String CLUSTER_NAME = "cluster_name";
    private static final String PHOTOS_COUNT = "photos_count";
    private static final String CLUSTER_MEMBERS = "cluster_members";
    private static final String HAS_DISMISSED_OVERLAY = "hasDismissedOverlay";
    
    /**
     * The Bundle is filled after setArguments, but it is the same object the fragment holds, so
     * the values still reach getArguments. Because arguments are always set here, a fragment made
     * by this method is never in create-cluster mode.
     */
    public static AddMembersFragment newInstance(String clusterName, int photosCount, ArrayList<ClusterMember> clusterMembers, boolean attachedDirectly) {
        AddMembersFragment fragment = new AddMembersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putString(CLUSTER_NAME, clusterName);
        args.putInt(PHOTOS_COUNT, photosCount);
        args.putSerializable(CLUSTER_MEMBERS, clusterMembers);
        args.putBoolean(ATTACHED_DIRECTLY, attachedDirectly);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbarTitleResource = R.string.add_people;
        Bundle args = getArguments();
        // The background is darkened only when the fragment was shown attached directly; when it
        // wasn't, hasDarkened starts out true.
        shouldDarkenBackground = args != null && args.getBoolean(ATTACHED_DIRECTLY);
        hasDarkened = !shouldDarkenBackground;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must supply the NavigationAnimationManager used to hide and show the
        // toolbar around the overlay; any other host fails at attach time with a RuntimeException.
        if (!(context instanceof NavigationAnimationManagerProvider)) {
            throw new RuntimeException(context.getClass().getSimpleName() + " should implement " + NavigationAnimationManagerProvider.class + " interface");
        } else {
            navigationAnimationManager = ((NavigationAnimationManagerProvider) context).getNavigationAnimationManager();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ArrayList<ClusterMember> members;

        Bundle args = getArguments();
        // With arguments, the fragment is editing an existing cluster: the name and photo count
        // feed the invitation message and the members are scanned for pending ones. With none, an
        // empty member list is used and the fragment switches to create mode.
        if (args != null) {
            clusterName = args.getString(CLUSTER_NAME);
            photosCount = args.getInt(PHOTOS_COUNT);
            members = (ArrayList<ClusterMember>) args.getSerializable(CLUSTER_MEMBERS);
        } else {
            members = new ArrayList<ClusterMember>();
            isCreatingCluster = true;
        }

        // Views must be looked up before listeners are set and before the steps below touch
        // innerContent, overlayContainer or the message views.
        initializeViews();
        setupListeners();

        if (savedInstanceState != null) {
            hasDismissedOverlay = savedInstanceState.getBoolean(HAS_DISMISSED_OVERLAY);
        }

        // Fixed height of the screen height minus the normal_height dimension, e.g. a 1920 px
        // screen and a 168 px dimension give 1752 px.
        ViewGroup.LayoutParams layoutParams = innerContent.getLayoutParams();
        layoutParams.height = Utils.getScreenHeight(context) - getResources().getDimensionPixelSize(R.dimen.normal_height);
        innerContent.setLayoutParams(layoutParams);

        pendingMembers = getPendingMembers(members);

        // In create mode the intro overlay is inflated into overlayContainer each time the view is
        // created, until the user dismisses it. While it shows, the keyboard and toolbar are
        // hidden and the child container loses its top padding; the padding read first is what
        // gets restored on dismissal.
        if (isCreatingCluster && !hasDismissedOverlay) {
            final int paddingTop = getView().findViewById(R.id.child_fragment_container).getPaddingTop();

            hideKeyboard();
            navigationAnimationManager.hideToolbar();

            final RelativeLayout overlay = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.create_cluster_overlay, overlayContainer, true);
            getView().findViewById(R.id.child_fragment_container).setPadding(0, 0, 0, 0);
            TextView title = (TextView) overlay.findViewById(R.id.create_overlay_title);
            TextView message = (TextView) overlay.findViewById(R.id.create_overlay_message);
            title.setText(R.string.create_cluster_intro_invite_title);
            message.setText(R.string.create_cluster_intro_invite_message);

            // Dismissal sets the flag that onSaveInstanceState keeps, so a recreated fragment
            // skips the overlay, then restores the toolbar and padding and hides the overlay
            // container.
            overlay.findViewById(R.id.dismiss_overlay).setOnClickListener(view -> {
                hasDismissedOverlay = true;
                navigationAnimationManager.showToolbar();
                getView().findViewById(R.id.child_fragment_container).setPadding(0, paddingTop, 0, 0);
                getView().findViewById(R.id.create_trip_overlay_container).setVisibility(View.GONE);

                // Automatically start editing the tag view and bring up the keyboard
                contactsCompletionView.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(contactsCompletionView, 0);
                }, 300);
            });
        }

        // If it is not creating a cluster and there are no pending members then show the invitation message
        if (!isCreatingCluster && pendingMembers.size() <= 0) {
            setupInvitationMessage();
        } else {
            // Create mode or pending members: the message editor, container and header are hidden
            // and the notice is shown instead; notifyActivity still reads the hidden message text.
            setupCreateClusterView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after every resume, not only the first, so all three sources are requested again
        // each time the fragment returns to the foreground; the Handler posts to the main thread,
        // 250 ms later.
        new Handler().postDelayed(contactsLoader, 250);
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);
        // Only the overlay flag is saved here.
        args.putBoolean(HAS_DISMISSED_OVERLAY, hasDismissedOverlay);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that only menu_add_members items show, and skip is visible
        // only in create mode.
        menu.clear();
        inflater.inflate(R.menu.menu_add_members, menu);
        if(isCreatingCluster) {
            menu.findItem(R.id.action_skip).setVisible(true);
        } else {
            menu.findItem(R.id.action_skip).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Skip posts a skip event, then still defers to the superclass for the return value.
        if (item.getItemId() == R.id.action_skip) {
            notifyActivitySkip();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected View getSubView() {
        // The post-button event sent here is paired with the (false, true) event posted in
        // onDestroyView. Inflating with a null parent means the layout root's own layout
        // parameters are not applied.
        eventBus.post(new TogglePostButtonEvent(true));
        return LayoutInflater.from(context).inflate(R.layout.fragment_add_members, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        eventBus.post(new TogglePostButtonEvent(false, true));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the fragment pauses.
        hideKeyboard();
    }

    private void initializeViews() {
        View view = getView();
        // Setting a click listener, even a null one, makes the root clickable, so taps on empty
        // areas are consumed by it rather than passed to views beneath.
        view.setOnClickListener(null);
        overlayContainer = (RelativeLayout) view.findViewById(R.id.overlay_container);
        invitationMessage = (EditText) view.findViewById(R.id.invitation_message);
        wontContactText = view.findViewById(R.id.wont_contact);
        messageContainer = view.findViewById(R.id.message_container);
        messageHeader = view.findViewById(R.id.message_header);
        inviteButton = (Button) view.findViewById(R.id.invite_button);
        innerContent = view.findViewById(R.id.inner_content);
        contactsCompletionView = (ContactsCompletionView) view.findViewById(R.id.search_view);
    }

    private void setupListeners() {
        // Taps do nothing until at least one contact is picked; updateButtonText also hides the
        // button at zero.
        inviteButton.setOnClickListener(v -> {
            if (invitedContacts.size() > 0) {
                notifyActivity();
            }
        });
    }

    private void setupInvitationMessage() {
        // Fills the editor with the cluster name and photo count, e.g. a cluster named "Beach"
        // with 12 photos; the user may edit the text before sending.
        String message = resources.getString(R.string.invitation_message, clusterName, photosCount);
        invitationMessage.setText(message);
    }

    private void setupCreateClusterView() {
        // Shows the "won't contact" notice and hides the message editor, its container and its
        // header.
        wontContactText.setVisibility(View.VISIBLE);
        invitationMessage.setVisibility(View.GONE);
        messageContainer.setVisibility(View.GONE);
        messageHeader.setVisibility(View.GONE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contactsCompletionView.getWindowToken(),0);
    }

    private void fetchClusterContacts() {
        // Success hands the parsed response to appendClusterContacts; failure still marks the
        // source finished and rebuilds, so a failing API call doesn't hold back the other sources.
        new GetContactsRequest().get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                ContactsResponse response = (ContactsResponse)apiResponse.getDeserializedResult();
                appendClusterContacts(response);
            }

            @Override
            public void onFailure(ApiResponse apiResponse) {
                hasFetchedClusterContacts = true;
                AddMembersFragment.this.checkShouldBuildContactsArray();
            }
        });
    }

    private void fetchFacebookContacts() {
        // Only a present, unexpired access token triggers the Graph request. Otherwise the source
        // is marked finished without a rebuild, so Facebook adds nothing and the list updates when
        // another source completes.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null && !accessToken.isExpired()) {
            GraphRequest request = GraphRequest.newMyFriendsRequest(
                    accessToken,
                    new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(
                                JSONArray arr,
                                GraphResponse response) {
                            // The Graph callback hands over a bare array, or null when the request
                            // failed. Wrapping it under "data" lets the mapper read it as a
                            // FacebookFriendsListResponse; a failure reads as no friends.
                            String json = "{\"data\":" + (arr != null ? arr.toString() : "[]") + "}";

                            FacebookFriendsListResponse fbResponse = null;
                            try {
                                // A parse error is printed and then handled like an empty result
                                // below: the source is flagged finished and the list is rebuilt
                                // without friends.
                                fbResponse = ClusterApplication.getInstance().getMapper().readValue(json, FacebookFriendsListResponse.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (fbResponse != null) {
                                appendFacebookContacts(fbResponse.getFriends());
                            } else {
                                hasFetchedFacebookContacts = true;
                                AddMembersFragment.this.checkShouldBuildContactsArray();
                            }
                        }
                    });

            Bundle parameters = new Bundle();

            // The requested fields are the ones addFacebookContact uses: id, name, installed flag
            // and picture URL. executeAsync delivers onCompleted later.
            parameters.putString("fields", "id,name,installed,picture");
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            hasFetchedFacebookContacts = true;
        }
    }
    
    /**
     * Reads the device address book off the main thread into deviceContacts; onPostExecute runs on
     * the main thread, flags the source finished and rebuilds, whether the read succeeded or
     * failed.
     */
    public class DeviceContactsLoaderTask extends AsyncTask<Void, Void, Void> {
    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		hasFetchedDeviceContacts = true;
    		checkShouldBuildContactsArray();
    	}

		@Override
		protected Void doInBackground(Void... params) {
			Cursor p = null;
			Cursor n = null;
			try {
				ContentResolver cr = context.getContentResolver();
	    		
	    		final String[] PROJECTION1 = new String[] {
	    		   ContactsContract.Contacts._ID,
	    		   ContactsContract.Contacts.DISPLAY_NAME,
	    		   ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
	    		};
	    		
	    		// Appending LIMIT to the sort order caps the first query at 1000 contacts, taken
	    		// in ascending id order; the selection drops contacts whose display name contains
	    		// '@'.
	    		final String SORT_ORDER1 = ContactsContract.Contacts._ID + " ASC LIMIT 1000";
	    		
	    		p = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION1, ContactsContract.Contacts.DISPLAY_NAME + " not like '%@%'", null, SORT_ORDER1);
	    		
	    		// The second query returns every email and phone data row, also sorted by contact
	    		// id. Phone.NUMBER and Phone.MIMETYPE are the generic DATA1 and MIMETYPE columns,
	    		// so for email rows the "number" column holds the address.
	    		final String[] PROJECTION2 = new String[] {
	    		   ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
	    		   ContactsContract.CommonDataKinds.Phone.NUMBER,
	    		   ContactsContract.CommonDataKinds.Phone.MIMETYPE
	    		};
	    		
	    		final String SORT_ORDER2 = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " ASC";
	    		final String SELECTION = ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?";
	    		final String[] SELECTION_ARGS = new String[] {
	    		   ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
	    		   ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
	    		};
	    		
	    		n = cr.query(ContactsContract.Data.CONTENT_URI, PROJECTION2, SELECTION, SELECTION_ARGS, SORT_ORDER2);
	    		
	    		int p_id = p.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
	    		int p_name = p.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
	    		int n_id = n.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
	    		int n_number = n.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
	    		int n_mimetype = n.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
	    		
	    		long _n_id, _p_id;
	    		// Both cursors ascend by contact id, so for each contact the inner loop reads data
	    		// rows until it passes that id, adding one device contact per matching phone or
	    		// email row, then rewinds the data cursor. Example: contacts 3 and 5, data rows 3
	    		// (phone), 3 (email), 5 (phone), 7: contact 3 yields a phone entry and an email
	    		// entry and stops at row 5; after the rewind, contact 5 skips both 3s, yields one
	    		// phone entry and stops at 7.
	    		boolean hasNumber = n.moveToNext();
	    		
	    		while (p.moveToNext()) {
	    			 _p_id = p.getLong(p_id);
	    			 if (hasNumber) {
	    				 _n_id = n.getLong(n_id);
	    				 while (_n_id <= _p_id && hasNumber) {
	    					 if (_n_id == _p_id) {
	    						 String name = p.getString(p_name);
	    						 String mime = n.getString(n_mimetype);
	    						 if (mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
	    							 String number = n.getString(n_number);
	    							 addDeviceContact(name, null, number, null, Contact.ContactType.DEVICE, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(_p_id)));
		    					 } else if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
		    						 String number = n.getString(n_number);
		    						 addDeviceContact(name, number, null, null, Contact.ContactType.DEVICE, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(_p_id)));
		    					 }
	    					 }
	    					 hasNumber = n.moveToNext();
	    					 if (hasNumber) {
		    					 _n_id = n.getLong(n_id);
		    				 }
	    				 }
	    				 // If the data rows ran out, hasNumber stays false after the rewind and
	    				 // later contacts are skipped; every data row then had an id no larger
	    				 // than this contact's, so none could match a later, larger id.
	    				 n.moveToFirst();
	    			 }
	    		}
			} catch (Exception e) {
				// Any failure, including a null cursor or a missing column, is reported as an
				// analytics event carrying the exception message. Contacts added before the
				// failure are kept, and finally closes whichever cursors were opened.
				Map<String, String> eventParams = new HashMap<String, String>();
				eventParams.put("Exception", e.getMessage());
				ClusterApplication.getInstance().trackEvent("Local Contacts Loading Error", eventParams);
			} finally {
				if (p != null) {
					p.close();
				}
				if (n != null) {
					n.close();
				}
			}
			return null;
		}
    }
    
    private Runnable contactsLoader = new Runnable() {
		@Override
		public void run() {
			// The cluster and Facebook loads run regardless of permission; only the device load
			// needs READ_CONTACTS.
			fetchClusterContacts();
			fetchFacebookContacts();
			
			// Without the permission it is requested at most once per fragment instance, and the
			// device source is never flagged finished, so its contacts stay out of the list. Each
			// later resume checks again, so a grant takes effect on the next resume.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				if (askedForPermissionThisTime == false) {
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS_PERMISSION_CODE);
					askedForPermissionThisTime = true;
				}
			} else {
				// Each load, on every resume, lists the device's contacts afresh.
				deviceContacts.clear();
				new DeviceContactsLoaderTask().execute();
			}
		}
	};
	
	private void checkShouldBuildContactsArray() {
		
		// Device, then cluster, then Facebook contacts are added, each only if its source has
		// finished. This order matters to buildContactsArray, where the first contact seen for a
		// name forms that name's entry.
		allContacts = new ArrayList<Contact>();
		
		if (hasFetchedDeviceContacts) {
			allContacts.addAll(deviceContacts);
		}
		if (hasFetchedClusterContacts) {
			allContacts.addAll(clusterContacts);
		}
		if (hasFetchedFacebookContacts) {
			allContacts.addAll(facebookContacts);
		}

		buildContactsArray();
	}

    private void appendClusterContacts(ContactsResponse response) {
    	// A reply replaces what an earlier load, on an earlier resume, listed.
    	clusterContacts.clear();

    	// A null response still flags the source finished and rebuilds with no cluster contacts.
    	// Recent members are added first with type RECENT, then friends with type FRIEND.
    	if (response != null) {
			if (response.getRecentMembers() != null) {
				for (ClusterMember clusterMember : response.getRecentMembers()) {
					String name = clusterMember.getNames().getFullName();
					String phoneNumber = clusterMember.getPhone() != null ? clusterMember.getPhone() : null;
					String emailAddress = clusterMember.getEmail() != null ? clusterMember.getEmail() : null;
					String clusterUserId = clusterMember.getUserId() != null ? clusterMember.getUserId() : null;
					// A one-character full name is replaced by the email, or by the phone when
					// there is no email; e.g. "A" with an email shows the email, and with neither
					// the name becomes null.
					if (name.length() == 1) {
						name = emailAddress != null ? emailAddress : phoneNumber;
					}

					Uri photoUri = null;
					// Only the small avatar URL is used; when it is absent the photo stays unset.
					if (clusterMember.getAvatarUrls() != null) {
						String smallAvatarUrlString = clusterMember.getAvatarUrls().getSmall();
						if (smallAvatarUrlString != null) {
							photoUri = Uri.parse(smallAvatarUrlString);
						}
					}

					addClusterContact(name, phoneNumber, emailAddress, clusterUserId, Contact.ContactType.RECENT, photoUri);
				}
			}

			if (response.getFriendMembers() != null) {
				for (ClusterMember clusterMember : response.getFriendMembers()) {
					String name = clusterMember.getNames().getFullName();
					String phoneNumber = clusterMember.getPhone() != null ? clusterMember.getPhone() : null;
					String emailAddress = clusterMember.getEmail() != null ? clusterMember.getEmail() : null;
					String clusterUserId = clusterMember.getUserId() != null ? clusterMember.getUserId() : null;
					// Same name fallback as for recent members.
					if (name.length() == 1) {
						name = emailAddress != null ? emailAddress : phoneNumber;
					}

					Uri photoUri = null;
					if (clusterMember.getAvatarUrls() != null) {
						String smallAvatarUrlString = clusterMember.getAvatarUrls().getSmall();
						if (smallAvatarUrlString != null) {
							photoUri = Uri.parse(smallAvatarUrlString);
						}
					}

					addClusterContact(name, phoneNumber, emailAddress, clusterUserId, Contact.ContactType.FRIEND, photoUri);
				}
			}
        }
        hasFetchedClusterContacts = true;
        checkShouldBuildContactsArray();
    }

    /**
     * Returns a new list of the members flagged pending, in their original order; null input gives
     * an empty list.
     */
    private ArrayList<ClusterMember> getPendingMembers(ArrayList<ClusterMember> clusterMembers) {
        ArrayList<ClusterMember> pendingMembers = new ArrayList<ClusterMember>();
        if (clusterMembers != null) {
            for (ClusterMember clusterMember : clusterMembers) {
                if (clusterMember.isPending()) {
                    pendingMembers.add(clusterMember);
                }
            }
        }
        return pendingMembers;
    }

    /**
     * Replaces the previous friends, then flags the source finished and rebuilds. Each friend is
     * expected to carry picture data, whose URL becomes its photo.
     */
    private void appendFacebookContacts(ArrayList<FacebookFriendsListResponse.FBFriend> friends) {
        facebookContacts.clear();
        for (FacebookFriendsListResponse.FBFriend friend : friends) {
            addFacebookContact(friend.getName(), friend.getId(), friend.getPicture().getPictureData().getUrl(), friend.isInstalled());
        }
        hasFetchedFacebookContacts = true;
        checkShouldBuildContactsArray();
    }

    /**
     * Merges by display name. A contact counts only if it has a phone, an email, a cluster user id
     * or the installed flag. The first one for a name creates an InvitedContact; later ones merge
     * in phones, emails and user id (and Facebook id and photo when non-null) only while that
     * entry has no user id, and are ignored once it has one. Example: device "Ana" with phone P,
     * then cluster "Ana" with user id U, gives one entry holding U that is shown as a single
     * cluster-user row, so P is not shown.
     */
    private void buildContactsArray() {

        Map<String, InvitedContact> contactsMap = new HashMap<>();

        for (Contact c : allContacts) {
            if (contactsMap.containsKey(c.getDisplayName())) {
                InvitedContact ic = contactsMap.get(c.getDisplayName());
                if (ic.getClusterUserId() == null) {
                    if (c.getPhoneNumber() != null || c.getEmailAddress() != null || c.getClusterUserId() != null || c.isInstalled()) {
                        ic.addPhone(c.getPhoneNumber());
                        ic.addEmail(c.getEmailAddress());
                        ic.setClusterUserId(c.getClusterUserId());
                        if (c.getFacebookId() != null) {
                            ic.setFacebookId(c.getFacebookId());
                        }
                        if (c.getPhotoUri() != null) {
                            ic.setPhotoUri(c.getPhotoUri());
                        }
                        contactsMap.put(c.getDisplayName(), ic);
                    }
                }
            } else {
                if (c.getPhoneNumber() != null || c.getEmailAddress() != null || c.getClusterUserId() != null || c.isInstalled()) {
                    InvitedContact ic = new InvitedContact();
                    ic.setName(c.getDisplayName());
                    ic.addPhone(c.getPhoneNumber());
                    ic.addEmail(c.getEmailAddress());
                    ic.setFacebookId(c.getFacebookId());
                    ic.setClusterUserId(c.getClusterUserId());
                    ic.setPhotoUri(c.getPhotoUri());
                    contactsMap.put(c.getDisplayName(), ic);
                }
            }
        }

        // An entry with a user id gives one row with name, photo and id. Other entries give one
        // row per non-null phone and one per non-null email, so "Ben" with two phones and an email
        // gives three rows; an entry with neither user id, phone nor email gives none. HashMap
        // iteration leaves the row order unspecified.
        displayContacts = new ArrayList<Contact>();

        for (InvitedContact ic : contactsMap.values()) {
            if (ic.getClusterUserId() != null) {
                Contact con = new Contact();
                con.setName(ic.getName());
                con.setPhotoUri(ic.getPhotoUri());
                con.setClusterUserId(ic.getClusterUserId());
                displayContacts.add(con);
            } else {
                for (String phone: ic.getPhones()) {
                    if (phone != null) {
                        Contact con = new Contact();
                        con.setName(ic.getName());
                        con.setPhotoUri(ic.getPhotoUri());
                        con.setPhoneNumber(phone);
                        displayContacts.add(con);
                    }
                }
                for (String email: ic.getEmails()) {
                    if (email != null) {
                        Contact con = new Contact();
                        con.setName(ic.getName());
                        con.setPhotoUri(ic.getPhotoUri());
                        con.setEmailAddress(email);
                        displayContacts.add(con);
                    }
                }
            }
        }


        // A new adapter is built on every rebuild and replaces the token field's previous one.
        setupFilteredAdapter();
    }

    /**
     * Zero invited hides the button, one uses the singular text, and more pass the count to
     * add_x_people, e.g. 3 fills that string with 3.
     */
    private void updateButtonText() {
        int invitedCount = invitedContacts.size();
        switch (invitedCount) {
        case 0:
        	inviteButton.setVisibility(View.GONE);
        	break;
        case 1:
            inviteButton.setText(resources.getString(R.string.add_one_person));
            inviteButton.setVisibility(View.VISIBLE);
            break;
        default:
            inviteButton.setText(resources.getString(R.string.add_x_people, invitedCount));
            inviteButton.setVisibility(View.VISIBLE);
        }
    }

    private void setupFilteredAdapter() {
        // Rows reuse their views through a ViewHolder kept in the row tag, which avoids repeated
        // findViewById calls.
        FilteredArrayAdapter<Contact> adapter = new FilteredArrayAdapter<Contact>(context, R.layout.contact_row_item, displayContacts) {

            class ViewHolder {
                public ImageView img;
                public TextView name;
                public TextView contact;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                ViewHolder holder;
                if (row == null) {
                    row = LayoutInflater.from(context).inflate(R.layout.contact_row_item, null);
                    holder = new ViewHolder();
                    holder.img = (ImageView)row.findViewById(R.id.contact_photo);
                    holder.name = (TextView)row.findViewById(R.id.contact_name);
                    holder.contact = (TextView)row.findViewById(R.id.contact_first);
                    row.setTag(holder);
                } else {
                    holder = (ViewHolder)row.getTag();
                }

                Contact object = getItem(position);
                if (object != null) {
                	// A stored photo is loaded cropped to a circle, with a placeholder shown while
                	// it loads; without a photo the empty-avatar drawable is shown.
                	if (object.getPhotoUri() != null) {
                		GlideApp
                			.with(context)
                			.load(Uri.parse(getItem(position).getPhotoUri()))
                			.placeholder(R.drawable.chat_head_default_no_border)
                			.transform(new CircleCrop())
                			.into(holder.img);
                	} else {
                		GlideApp
            			.with(context)
            			.load(R.drawable.ic_empty_avatar)
            			.transform(new CircleCrop())
            			.into(holder.img);
                	}

                    String name = object.getName();
                    // Names that look like phone numbers are shown formatted
                    if (name != null && name.length() > 1 && Character.isDigit(name.charAt(1))) {
                    	// The test checks the second character, so "+15551234567" qualifies
                    	// because a digit follows the plus, while "Ann" does not.
                    	holder.name.setText( Utils.validatePhoneNumber(name, PhoneNumberUtil.PhoneNumberFormat.NATIONAL) );
                    } else {
                    	holder.name.setText(name);
                    }
                    
                    String email = object.getEmailAddress();
                    String number = object.getPhoneNumber();

                    // The second line is set in turn from the email, the phone and the
                    // cluster-user label, so each later non-null value overwrites the one before.
                    // A phone that can't be formatted internationally is shown as stored.
                    if (email != null) {
                        holder.contact.setText(email);
                    }
                    
                    if (number != null) {
                    	String formatted = Utils.validatePhoneNumber(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    	if (formatted != null) {
                    		holder.contact.setText(formatted);
                    	} else {
                    		holder.contact.setText(number);
                    	}
                    }

                    if (getItem(position).getClusterUserId() != null) {
                        holder.contact.setText(R.string.cluster_user);
                    }
                    if (getItem(position).getFacebookId() != null) {
                        holder.contact.setText(R.string.cluster_user);
                    }
                }
                return row;
            }

            @Override
            protected boolean keepObject(Contact obj, String mask) {
                // The typed text is lowercased before Contact.matches compares it.
                mask = mask.toLowerCase();
                return obj.matches(mask);
            }
        };

        contactsCompletionView.setAdapter(adapter);
        // Added and removed tokens keep invitedContacts in step with the field and refresh the
        // button; removing a token that isn't in the list only refreshes the button.
        contactsCompletionView.setTokenListener(new TokenCompleteTextView.TokenListener() {
            @Override
            public void onTokenAdded(Object token) {
                invitedContacts.add((Contact)token);
                updateButtonText();
            }

            @Override
            public void onTokenRemoved(Object token) {
                if (invitedContacts != null && invitedContacts.contains(token)) {
                    invitedContacts.remove(token);

                    if (invitedContacts.size() == 0) {
                        // When the last token goes, the field's composing text is cleared as well.
                        contactsCompletionView.clearComposingText();
                    }
                }
                updateButtonText();
            }
        });
        // Returning false leaves editor actions to the field's default handling.
        contactsCompletionView.setOnEditorActionListener((v, actionId, event) -> false);
    }

    /**
     * Called from DeviceContactsLoaderTask.doInBackground for each matching data row.
     */
    private void addDeviceContact(String name, String phoneNumber, String email, String clusterUserId, Contact.ContactType type, Uri photoUri) {
        Contact con = new Contact(name, phoneNumber, email, clusterUserId, type);

        if (photoUri != null) {
            con.setPhotoUri(photoUri.toString());
        }
        
        deviceContacts.add(con);
    }

    /**
     * A Facebook contact carries the id as a string, the installed flag and the picture URL, but
     * no phone or email.
     */
    private void addFacebookContact(String name, long facebookId, String photoUrl, boolean installed) {
        Contact con = new Contact(name, String.valueOf(facebookId), installed, photoUrl);
        facebookContacts.add(con);
    }

    private void addClusterContact(String name, String phoneNumber, String emailAddress, String clusterUserId, Contact.ContactType type, Uri photoUri) {
        Contact con = new Contact(name, phoneNumber, emailAddress, clusterUserId, type);

        if (photoUri != null) {
            con.setPhotoUri(photoUri.toString());
        }
        
        clusterContacts.add(con);
    }

    /**
     * After hiding the keyboard, sends the picked contacts, the invitation text (read even when
     * its view is hidden), the mode, and whether the cluster has pending members.
     */
    private void notifyActivity() {
        String message = invitationMessage.getText().toString();
        boolean hasPendingMembers = pendingMembers.size() > 0;
        hideKeyboard();
        eventBus.post(new ContactsInvitedEvent(invitedContacts, message, isCreatingCluster, hasPendingMembers));
    }

    private void notifyActivitySkip() {
        // The skip event carries the mode and a true flag, and no contacts.
        eventBus.post(new ContactsInvitedEvent(isCreatingCluster, true));
    }

}
