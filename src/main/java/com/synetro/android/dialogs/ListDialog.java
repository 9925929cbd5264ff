/*
 * Lets the user pick one option from a list whose labels are the keys of a map and whose values
 * are enum actions. Each factory stores the map and at most one extra: a caller id, an icon array
 * or the currently selected label. onCreateDialog turns the keys into an array and feeds it to
 * OptionsAdapter. A click posts an ActionSelectedEvent with the mapped enum and the caller id,
 * then dismisses the dialog.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.events.ActionSelectedEvent;

import java.io.Serializable;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * This is a dialog which is used to allow the user to make a selection from some options (e.g. settings).
 * The selected option is posted as a {@link com.synetro.android.events.ActionSelectedEvent}.
 */
public class ListDialog extends DialogFragment {

    /**
     * Argument keys; every factory sets OPTIONS_MAP, and each sets at most one of the others.
     */
    private static final String LIST_ICONS = "list_icons";
    private static final String CURRENT_OPTION = "current_option";
    private static final String CALLER_ID = "caller_id";
    private static final String OPTIONS_MAP = "options_map";

    /**
     * Sent with every selection; it stays empty when no caller id was given.
     */
    private String callerId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The map must be Serializable at runtime, such as a HashMap, or the cast throws
     * ClassCastException.
     */
    public static ListDialog newInstance(Map<String, Enum<?>> optionsMap) {
        ListDialog listDialog = new ListDialog();
        Bundle args = new Bundle();
        listDialog.setArguments(args);
        args.putSerializable(ListDialog.OPTIONS_MAP, (Serializable) optionsMap);

        return listDialog;
    }

    public static ListDialog newInstance(Map<String, Enum<?>> optionsMap, String callerId, int requestedNotificationId) {
        ListDialog listDialog = new ListDialog();
        Bundle args = new Bundle();
        listDialog.setArguments(args);
        args.putSerializable(ListDialog.OPTIONS_MAP, (Serializable) optionsMap);
        args.putString(ListDialog.CALLER_ID, callerId);

        return listDialog;
    }

    public static ListDialog newInstance(Map<String, Enum<?>> optionsMap, int[] listIcons) {
        ListDialog listDialog = new ListDialog();
        Bundle args = new Bundle();
        listDialog.setArguments(args);
        args.putSerializable(ListDialog.OPTIONS_MAP, (Serializable) optionsMap);
        args.putIntArray(ListDialog.LIST_ICONS, listIcons);

        return listDialog;
    }

    public static ListDialog newInstance(Map<String, Enum<?>> optionsMap, @Nullable String currentOption) {
        ListDialog listDialog = new ListDialog();
        Bundle args = new Bundle();
        listDialog.setArguments(args);
        args.putSerializable(ListDialog.OPTIONS_MAP, (Serializable) optionsMap);
        args.putString(ListDialog.CURRENT_OPTION, currentOption);

        return listDialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));

        Bundle argumentsBundle = getArguments();
        // Guarded by containsKey so that callerId keeps its empty default when this key was never
        // stored.
        if (argumentsBundle.containsKey(CALLER_ID)) {
            callerId = argumentsBundle.getString(CALLER_ID);
        }

        Map<String, Enum<?>> optionsMap = (Map<String, Enum<?>>) argumentsBundle.getSerializable(OPTIONS_MAP);
        final int[] listIcons = argumentsBundle.getIntArray(LIST_ICONS);
        final String currentOption = argumentsBundle.getString(CURRENT_OPTION);

        // Set data to populate dialog list
        final String[] optionsList = new String[optionsMap.size()];
        int i = 0;
        // Labels follow the map's key iteration order, and the click handler indexes this same
        // array, so a row position always maps back to its key.
        for (String key : optionsMap.keySet()) {
            optionsList[i] = key;
            i++;
        }

        // Set the dialog adapter
        ListAdapter optionsAdapter;
        // Icons take precedence; that constructor leaves currentOption null, so no row is shown
        // bold in that case.
        if (listIcons != null && listIcons.length > 0) {
            optionsAdapter = new OptionsAdapter(optionsList, listIcons);
        } else {
            optionsAdapter = new OptionsAdapter(optionsList, currentOption);
        }

        alertDialogBuilder.setAdapter(optionsAdapter,
                (dialogInterface, which) -> {
                    // which is the clicked row position; for example, 2 selects the third key in
                    // optionsList.
                    String optionKey = optionsList[which];
                    performAction(optionsMap.get(optionKey));
                });

        // Show the dialog
        return alertDialogBuilder.create();
    }

    /**
     * Posts the chosen enum together with the caller id, then closes the dialog.
     */
    private void performAction(Enum<?> action) {

        EventBus.getDefault().post(new ActionSelectedEvent(action, callerId));
        dismiss();
    }

    // Holder class used to efficiently scroll the list of options of the list
    static class OptionsRowHolder {
        /**
         * Cached view lookup, stored as the row's tag.
         */
        TextView optionName;
    }

    /**
     * Renders each label in one row, bolding the current option and, when icons are given, placing
     * one icon per position.
     */
    public class OptionsAdapter extends BaseAdapter {

        private String[] values;
        private String currentOption;
        private int[] listIcons;
        /**
         * Light font loaded from the app's assets for rows that are not the current option.
         */
        private Typeface font;

        public OptionsAdapter(String[] values, String currentOption) {
            this.values = values;
            this.currentOption = currentOption;
            this.font = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        }

        public OptionsAdapter(String[] values, int[] listIcons) {
            this.values = values;
            this.listIcons = listIcons;
            this.font = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        }

        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public String getItem(int position) {
            return values[position];
        }

        /**
         * Every row reports id 0; rows are identified by position only.
         */
        @Override
        public long getItemId(int id) {
            return 0;
        }

        @Override
        public View getView(int position, View row, ViewGroup group) {

            OptionsRowHolder holder;
            // Recycled rows reuse the holder from their tag instead of inflating the layout and
            // looking up the view again.
            if (row == null) {
                row = LayoutInflater.from(getActivity()).inflate(R.layout.option_row_item, group, false);
                holder = new OptionsRowHolder();
                holder.optionName = (TextView) row.findViewById(R.id.option_name);
                row.setTag(holder);
            } else {
                holder = (OptionsRowHolder) row.getTag();
            }

            String option = getItem(position);
            holder.optionName.setText(option);

            // Set current option with bold font
            if (currentOption != null && currentOption.equals(option)) {
                // A null typeface with BOLD uses the platform default family. Every other row gets
                // the asset font, which also resets a recycled row that was bold before.
                holder.optionName.setTypeface(null, Typeface.BOLD);
            } else {
                holder.optionName.setTypeface(font, Typeface.NORMAL);
            }

            // listIcons needs an entry for every position; each entry is a drawable resource
            // placed to the left of the text, with nothing on the other sides.
            if (listIcons != null) {
                holder.optionName.setCompoundDrawablesWithIntrinsicBounds(listIcons[position], 0, 0, 0);
            }

            return row;
        }
    }
}
