/*
 * Search box widget. It inflates a text field and a clear button into itself and turns edits, the
 * Done key and the clear button into the three callbacks of OnSearchKeywordListener. Every text
 * change reports the whole current text. Done submits a non-empty keyword or clears an empty one.
 * Clearing empties the field, hides the clear button and closes the keyboard. The listener may be
 * unset, and each call checks it for null.
 */
package com.pridarix.up.teammates;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class SearchView extends LinearLayout {
    protected static final String TAG = "armstrong.teammates.SearchView";

    private OnSearchKeywordListener
            keywordListener;

    public SearchView(final Context context) {
        super(context);
        initViews();
    }

    public SearchView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.gt, this);

        EditText searchText = (EditText) findViewById(R.id.Kt);
        searchText.setSingleLine();
        // The Done action is what editorActionListener checks for.
        searchText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchText.addTextChangedListener(textWatcher);
        searchText.setOnEditorActionListener(editorActionListener);

        findViewById(R.id.Kt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.Kt)).setCursorVisible(true);
            }
        });

        findViewById(R.id.Kg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        EditText searchView = (EditText) findViewById(R.id.Kt);
        if (!enabled) {
            searchView.setHint(R.string.ki);
        }
        searchView.setEnabled(enabled);
    }


    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String keyword = ((EditText) findViewById(R.id.Kt)).getEditableText().toString();
                if (keyword.length() == 0) {
                    clearSearch();
                } else if (keywordListener != null) {
                    keywordListener.onKeywordSubmitted(keyword);
                }
            }
            // The action is not consumed, so the editor's default Done handling still runs.
            return false;
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        // The clear button is shown once text is non-empty; only clearSearch hides it again.
        @Override
        public void onTextChanged(CharSequence txt, int start, int before, int count) {
            EditText searchText = (EditText) findViewById(R.id.Kt);
            searchText.setCursorVisible(true);

            String keyword = searchText.getEditableText().toString();

            if (keywordListener != null) {
                keywordListener.onKeywordChanged(keyword);
            }

            Button clearButton = (Button) findViewById(R.id.Kg);
            if (keyword.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * setText("") fires onTextChanged first, so the listener gets onKeywordChanged("") before
     * onSearchCleared.
     */
    private void clearSearch() {
        EditText searchView = (EditText) findViewById(R.id.Kt);
        searchView.setCursorVisible(false);
        searchView.setText("");
        if (keywordListener != null) {
            keywordListener.onSearchCleared();
        }
        findViewById(R.id.Kg).setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    public void setOnSearchKeywordListener(OnSearchKeywordListener listener) {
        keywordListener = listener;
    }

    public interface OnSearchKeywordListener {
        void onKeywordChanged(String keyword);

        void onKeywordSubmitted(String keyword);

        void onSearchCleared();
    }
}
