/*
 * Declares an empty Fragment that has only a public no-argument constructor.
 */
package com.velrano.fragments;

import android.support.v4.app.Fragment;

public class DYPChatListFragment extends Fragment {
    public DYPChatListFragment() {
    }
}
