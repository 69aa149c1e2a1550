/*
 * Support-library fragment base that holds the inflated root view and one spinner dialog created
 * on first use. It offers a typed view lookup on that root, plus calls to show and hide the
 * dialog.
 */
package com.velrano.fragments;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {
    View root;
    ProgressDialog progDialog;

    /**
     * The result is cast to whatever type the caller's variable expects, so call sites need no
     * cast. Because the cast is unchecked, a wrong type shows up as ClassCastException at the
     * caller's assignment. root must already be set.
     */
    public final <E extends View> E findViewById(int id) {
        try {
            return (E) root.findViewById(id);
        } catch (ClassCastException ex) {
            throw ex;
        }
    }

    @Deprecated
    public void showProgressDialog() {
        showProgressDialog("数据获取中");
    }

    public void showProgressDialog(String msg) {
        // The dialog is built once and reused, so later calls only replace the message and show it
        // again.
        if (progDialog == null) {
            progDialog = new ProgressDialog(getActivity());
        }
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(true);
        progDialog.setMessage(msg);
        progDialog.show();
    }

    @Deprecated
    public void dissmissProgressDialog() {
        // Does nothing if no dialog was ever created or it is already hidden.
        if (progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
        }
    }
}
