/*
 * A plain framework Fragment whose only behaviour is inflating fragment_dypactivity_show without
 * attaching it to the container.
 */
package com.velrano.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrano.R;

public class DYPActivityShowFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dypactivity_show, container, false);
    }
}
