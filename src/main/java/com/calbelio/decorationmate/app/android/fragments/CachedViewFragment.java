/*
 * Provides a fragment base class that inflates its layout once and hands the same View back each
 * time the fragment asks for its view.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import roboguice.fragment.RoboFragment;

/**
 * View对象被缓存到本地
 */
public abstract class CachedViewFragment extends RoboFragment {

    private View cachedView;

    public View createFragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int resId) {

        if (cachedView == null) {
            cachedView = inflater.inflate(resId, container, false);
        }

        // A view still attached to a previous parent cannot be added to a new container, so it is
        // detached first.
        ViewGroup parent = (ViewGroup) cachedView.getParent();
        if (parent != null) {
            parent.removeView(cachedView);
        }
        return cachedView;
    }


}
