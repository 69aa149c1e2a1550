/*
 * Shows a comment list for one item by hosting a DYPBbsFragment. The screen is configured from
 * intent extras that DYPController.startOneCommentPage writes. getCustomView reads the extras into
 * fields, initView creates or reuses the fragment and sets the title, and initData passes the id,
 * type and optional JSON array to the fragment.
 */
package com.velrano.pages;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.velrano.R;
import com.velrano.fragments.DYPBbsFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class DYPCommentsActivity extends BaseActivityNew {

    /**
     * These are extra keys written by DYPController.startOneCommentPage. The type is read
     * separately under the literal key "type".
     */
    public static String param_title = "title";
    public static String param_theId = "theId";
    public static String param_baseArray = "baseArray";
    public static String param_owner_uid = "owner_uid";

    private String title, theId, baseArray, owner_uid;
    private int type;
    private DYPBbsFragment fragment;

    @Override
    protected View getCustomView() {

        title = getIntent().getStringExtra(param_title);
        theId = getIntent().getStringExtra(param_theId);
        baseArray = getIntent().getStringExtra(param_baseArray);
        owner_uid = getIntent().getStringExtra(param_owner_uid);
        // The type defaults to -1 when the extra is absent, which matches no case in initData, so
        // the fragment then gets no data.
        type = getIntent().getIntExtra("type", -1);

        return inflater.inflate(R.layout.activity_fragment, null);
    }

    @Override
    protected void initView() {

        // Looking up an existing fragment by class name keeps the activity from adding a duplicate
        // after it is recreated.
        fragment = (DYPBbsFragment) getSupportFragmentManager().findFragmentByTag(getFragmentName());
        if (fragment == null) {
            fragment = (DYPBbsFragment) getFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, getFragmentName()).commit();
        }

        tb.left.setBackgroundResource(R.drawable.bk_back_click);
        tb.left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A null or empty title falls back to the default label. The check below repeats the
        // non-empty case with the same result.
        if (TextUtils.isEmpty(title)) {
            tb.middle.setText("评论");
        } else {
            tb.middle.setText(title);
        }

        if (!TextUtils.isEmpty(title)) {
            tb.middle.setText(title);
        }

        tb.right.setVisibility(View.INVISIBLE);
    }

    private Fragment getFragment() {
        return Fragment.instantiate(this, DYPBbsFragment.class.getName());
    }

    private String getFragmentName() {
        return DYPBbsFragment.class.getName();
    }

    @Override
    protected void initData() {
        hideEmptyView();
        hideLoadingView();

        try {
            switch (type) {
                case 1:
                    // Only type 1 parses baseArray. Null or malformed JSON throws a JSONException,
                    // which is caught below, and in that case setDataAndType is skipped.
                    fragment.setDataAndType(type, theId, new JSONArray(baseArray), owner_uid);
                    break;
                case 2:
                    // Types 2 to 4 pass a null array along with the same id and owner.
                    fragment.setDataAndType(type, theId, null, owner_uid);
                    break;
                case 3:
                    fragment.setDataAndType(type, theId, null, owner_uid);
                    break;
                case 4:
                    fragment.setDataAndType(type, theId, null, owner_uid);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
