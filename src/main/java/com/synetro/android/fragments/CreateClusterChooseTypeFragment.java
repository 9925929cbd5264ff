/*
 * Lets the user pick a type for a new cluster from the keys of Utils.clusterTypesMap, and posts
 * AttachCreateClusterTypeSelectedEvent with the chosen key. newInstance stores a flag that picks
 * the intro text and whether the many-spaces note is shown. onCreate sets the title resource and
 * dark background before the base class uses them. onActivityCreated then reads the arguments,
 * finds the views and fills the list, in that order, because the text and list setup need the
 * views.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.events.AttachCreateClusterTypeSelectedEvent;
import com.synetro.android.utils.Utils;

import java.util.Map;

public class CreateClusterChooseTypeFragment extends TabletFragment implements AdapterView.OnItemClickListener {

	private static final String SHOULD_SHOW_MANY_SPACES_TEXT = "should_show_many_spaces_text";

	private TextView chooseTypeSpace;
	private View manySpacesText;
	private ListView clusterTypesList;

	private String[] clusterTypes;

	public static CreateClusterChooseTypeFragment newInstance(boolean shouldShowManySpacesText) {
		CreateClusterChooseTypeFragment fragment = new CreateClusterChooseTypeFragment();
		Bundle args = new Bundle();
		// The Bundle is attached before the flag is written; because the fragment holds the same
		// object, the flag is still seen.
		fragment.setArguments(args);

		args.putBoolean(SHOULD_SHOW_MANY_SPACES_TEXT, shouldShowManySpacesText);

		return fragment;
	}

	@Override
	protected View getSubView(){
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.fragment_create_cluster_choose_type, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set title resource and dark background
		actionbarTitleResource = R.string.create_space;
		shouldDarkenBackground = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		// A missing arguments Bundle counts as false, which shows the plain prompt and hides the
		// note.
		boolean shouldShowManySpacesText = args != null ? args.getBoolean(SHOULD_SHOW_MANY_SPACES_TEXT) : false;

		initializeViews();
		setupInstructionText(shouldShowManySpacesText);
		setupList();
	}

	private void setupInstructionText(boolean shouldShowManySpacesText){
		// True shows the many-spaces note and the first-space prompt; false hides the note and
		// uses the general prompt.
		if(shouldShowManySpacesText){
			manySpacesText.setVisibility(View.VISIBLE);
			chooseTypeSpace.setText(R.string.who_create_first_space);
		} else {
			manySpacesText.setVisibility(View.GONE);
			chooseTypeSpace.setText(R.string.who_create_space);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected void setupActionbar(){
		super.setupActionbar();

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		// The title is set only when the host has a support action bar.
		if(activity != null && activity.getSupportActionBar() != null){
			activity.getSupportActionBar().setTitle(actionbarTitleResource);
		}
	}

	private void initializeViews(){
		View fragmentView = getView();

		// disable onClick events to prevent parent class from being notified that background was pressed
		fragmentView.setOnClickListener(null);

		clusterTypesList = (ListView) fragmentView.findViewById(R.id.type_list);
		manySpacesText = fragmentView.findViewById(R.id.many_spaces_text);
		chooseTypeSpace = (TextView) fragmentView.findViewById(R.id.choose_type_space);
	}

	private void setupList(){
		// get keys for cluster types
		Map<String, ?> clusterTypesMap = Utils.clusterTypesMap;
		// Keys are shown in the map's iteration order, and each list position indexes this same
		// array in onItemClick.
		clusterTypes = clusterTypesMap.keySet().toArray(new String[clusterTypesMap.size()]);

		final TypesAdapter typesAdapter = new TypesAdapter(getActivity(), clusterTypes);
		clusterTypesList.setAdapter(typesAdapter);
		clusterTypesList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The flag is set before the event is posted.
		isAttachingAnother = true;
		eventBus.post(new AttachCreateClusterTypeSelectedEvent(clusterTypes[position]));
	}

	public class TypesAdapter extends BaseAdapter {

		private String[] clusterTypes;

		Context context;

		public TypesAdapter(Context context, String[] clusterTypes) {
			this.context = context;
			this.clusterTypes = clusterTypes;
		}

		@Override
		public int getCount() {
			return clusterTypes.length;
		}

		@Override
		public String getItem(int position) {
			return clusterTypes[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so clicks depend on position alone.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder holder;

			// Rows are recycled: a new view stores its holder in its tag, and a reused view takes
			// the holder back from it.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.about_row_item, parent, false);
				holder = new RowHolder();
				holder.aboutName = (TextView) convertView.findViewById(R.id.about_name);
				convertView.setTag(holder);
			} else {
				holder = (RowHolder) convertView.getTag();
			}

			holder.aboutName.setText(getItem(position));

			return convertView;
		}

	}

	/**
	 * Holds the row's text view so recycled rows skip a repeated findViewById.
	 */
	static class RowHolder {
		TextView aboutName;
	}
}
