/*
 * Shows a map and lets the user post the map's current center as a location. The Play services
 * location client is built in onCreate, connected in onStart and disconnected in onStop. A child
 * SupportMapFragment is placed in onActivityCreated, and onStart fetches its GoogleMap
 * asynchronously. Once location permission is granted and the client is connected,
 * maybePlotLocation (called from onResume and onConnected) reads the last known location and moves
 * the camera there. Posting from the layout button, the tablet actionbar icon or the menu item
 * sends a LocationPostedEvent on the event bus, but only after the map callback has set googleMap.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.events.LocationPostedEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.utils.RandomGenerator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public class PostLocationFragment extends TabletFragment implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String CLUSTER_NAME = "cluster_name";

	/**
	 * Request code passed to startResolutionForResult when a failed connection offers a
	 * resolution.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * Set after the permission dialog is requested, so repeated onResume and onConnected calls on
	 * this instance don't request it again; it is not saved in instance state.
	 */
	private boolean askedForPermissionThisTime;
	private GoogleMap googleMap;
	private View postLocationButton;
	private LatLng markerLatLng;
	private GoogleApiClient mGoogleApiClient;
	private Location currentLocation;
	/**
	 * Request code for the runtime location permission request in maybePlotLocation.
	 */
	private static final int REQUEST_LOCATION_PERMISSION_CODE = 9115;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionbarTitleResource = R.string.post_location;
		hasDarkened = true;

		// The client is only built here; onStart and onStop connect and disconnect it, and its
		// callbacks arrive at onConnected and onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(getContext())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Retries plotting on every resume, including after the permission dialog closes; it
		// returns early until permission is granted and the client is connected.
		maybePlotLocation();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initializeViews();
		setupListeners();
		FragmentManager fragmentManager = getChildFragmentManager();
		final SupportMapFragment map = new SupportMapFragment();
		// Puts the map fragment into the R.id.map container; onStart looks it up by that same id
		// to obtain the map.
		fragmentManager.beginTransaction().replace(R.id.map, map).commit();

	}
	@Override
	public void onStart(){
		// The connection completes asynchronously, and onConnected fires once it succeeds.
		mGoogleApiClient.connect();
		final SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		supportMapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				supportMapFragment.isVisible();
				// googleMap stays null until this callback fires, so plotCurrentLocation and
				// postLocation both check for null first. A location found before the map was
				// ready is plotted now.
				PostLocationFragment.this.googleMap = googleMap;
				if (currentLocation != null) plotCurrentLocation();
			}
		});
		super.onStart();
	}
	@Override
	public void onStop(){
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	public static PostLocationFragment newInstance(
			String clusterName) {

		PostLocationFragment fragment = new PostLocationFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		args.putString(CLUSTER_NAME, clusterName);

		return fragment;
	}

	@Override
	protected View getSubView() {
		// Posts the event each time the view is inflated; the payload true is passed as is.
		eventBus.post(new TogglePostButtonEvent(true));

		return LayoutInflater.from(context).inflate(
				R.layout.fragment_post_location, null);
	}

	/**
	 * If googleMap is null, returns before doing anything, so the camera listener is installed
	 * only once the map exists. Otherwise it animates to currentLocation at zoom 12, or shows a
	 * toast when no last location was found.
	 */
	private void plotCurrentLocation() {

		// Return early if googleMaps are null
		if (googleMap == null) {
			return;
		}

		// If currentLocation is available
		if (currentLocation != null) {

			// Show the current location in Google Map
			LatLng latLng = new LatLng(currentLocation.getLatitude(),
					currentLocation.getLongitude());

			// Zoom in the Google Map
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));

		}
		else{
			Toast.makeText(context, "Unable to access location. Please check that GPS is enabled.", Toast.LENGTH_SHORT).show();
		}

		// Track the map center as the camera moves
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						markerLatLng = new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude);
					}
				});
	}

	@Override
	protected void setupTabletUI() {
		super.setupTabletUI();

		View actionbarIcon = dialogActionbarContainer
				.findViewById(R.id.dialog_actionbar_icon);
		actionbarIcon.setVisibility(View.VISIBLE);
		// On tablets, the dialog actionbar icon is the posting control.
		actionbarIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postLocation();
			}
		});

	}

	@Override
	protected void setupActionbar() {
		super.setupActionbar();

		((AppCompatActivity) getActivity()).getSupportActionBar().show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the menu without inflating any items of its own before passing it to the
		// superclass.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_post_note) {
			postLocation();
		}

		return super.onOptionsItemSelected(item);
	}

	private void initializeViews() {

		View globalView = getView();
		globalView.setOnClickListener(null);

		postLocationButton = globalView.findViewById(R.id.post_location_button);

	}

	private void setupListeners() {
		postLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				postLocation();
			}
		});
	}

	/**
	 * Returns the straight-line distance in meters between the southwest and northeast corners of
	 * the visible region, which is the diagonal span. Location.distanceBetween writes that
	 * distance into results[0]. It needs a non-null googleMap, which postLocation checks before
	 * calling it.
	 */
	private float calculateMapVisibleRegion() {

		// Get VisibleRegion which provides LatLngBounds
		VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();

		// Distance across the visible region, from southwest to northeast corner
		double minLatitude = visibleRegion.latLngBounds.southwest.latitude;
		double maxLatitude = visibleRegion.latLngBounds.northeast.latitude;
		double minLongitude = visibleRegion.latLngBounds.southwest.longitude;
		double maxLongitude = visibleRegion.latLngBounds.northeast.longitude;
		float[] distanceWidth = new float[2];
		Location.distanceBetween(minLatitude, minLongitude, maxLatitude, maxLongitude, distanceWidth);
		return distanceWidth[0];
	}

	private void postLocation() {

		if (googleMap == null) {

			Toast.makeText(context, "Unable to access mapping information.", Toast.LENGTH_SHORT)
					.show();

		} else {

			// Each post gets a fresh random key, so two posts of the same spot carry different
			// keys.
			String clientKey = RandomGenerator.generateRandomKey();
			// Reads the camera target directly rather than markerLatLng, so it also works before
			// the camera has moved.
			LatLng latLng = googleMap.getCameraPosition().target;
			float zoomLevel = googleMap.getCameraPosition().zoom;
			float visibleRegion = calculateMapVisibleRegion();
			eventBus.post(new LocationPostedEvent(clientKey, latLng, visibleRegion, zoomLevel));

		}

	}

	@Override
	public void onConnected(Bundle bundle) {
		maybePlotLocation();
	}

	private void maybePlotLocation() {
		// Without permission it asks once per fragment instance and stops. A grant is picked up on
		// the next onResume.
		if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			if (!askedForPermissionThisTime) {
				ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.ACCESS_FINE_LOCATION"}, REQUEST_LOCATION_PERMISSION_CODE);
				askedForPermissionThisTime = true;
			}
			return;
		}
		// The last location can be asked for only once the client has connected; onConnected
		// plots it then.
		if (!mGoogleApiClient.isConnected()) {
			return;
		}
		// getLastLocation can return null when no fix is known; plotCurrentLocation then shows the
		// GPS toast.
		currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		plotCurrentLocation();
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Only failures that offer a resolution start an activity, and this requires context to be
		// an Activity. Other failures pass silently.
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult((Activity)context, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}
}
