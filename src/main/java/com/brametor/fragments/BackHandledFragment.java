package com.brametor.fragments;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

/**
 * Base of the screens that take back and key presses before the activity does. A started
 * fragment announces itself to the host, which must implement BackHandlerInterface.
 */
public abstract class BackHandledFragment extends Fragment {

    public abstract String getTagText();

    /**
     * Returns true when the fragment consumed back, so the host does nothing more.
     */
    public abstract boolean onBackPressed();

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((BackHandlerInterface) getActivity()).setSelectedFragment(this);
    }

    public interface BackHandlerInterface {
        void setSelectedFragment(BackHandledFragment backHandledFragment);
    }
}
