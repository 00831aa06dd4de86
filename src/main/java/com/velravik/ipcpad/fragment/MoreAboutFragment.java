/*
 * Fragment with static content: it only inflates its layout, without attaching it to the
 * container, and keeps no state.
 */
package com.velravik.ipcpad.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velravik.ipcpad.R;

/**
 * The About panel of the "More" tab: logo, version and copyright.
 */
public class MoreAboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_about, container, false);
    }
}
