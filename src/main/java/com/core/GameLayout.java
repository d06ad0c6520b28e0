/*
 * Stacks the engine's SurfaceView under a hidden single-line EditText pinned to the bottom, and
 * passes the engine's calls through static natives. Text input runs in a loop: openSoftKeyboard
 * fills the field and asks for the IME, every edit sends the whole field to nativeInsertText, and
 * the Done key or closeSoftKeyboard hides the field and gives focus back to the render view. The
 * settingText flag is the state shared between openSoftKeyboard and the TextWatcher, so text
 * placed by code is not echoed back. The render view calls nativeInit the first time it is
 * attached, and onDestroy hides the keyboard before telling the engine.
 */
package com.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.game.MainActivity;

/**
 * The game's content view once SDK init succeeds. It holds the engine's render view and the edit
 * field of the soft keyboard, and hands the engine (libClient.so) its messages, typed text,
 * frame-rate cap and lifecycle through the natives below.
 */
public class GameLayout extends FrameLayout {

    /** Sent once the render view is set up; Channel answers it with the channel settings. */
    private static final String ACTION_RENDER_VIEW_INIT_SUCCESS = "com.game.jule.RenderView.init.success";

    /**
     * Tells the host when the render view gains focus, which also happens when closeSoftKeyboard
     * hands focus back to it.
     */
    public interface OnRenderViewFocusListener {
        void onHasFocus(View view);
    }

    private final MainActivity activity;
    private final String language;
    private final RenderView renderView;
    private final EditText editText;
    /**
     * Null until set; the render view checks for null before calling it.
     */
    private OnRenderViewFocusListener focusListener;
    // The text set by openSoftKeyboard is not the user's typing, so it does not go to the engine.
    private boolean settingText = false;

    public GameLayout(MainActivity activity, String language) {
        super(activity);
        this.activity = activity;
        // A null language becomes "", so nativeInit always gets a non-null string.
        this.language = language == null ? "" : language;

        renderView = new RenderView(activity);
        // Added first so the edit field, added later, is drawn above it, since a FrameLayout draws
        // its children in order.
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        editText = new EditText(activity);
        editText.setSingleLine(true);
        // NO_EXTRACT_UI stops a landscape IME from covering the game with its own fullscreen
        // editor.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setVisibility(View.GONE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The engine gets the whole field after every change.
                if (!settingText) {
                    // Deletions count as changes too, so typing "ab" and then deleting once sends
                    // "a", "ab" and then "a".
                    nativeInsertText(s.toString());
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action, not only Done, closes the keyboard, and returning true
                // consumes it.
                closeSoftKeyboard();
                return true;
            }
        });
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    public void setOnRenderViewFocusListener(OnRenderViewFocusListener listener) {
        this.focusListener = listener;
    }

    /**
     * Shows the edit field with the engine's text and the IME. length is the maximum length
     * (0 or less: none), caret the cursor position, type an InputType value (0: plain text).
     */
    public void openSoftKeyboard(String text, int length, int caret, int type) {
        if (text == null) {
            text = "";
        }
        // setText fires afterTextChanged, so the flag must be set before it and cleared after it,
        // or the engine would get its own text back.
        settingText = true;
        // An empty filter array removes a limit left by an earlier call.
        editText.setFilters(length > 0 ? new InputFilter[]{new InputFilter.LengthFilter(length)}
                : new InputFilter[0]);
        editText.setInputType(type != 0 ? type : InputType.TYPE_CLASS_TEXT);
        editText.setText(text);
        // The end comes from the field rather than from text, in case the length filter shortened
        // it.
        int end = editText.getText().length();
        // With "hello" in the field, caret 2 puts the cursor after "he", and caret -1 or 9 puts it
        // at the end, 5.
        editText.setSelection(caret < 0 || caret > end ? end : caret);
        settingText = false;

        editText.setVisibility(View.VISIBLE);
        editText.requestFocus();
        inputMethodManager().showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void closeSoftKeyboard() {
        // The hide request is made even when the field is already hidden, but focus moves only
        // when the field was visible, so repeated calls do not pull focus.
        inputMethodManager().hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (editText.getVisibility() != View.GONE) {
            editText.setVisibility(View.GONE);
            // Refocusing the render view runs its onFocusChanged and so the focus listener.
            renderView.requestFocus();
        }
    }

    /** The engine keeps the cap and draws no more frames a second than this. */
    public void setFPS(int fps) {
        nativeSetFPS(fps);
    }

    public void gameMessage(String key, String value) {
        // A null key or value becomes "" before it goes to the engine.
        nativeGameMessage(key == null ? "" : key, value == null ? "" : value);
    }

    public void onResume() {
        nativeLifecycle("resume");
    }

    public void onStop() {
        nativeLifecycle("stop");
    }

    public void onDestroy() {
        closeSoftKeyboard();
        // The keyboard is hidden before the engine hears "destroy".
        nativeLifecycle("destroy");
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** The view the engine draws into. */
    private class RenderView extends SurfaceView {
        /**
         * Per instance: a second attach of the same view does not start the engine again or repeat
         * the broadcast.
         */
        private boolean initialized = false;

        RenderView(Context context) {
            super(context);
            setFocusable(true);
            // Focusable in touch mode so that requestFocus succeeds and the view can take focus
            // back from the edit field.
            setFocusableInTouchMode(true);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            requestFocus();
            // The engine starts once, with the language the SDK init reported.
            if (!initialized) {
                initialized = true;
                nativeInit(language);
                Intent intent = new Intent(ACTION_RENDER_VIEW_INIT_SUCCESS);
                // setPackage limits the broadcast to receivers in this app.
                intent.setPackage(activity.getPackageName());
                activity.sendBroadcast(intent);
            }
        }

        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
            // Only a gain of focus is reported; a loss is not.
            if (gainFocus && focusListener != null) {
                focusListener.onHasFocus(this);
            }
        }
    }

    /**
     * JNI methods; the library holding them must be loaded before the first of these calls.
     */
    private static native void nativeInit(String language);

    private static native void nativeGameMessage(String key, String value);

    private static native void nativeInsertText(String text);

    private static native void nativeSetFPS(int fps);

    private static native void nativeLifecycle(String state);
}
