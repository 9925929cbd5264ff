package com.synetro.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A completing text field that turns each completed entry into a token: the entry's text stays in
 * the field, drawn as the view that getViewForObject gives for its object. A suggestion picked
 * from the list becomes a token; so does the typed text when the keyboard's action is pressed, if
 * defaultObject makes an object of it. Deleting any part of a token removes the whole token. The
 * TokenListener hears of every token added and removed.
 */
public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    public interface TokenListener<T> {
        void onTokenAdded(T token);

        void onTokenRemoved(T token);
    }

    private static final String SEPARATOR = ", ";

    private TokenListener<T> tokenListener;
    private T selectedObject;
    private final List<TokenSpan> tokensBeingEdited = new ArrayList<>();

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new CommaTokenizer());
        addTextChangedListener(new TokenRemovalWatcher());
    }

    /**
     * The view drawn in place of the token's text.
     */
    protected abstract View getViewForObject(T object);

    /**
     * The object for text typed without picking a suggestion, or null when the text makes none.
     */
    protected abstract T defaultObject(String completionText);

    public void setTokenListener(TokenListener<T> tokenListener) {
        this.tokenListener = tokenListener;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected CharSequence convertSelectionToString(Object selectedItem) {
        selectedObject = (T) selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    @Override
    protected void replaceText(CharSequence text) {
        T object = selectedObject;
        selectedObject = null;
        if (object != null) {
            tokenizeCurrentEntry(object, text);
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            String typed = currentEntry().trim();
            T object = typed.isEmpty() ? null : defaultObject(typed);
            if (object != null) {
                tokenizeCurrentEntry(object, typed);
                dismissDropDown();
            }
        }
        super.onEditorAction(actionCode);
    }

    private String currentEntry() {
        Editable text = getText();
        int end = getSelectionEnd() < 0 ? text.length() : getSelectionEnd();
        return text.subSequence(findEntryStart(end), end).toString();
    }

    private int findEntryStart(int end) {
        Editable text = getText();
        int start = end;
        // An entry begins after the last token or separator before it.
        while (start > 0 && text.charAt(start - 1) != ',' && text.getSpans(start - 1, start, TokenSpan.class).length == 0) {
            start--;
        }
        while (start < end && text.charAt(start) == ' ') {
            start++;
        }
        return start;
    }

    private void tokenizeCurrentEntry(T object, CharSequence label) {
        clearComposingText();
        Editable text = getText();
        int end = getSelectionEnd() < 0 ? text.length() : getSelectionEnd();
        int start = findEntryStart(end);
        SpannableString token = new SpannableString(label + SEPARATOR);
        token.setSpan(new TokenSpan(object, getViewForObject(object)), 0, token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.replace(start, end, token);
        if (tokenListener != null) {
            tokenListener.onTokenAdded(object);
        }
    }

    /**
     * Draws the token's view in place of its text.
     */
    private class TokenSpan extends ReplacementSpan {
        final T token;
        final View view;

        TokenSpan(T token, View view) {
            this.token = token;
            this.view = view;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            view.measure(maxWidth > 0 ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST) : MeasureSpec.UNSPECIFIED,
                    MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            if (fm != null) {
                // Makes the line tall enough for the view.
                int extra = view.getMeasuredHeight() - (fm.descent - fm.ascent);
                if (extra > 0) {
                    fm.ascent -= extra / 2;
                    fm.descent += extra - extra / 2;
                    fm.top = fm.ascent;
                    fm.bottom = fm.descent;
                }
            }
            return view.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            canvas.save();
            canvas.translate(x, top + (bottom - top - view.getMeasuredHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * An edit that touches a token removes all of that token.
     */
    private class TokenRemovalWatcher implements TextWatcher {
        @Override
        @SuppressWarnings("unchecked")
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            tokensBeingEdited.clear();
            if (count == 0 || !(s instanceof Spanned)) {
                return;
            }
            Spanned spanned = (Spanned) s;
            for (TokenSpan span : spanned.getSpans(start, start + count, TokenSpan.class)) {
                if (spanned.getSpanStart(span) < start + count && spanned.getSpanEnd(span) > start) {
                    tokensBeingEdited.add(span);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            List<TokenSpan> removed = new ArrayList<>(tokensBeingEdited);
            tokensBeingEdited.clear();
            for (TokenSpan span : removed) {
                int spanStart = s.getSpanStart(span);
                int spanEnd = s.getSpanEnd(span);
                s.removeSpan(span);
                if (spanStart >= 0 && spanEnd > spanStart) {
                    s.delete(spanStart, spanEnd);
                }
                if (tokenListener != null) {
                    tokenListener.onTokenRemoved(span.token);
                }
            }
        }
    }
}
