package com.ralvovio.common.widget;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * The activity itself, so callers may cast it back to their activity class.
     */
    public Context getContext() {
        return this;
    }

    /**
     * Hides the soft keyboard of the focused view, if any.
     */
    public void hideInput() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
