/*
 * Specializes the token field for Contact objects. A picked suggestion becomes a token labelled
 * with its display name, and each token is drawn as a rounded light-gray TextView chip built in
 * code. Text typed without a pick becomes a contact only when it is an e-mail address or a number
 * that Utils.validatePhoneNumber accepts.
 */
package com.synetro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.models.Contact;
import com.synetro.android.utils.Utils;

/**
 * The people field of the invite screen: each chosen contact shows as a rounded chip with its
 * name. A typed e-mail address or valid phone number becomes a contact of its own.
 */
public class ContactsCompletionView extends TokenCompleteTextView<Contact> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // The super call must still run, because the parent records the picked object there for
        // replaceText; the text it returns is dropped in favour of the display name.
        super.convertSelectionToString(selectedItem);
        return ((Contact) selectedItem).getDisplayName();
    }

    @Override
    protected View getViewForObject(Contact contact) {
        TextView chip = new TextView(getContext());
        chip.setText(contact.getDisplayName());
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        chip.setTextColor(Color.BLACK);
        chip.setSingleLine();
        // One 6dp unit in pixels sets all the chip's sizes: about 12dp side padding, 3dp top and
        // bottom (integer halving), and an 18dp corner radius.
        int padding = (int) Utils.getNumberPxInDp(getContext(), 6);
        chip.setPadding(padding * 2, padding / 2, padding * 2, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(getResources().getColor(R.color.light_gray_bg));
        background.setCornerRadius(padding * 3);
        chip.setBackground(background);
        return chip;
    }

    @Override
    protected Contact defaultObject(String completionText) {
        Contact contact = new Contact();
        contact.setName(completionText);
        if (Patterns.EMAIL_ADDRESS.matcher(completionText).matches()) {
            contact.setEmailAddress(completionText);
            return contact;
        }
        // The name keeps the typed text while the phone field gets validatePhoneNumber's result. A
        // null result means the text is neither form, so no token is made.
        String phoneNumber = Utils.validatePhoneNumber(completionText);
        if (phoneNumber != null) {
            contact.setPhoneNumber(phoneNumber);
            return contact;
        }
        return null;
    }
}
