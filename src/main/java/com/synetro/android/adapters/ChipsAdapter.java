/*
 * Backs a contact autocomplete dropdown: the full contact list stays in `items`, while the rows
 * shown come from `suggestions`, which only the filter replaces. Typing runs nameFilter, which
 * keeps contacts whose name starts with the typed text and may add a contact built from the text
 * itself when it reads as a phone number or email address. publishResults swaps the new list in,
 * and getView then draws each suggestion with a round avatar, a name and one contact line.
 */
package com.synetro.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.Contact;
import com.synetro.android.utils.GlideApp;
import com.synetro.android.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChipsAdapter extends BaseAdapter implements Filterable {
    /**
     * Rows currently shown; it starts empty, so the dropdown has no rows until a filter pass
     * publishes results.
     */
    private ArrayList<Contact> suggestions;
    private Context ctx;
    private LayoutInflater inflater;
    /**
     * Full contact list searched by the filter; it is held as passed in and not changed by this
     * adapter.
     */
    private ArrayList<Contact> items;
    private String TAG = getClass().getSimpleName();

    public ChipsAdapter(Context ctx, ArrayList<Contact> items) {
        this.ctx = ctx;
        this.items = items;
        this.suggestions = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Contact getItem(int position) {
        // Positions past the end give null instead of throwing, and getView skips drawing for a
        // null item.
        if (position < suggestions.size()) {
            return suggestions.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            if (inflater == null)
                inflater = LayoutInflater.from(ctx);
            convertView = inflater.inflate(R.layout.contact_row_item, null);
            holder = new ViewHolder();
            holder.img = convertView.findViewById(R.id.contact_photo);
            holder.name = convertView.findViewById(R.id.contact_name);
            holder.contact = convertView.findViewById(R.id.contact_first);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (getItem(position) != null) {
            if (getItem(position).getPhotoUri() != null) {
                GlideApp.with(ctx).load(Uri.parse(getItem(position).getPhotoUri()))
                        .placeholder(R.drawable.chat_head_default_no_border)
                        .transform(new CircleCrop())
                        .into(holder.img);
            } else {
                GlideApp.with(ctx).load(R.drawable.ic_empty_avatar).transform(new CircleCrop()).into(holder.img);
            }

            // A name whose second character is a digit, such as "+15550100", is treated as a
            // number and shown in national phone format; names shorter than two characters are
            // shown unchanged.
            if (getItem(position).getName() != null && getItem(position).getName().length() > 1 && Character.isDigit(getItem(position).getName().charAt(1))) {
                holder.name.setText(Utils.validatePhoneNumber(getItem(position).getName(), PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
            } else {
                holder.name.setText(getItem(position).getName());
            }

            String email = getItem(position).getEmailAddress();
            String num = getItem(position).getPhoneNumber();

            // The contact line is set in steps where later ones win: email, then phone number
            // (international format, or raw when formatting gives null), then the fixed
            // cluster-user text when the contact has a cluster user id or a Facebook id.
            if (email != null) {
                holder.contact.setText(email);
            }
            if (num != null) {
                String output = Utils.validatePhoneNumber(num, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                if (output != null)
                    holder.contact.setText(output);
                else
                    holder.contact.setText(num);
            }
            if (getItem(position).getClusterUserId() != null) {
                holder.contact.setText(R.string.cluster_user);
            }
            if (getItem(position).getFacebookId() != null) {
                holder.contact.setText(R.string.cluster_user);
            }
        }
        return convertView;
    }

    public void checkShouldTokenize(String str) {

    }

    public void removeIndex(int currentlySelectedIndex) {
    }

    @Override

    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            if (resultValue == null) {
                return "";
            }
            return ((Contact) (resultValue)).getName();
        }

        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null) {
                // Built apart from the shown list, which the UI thread reads while this runs on a
                // worker thread; publishResults swaps it in.
                ArrayList<Contact> suggestions = new ArrayList<>();
                // Asterisks, with or without a following space, are removed before matching, so "*
                // ann" filters as "ann".
                String filterString = constraint.toString().replace("* ", "").replace("*", "");
                try {
                    // Matching is a case-insensitive prefix test on the name, so "an" keeps "Anna"
                    // but not "Joan".
                    for (int i = 0; i < items.size(); i++) {
                        if (items
                                .get(i).getName().toLowerCase().startsWith(filterString.toLowerCase())) {  /* Set whatever parameter you want to filter the list*/
                            suggestions.add(items.get(i));
                        }
                    }
                    // The typed text can become one extra last suggestion: with a leading digit it
                    // is added only when it validates as a phone number, stored in national
                    // format; otherwise only when it matches the platform email pattern.
                    Contact typedContact = new Contact();
                    typedContact.setName(filterString);
                    // An empty filter string throws here; the catch below records it, and the name
                    // matches already collected are still returned.
                    if (Character.isDigit(filterString.charAt(0))) {
                        String validnumber = Utils.validatePhoneNumber(filterString);
                        if (validnumber != null) {
                            validnumber = Utils.validatePhoneNumber(validnumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                            typedContact.setPhoneNumber(validnumber);
                            suggestions.add(typedContact);
                        }
                    } else {
                        if (Patterns.EMAIL_ADDRESS.matcher(filterString).matches()) {
                            typedContact.setEmailAddress(filterString);
                            suggestions.add(typedContact);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while matching is reported as a "FilterException" event with the
                    // exception message, and the filter still returns its results.
                    Map<String, String> eventParams = new HashMap<>();
                    eventParams.put("exception", e.getMessage());
                    ClusterApplication.getInstance().trackEvent("FilterException", eventParams);
                }

                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            }
            return filterResults;
        }

        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // A null-constraint result keeps the previous `suggestions`; an empty one clears them.
            // Either only invalidates the view.
            if (filterResults != null && filterResults.values != null) {
                suggestions = (ArrayList<Contact>) filterResults.values;
            }
            if (filterResults != null && filterResults.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    class ViewHolder {
        ImageView img;
        TextView contact;
        TextView name;

    }
}
