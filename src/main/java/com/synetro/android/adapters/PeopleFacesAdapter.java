/*
 * setPeople() swaps the list and redraws. getView() inflates or reuses a small avatar row, fills
 * it from the member at that position and sets a listener that posts to the default EventBus.
 * Subscribers decide what a tap does.
 */
package com.synetro.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.synetro.android.R;
import com.synetro.android.models.MinimalClusterMember;
import com.synetro.android.utils.GlideApp;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of people's faces: the avatar, or the initials on the empty avatar. A tap on a face
 * posts a PersonFaceTappedEvent with that person.
 */
public class PeopleFacesAdapter extends BaseAdapter {

    public static class PersonFaceTappedEvent {
        /**
         * The member as it was when the row was bound.
         */
        private final MinimalClusterMember member;

        public PersonFaceTappedEvent(MinimalClusterMember member) {
            this.member = member;
        }

        public MinimalClusterMember getMember() {
            return member;
        }
    }

    private final Context context;
    private List<MinimalClusterMember> people = new ArrayList<>(0);

    public PeopleFacesAdapter(Context context) {
        this.context = context;
    }

    public void setPeople(List<MinimalClusterMember> people) {
        // The list is kept as given, not copied; null becomes an empty list so getCount() never
        // meets null.
        this.people = people != null ? people : new ArrayList<>(0);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return people.size();
    }

    @Override
    public MinimalClusterMember getItem(int position) {
        return people.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across setPeople().
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old contents; each view below is set again in both branches.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.avatar_row_item_small, parent, false);
        }
        ImageView avatarImage = (ImageView) convertView.findViewById(R.id.avatar_image);
        TextView avatarInitials = (TextView) convertView.findViewById(R.id.avatar_initials);
        // The action view is hidden on every bind, since the strip shows no action.
        convertView.findViewById(R.id.avatar_action).setVisibility(View.GONE);

        final MinimalClusterMember member = getItem(position);
        // With no avatar URLs, or a null or empty small URL, the row falls back to the empty
        // avatar with initials.
        String avatarUrl = member.getAvatarUrls() != null ? member.getAvatarUrls().getSmall() : null;
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            GlideApp.with(context).load(avatarUrl).transform(new CircleCrop()).into(avatarImage);
            // INVISIBLE keeps the initials' space in the layout.
            avatarInitials.setVisibility(View.INVISIBLE);
        } else {
            GlideApp.with(context).load(R.drawable.ic_empty_avatar).transform(new CircleCrop()).into(avatarImage);
            avatarInitials.setText(member.getNames() != null ? member.getNames().getInitials() : "");
            avatarInitials.setVisibility(View.VISIBLE);
        }
        // The listener is replaced on every bind, so a recycled row reports the person it now
        // shows.
        convertView.setOnClickListener(v -> EventBus.getDefault().post(new PersonFaceTappedEvent(member)));
        return convertView;
    }
}
