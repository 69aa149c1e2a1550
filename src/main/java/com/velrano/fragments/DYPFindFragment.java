/*
 * Shows the discovery entries from the signed-in user's config in a list that never pulls to
 * refresh or load, with a name, a Glide-loaded icon and a red marker on each row. The marker shows
 * whether an entry's version has been seen. A row compares a per-entry version in the default
 * shared preferences with the entry's current ver, and opening an entry writes that ver back.
 * Tapping a row clears its marker, records the version and starts DYPWikiActivity with the entry's
 * url and name. initData relies on xlistview, which initView finds.
 */
package com.velrano.fragments;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrano.R;
import com.velrano.adapters.DYPBaseAdapter;
import com.velrano.bean.ConfigBean.PlazaTypeInfoDYP.TypesDYP;
import com.velrano.controls.waterflow.lib.XListView;
import com.velrano.controls.waterflow.lib.internal.PLA_AdapterView;
import com.velrano.local.UserInfo;
import com.velrano.pages.DYPWikiActivity;

import java.util.List;

public class DYPFindFragment extends BaseFragmentNew {

    private List<TypesDYP> lst;
    private XListView xlistview;

    @Override
    public View getCustomView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.only_xlistview, container, false);
    }

    @Override
    public void initView() {
        tb.setVisibility(View.VISIBLE);
        tb.middle.setText("发现");
        tb.right.setVisibility(View.INVISIBLE);
        xlistview = (XListView) findViewById(R.id.xlistview);
        // Both pull gestures are off; the entries come from local config and nothing here reloads
        // them.
        xlistview.setPullLoadEnable(false);
        xlistview.setPullRefreshEnable(false);
    }

    @Override
    public void initData() {
        // The adapter's getCount and gotoWebView both use lst, so they index the same entries.
        lst = UserInfo.getSingleton().getConfigbean().getDiscovery_info();
        DYPBaseAdapter<TypesDYP> adapter = new DYPBaseAdapter<TypesDYP>(lst) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.find_item, parent, false);
                TextView name = (TextView) view.findViewById(R.id.name);
                TypesDYP item = (TypesDYP) getItem(position);
                name.setText(item.getName());
                View red = view.findViewById(R.id.red);
                // The key is the entry id plus "_ver", and "-1" is used when it is absent. For
                // example, an entry with id 7 and ver "3" hides its marker only when "7_ver" holds
                // "3", so a changed ver shows the marker again.
                if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(item.getId() + "_ver", "-1").equals(item.getVer())) {
                    red.setVisibility(View.GONE);
                } else {
                    red.setVisibility(View.VISIBLE);
                }
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                Glide.with(DYPFindFragment.this).load(item.getIcon()).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(icon);
                return view;
            }

            @Override
            public int getCount() {
                return lst.size();
            }
        };
        xlistview.setAdapter(adapter);
        xlistview.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
                // The reported position is one higher than the index into lst, so a tap at
                // position 1 opens lst.get(0).
                gotoWebView(position - 1, view);
            }
        });
        hideEmptyView();
        hideLoadingView();
    }

    private void gotoWebView(int position, View view) {
        // Hides the marker on the tapped row at once; the preference write below keeps it hidden
        // when rows are rebuilt.
        view.findViewById(R.id.red).setVisibility(View.GONE);
        TypesDYP item = lst.get(position);
        // commit writes synchronously, so the stored ver is in place before the new activity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(item.getId() + "_ver", item.getVer()).commit();
        Intent intent = new Intent(getActivity(), DYPWikiActivity.class);
        intent.putExtra("url", item.getUrl());
        intent.putExtra("title", item.getName());
        // The toolbar flag is true only when the URL contains the wiki host text.
        intent.putExtra("show_tool_bar", item.getUrl().contains("wiki.angler.example"));
        startActivity(intent);
    }
}
