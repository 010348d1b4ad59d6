package com.ralvovio.common.widget;

import androidx.fragment.app.Fragment;

/**
 * A page its activity shows and hides. display() calls onDisplay() at once when the fragment is
 * resumed, or else on its next onResume.
 */
public class BaseFragment extends Fragment {

    private boolean displayPending;

    public void display() {
        if (isResumed()) {
            onDisplay();
        } else {
            displayPending = true;
        }
    }

    public void hide() {
        displayPending = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (displayPending) {
            displayPending = false;
            onDisplay();
        }
    }

    protected void onDisplay() {
    }
}
