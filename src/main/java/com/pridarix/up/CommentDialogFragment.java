/*
 * Shows a bottom-anchored comment dialog with a text field, two reaction toggles that can't both
 * be on, and a save action, and reports the result to a CommentDialogListener. Callers set the
 * hint, the button visibility and the listener before the view is created. onCreate fixes the base
 * height, onCreateView binds views, opens the keyboard and wires text watching and @-mention
 * lookup, and onStart sizes the window. Typed text grows the window by up to two line heights, and
 * chosen mentions are stored in mentionedUsers so onClickSave can match them against the final
 * text. A layout listener on the activity records the field's screen position so onCancel can
 * guess whether the keyboard is up.
 */
package com.pridarix.up;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.duel.Dopamine;
import com.pridarix.up.jbframework.UpDialogFragment;
import com.pridarix.up.ui.MentionTeammatesView;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class CommentDialogFragment extends UpDialogFragment {

    private static final String TAG = CommentDialogFragment.class.getSimpleName();
    /**
     * Base window height in dp, converted to pixels in onCreate.
     */
    private static final int DEFAULT_HEIGHT = 100;
    private String hint = "";
    @InjectView(R.id.fJ) EditText commentText;
    @InjectView(R.id.MM) ImageView mSmileButton;
    @InjectView(R.id.aex) ImageView mYayButton;

    private boolean showButtons;
    CommentDialogListener listener;

    private MentionTeammatesView mentionView;

    /**
     * Base window height in pixels; afterTextChanged adds line heights on top of it. For example,
     * 100dp at density 2 is 200px.
     */
    private int dialogHeight;
    /**
     * onResume clears both flags. OnSmileClick and OnYayClick keep at most one of them true.
     */
    boolean smileSelected;
    boolean yaySelected;
    /**
     * These three values feed isKeyboardShowing: the screen height, the comment field's last
     * positive on-screen Y from the layout listener, and a 200dp margin.
     */
    private int screenHeight;
    private int commentTextY;
    private int keyboardThreshold;
    @InjectView(R.id.gR) View mView;

    /**
     * Maps each picked user's id to the "First Last" text inserted for them. The first value
     * stored for an id is kept on duplicates.
     */
    private Hashtable<String, String> mentionedUsers;
    private boolean mentionEnabled = false;

    /**
     * Held so onDestroyView can detach the same listener from the same view tree.
     */
    private View activityLayoutView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Read only in onCreateView, so it must be set before the view is created to hide the reaction
     * buttons.
     */
    public void setShowButtons(boolean showButtons) {
        this.showButtons = showButtons;
    }

    /**
     * Applied in onCreateView, so it must be set before the view is created.
     */
    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public void onStart() {
        super.onStart();
        JBLog.debug(TAG, "onStart");
        Window theWindow = getDialog().getWindow();
        WindowManager.LayoutParams params = theWindow.getAttributes();
        // Dims the activity behind the dialog to 60% and drops the default frame background, so
        // only the layout shows.
        params.dimAmount = 0.6f;
        theWindow.setAttributes(params);
        theWindow.setBackgroundDrawableResource(android.R.color.transparent);

        // The window is full width at the base height from onCreate and sits at the bottom edge.
        // afterTextChanged later resizes this same window.
        theWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, dialogHeight);

        theWindow.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        dialogHeight = (int) Utils.dpToPx(DEFAULT_HEIGHT, getActivity());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts with no reaction selected, and the button images are reset to match.
        smileSelected = false;
        yaySelected = false;
        updateButtonImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This must run before the content is set, or the window rejects the feature request.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            
            View contentView = WidgetUtil.inflateWithFont(getActivity(), R.layout.aA, null);
            ButterKnife.inject(this, contentView);

            if (!showButtons) {
                hideButtons();
            }

        // A new map is made for each view, so mentions from an earlier view are dropped.
        mentionedUsers = new Hashtable<String, String>();

        commentText.setHint(hint);
        commentText.requestFocus();
        commentText.addTextChangedListener(new TextWatcher() {

            // Starts at 1, so a one-line field causes no resize until the line count changes.
            int previousLineCount = 1;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Mention lookup runs only while mentionEnabled is true.
                if(mentionEnabled) {
                    int editableIndex = commentText.getSelectionStart();
                    if(charSequence.length() > 0) {
                        // Only the text before the cursor is examined, so the word being typed is
                        // the last word before the cursor.
                        charSequence = charSequence.subSequence(0, editableIndex);
                        if(charSequence.toString().endsWith(" ")) {
                            mentionView.setVisibility(View.GONE);
                        } else {
                            // Example: "hey @ann" gives the last word "@ann", so the list opens
                            // and searches "ann". "hey @" gives a one-character word, so only the
                            // empty state is shown.
                            String[] allWords = charSequence.toString().split("\\s+");
                            if ((allWords != null) && (allWords.length > 0) && (allWords[allWords.length - 1].contains("@"))) {
                                String lastMentioned = allWords[allWords.length - 1];
                                if (mentionView.getVisibility() != View.VISIBLE) {
                                    mentionView.setVisibility(View.VISIBLE);
                                }
                                // The search term is the text after the first @. "a@" is longer
                                // than one character, so it searches "" and then also shows the
                                // empty state.
                                if (lastMentioned.length() > 1) {
                                    String remainingWord = lastMentioned.substring(lastMentioned.indexOf("@") + 1);
                                    mentionView.showSearchResults(remainingWord);
                                }

                                if (lastMentioned.endsWith("@")) {
                                    mentionView.showEmptyState();
                                }
                            } else {
                                mentionView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        mentionView.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                JBLog.debug(TAG, "LineCount: " + commentText.getLineCount());
                int lineCount = commentText.getLineCount();
                int lineHeight = commentText.getLineHeight();
                // The window is resized only when the line count changes. One or two lines keep
                // the base height, three add one line height, and four or more add two. With a
                // 200px base and 40px lines, three lines give 240px and five give 280px.
                if(lineCount != previousLineCount) {
                    int newHeight = dialogHeight;

                    if(lineCount >= 4) {
                        newHeight = dialogHeight + (2 * lineHeight);
                    } else if(lineCount == 3) {
                        newHeight = dialogHeight + lineHeight;
                    }

                    Window theWindow = getDialog().getWindow();
                    JBLog.debug(TAG, "New height:" + newHeight);
                    theWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, newHeight);
                    previousLineCount = lineCount;
                }
            }
        });

        //Setup mention view:
        mentionView = (MentionTeammatesView) contentView.findViewById(R.id.As);
        mentionView.setMentionListener(new MentionTeammatesView.MentionListener() {
            @Override
            public void onMention(String firstNameLast, String firstName, String userXid) {
                //Need to select the correct section of the text and replace it with the selected user
                int currentCursorLocation = commentText.getSelectionStart();
                // The text is split at the cursor, and only the last word before it is rewritten.
                // With "hi @Jo" and the cursor at the end, firstName "Jo" and firstNameLast "Jo
                // Smith" give "hi @Jo Smith " followed by the text after the cursor.
                String wholeText = commentText.getText().toString();
                String preSelection = wholeText.substring(0, currentCursorLocation);
                String postSelection = wholeText.substring(currentCursorLocation, wholeText.length());

                // Splitting on whitespace and rejoining with single spaces collapses runs of
                // whitespace. It also adds a space before postSelection.
                String[] allWords = preSelection.split("\\s+");

                allWords[allWords.length - 1] = allWords[allWords.length - 1].replace("@" + firstName, "@" + firstNameLast);
                StringBuilder stringBuilder = new StringBuilder();
                for(String s : allWords) {
                    stringBuilder.append(s);
                    stringBuilder.append(" ");
                }
                // The cursor is then set to the length of this whole string, which includes
                // postSelection, so it lands at the end of the text.
                stringBuilder.append(postSelection);
                commentText.setText(stringBuilder.toString());
                mentionView.setVisibility(View.GONE);

                //Now set the selection back to end of typed word
                commentText.setSelection(stringBuilder.toString().length());

                if(!mentionedUsers.containsKey(userXid)) {
                    mentionedUsers.put(userXid, firstNameLast);
                }
            }
        });

        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Forces the soft keyboard open as the dialog appears.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        // Layout changes in the activity's content view, such as the keyboard resizing it, trigger
        // the listener below.
        View activityView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        screenHeight = Utils.getAdjustedScreenHeight(getActivity());

        keyboardThreshold = (int) Utils.dpToPx(200, getActivity());
        activityLayoutView = activityView;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int location[]=new int[2];

                commentText.getLocationOnScreen(location);

                // Zero or negative readings, as before the field is laid out, are skipped so the
                // last real position is kept.
                if (location[1] > 0 ) {
                    commentTextY = location[1];
                }
            }
        };
        activityView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        // The activity's view tree outlives this view, so the listener is detached here and both
        // references are dropped.
        if (activityLayoutView != null && layoutListener != null) {
            activityLayoutView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        activityLayoutView = null;
        layoutListener = null;
        super.onDestroyView();
    }

    private void hideButtons() {
        mSmileButton.setVisibility(View.GONE);;
        mYayButton.setVisibility(View.GONE);;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @OnClick(R.id.ec)
    void onClickSave() {
        String value = commentText.getText().toString().trim();
        System.out.println("value" + value);
        List<String> mentionList = new ArrayList<String>();
        // Saving needs text or a reaction. With neither, a toast is shown and the dialog stays
        // open.
        if((value == null || value.length() <= 0) && !smileSelected && !yaySelected) {
            Toast.makeText(getActivity(), getResources().getString(R.string.tq),
                    Toast.LENGTH_LONG).show();
        } else {
            if (value == null) {
                value = "";
            }

            // Keeps only the ids whose "@First Last" text is still in the comment, so mentions
            // deleted by hand are not sent.
            Enumeration<String> mentionXids = mentionedUsers.keys();
            while(mentionXids.hasMoreElements()) {
                String mentionXid = mentionXids.nextElement();
                if(value.contains("@" + mentionedUsers.get(mentionXid))) {
                    mentionList.add(mentionXid);
                }
            }

            if (listener != null) {
                // Yay maps to HOORAY and smile to BOO. The toggles keep both from being true, so
                // UNKNOWN means no reaction was chosen.
                Dopamine dopamine = Dopamine.UNKNOWN;

                if (yaySelected) {
                    dopamine = Dopamine.HOORAY;
                }

                if (smileSelected) {
                    dopamine = Dopamine.BOO;
                }

                listener.onCommentSubmitted(value, mentionList, dopamine);
            }

            // The keyboard is hidden before the dialog is dismissed. Dismissal happens even when
            // no listener is set.
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);

            dismiss();
        }
    }

    @OnClick(R.id.MM)
    void OnSmileClick() {
        // Tapping again deselects, and selecting one reaction clears the other, so the pair acts
        // like an optional radio choice.
        smileSelected = !smileSelected;
        if (smileSelected) {
            yaySelected = false;
        }
        updateButtonImages();
    }

    @OnClick(R.id.aex)
    void OnYayClick() {
        yaySelected = !yaySelected;
        if (yaySelected) {
            smileSelected = false;
        }
        updateButtonImages();
    }

    /**
     * Shows the selected or unselected image for each button based on its flag.
     */
    private void updateButtonImages() {
        if (yaySelected) {
            mYayButton.setImageDrawable(getResources().getDrawable(R.drawable.gt));
        } else {
            mYayButton.setImageDrawable(getResources().getDrawable(R.drawable.gw));
        }

        if (smileSelected) {
            mSmileButton.setImageDrawable(getResources().getDrawable(R.drawable.fK));
        } else {
            mSmileButton.setImageDrawable(getResources().getDrawable(R.drawable.fN));
        }
    }

    public void setListener(CommentDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the dialog's outcome: either a submitted comment with its mentioned ids and
     * reaction, or a cancel.
     */
    public interface CommentDialogListener {
        public void onCommentSubmitted(String comment, List<String> mentionList, Dopamine dopamine);
        public void onCommentCancelled();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        JBLog.debug(TAG, "onCancel");
        // toggleSoftInput flips the keyboard's visibility, so it is called only when the keyboard
        // seems to be showing, which closes it.
        if(isKeyboardShowing()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        if(listener != null) {
            listener.onCommentCancelled();
        }
        super.onCancel(dialogInterface);
    }
    
    private boolean isKeyboardShowing() {
        // Treats the keyboard as up when commentTextY minus mView's height is below screenHeight
        // minus 200dp. Example: a 1920px screen and a 600px threshold at density 3, with Y 1200
        // and height 300, give 1320 > 900, so true.
        return (screenHeight - keyboardThreshold) > (commentTextY - mView.getHeight());
    }
}
