/*
 * Hosts DYPWeatherFragment for a fishing spot and passes it the spot id from the intent.
 * getCustomView gathers the id, the last known location and a region code, then derives a weather
 * code from it. initView attaches the fragment once and hides the toolbar. Coordinates delivered
 * as activity results update this activity's own fields and are then forwarded to the fragment.
 */
package com.velrano.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.velrano.R;
import com.velrano.fragments.DYPWeatherFragment;
import com.velrano.local.UserInfo;
import com.velrano.util.CommonFun;
import com.velrano.util.LocationUtil;

public class DYPWeatherNewActivity extends BaseActivityNew {
    public static final String TAG_FISHERY_INFO = "TAG_FISHERY_INFO";
    public static String FISHERY_ID = "fisheryid";
    public static String REGION_CODE = "regionCode";


    int regionCode = 0;
    String weatherCode;

    private DYPWeatherFragment fragment;
    private String fisheryid = null;

    /**
     * Stays 0 when LocationUtil has no location yet, or when a result omits the value.
     */
    private double lat = 0;
    private double lon = 0;

    @Override
    protected View getCustomView() {
        fisheryid = getIntent().getStringExtra(FISHERY_ID);
        if (LocationUtil.getSingleton().getLocation() != null) {
            lon = LocationUtil.getSingleton().getLocation().getLongitude();
            lat = LocationUtil.getSingleton().getLocation().getLatitude();
        }
        // -1 marks a missing extra, in which case the user's stored region code string is parsed
        // instead.
        regionCode = getIntent().getIntExtra(REGION_CODE, -1);
        if (regionCode == -1) {
            regionCode = Integer.parseInt(UserInfo.getSingleton().getRegionCode());
        }
        weatherCode = CommonFun.getWeatherCodeByReigonCode(regionCode);
        return this.getLayoutInflater().inflate(R.layout.activity_fragment, null);
    }

    @Override
    protected void initView() {
        // Looking the fragment up by tag first lets a restored instance be reused rather than
        // adding a second copy.
        fragment = (DYPWeatherFragment) getSupportFragmentManager().findFragmentByTag(getFragmentName());
        if (fragment == null) {
            fragment = (DYPWeatherFragment) getFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, getFragmentName()).commit();
        }
        tb.setVisibility(View.GONE);
    }

    /**
     * Reads fisheryid, which getCustomView fills, so the fragment would get a null id if this ran
     * first.
     */
    private Fragment getFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("fisheryid", fisheryid);
        return Fragment.instantiate(this, DYPWeatherFragment.class.getName(), bundle);
    }

    private String getFragmentName() {
        return DYPWeatherFragment.class.getName();
    }

    @Override
    protected void initData() {
        hideEmptyView();
        hideLoadingView();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carries new coordinates, but every result, OK or not, is still passed
        // on to the fragment.
        if (resultCode == Activity.RESULT_OK) {
            lat = data.getDoubleExtra("lat", 0);
            lon = data.getDoubleExtra("lon", 0);
        }
        fragment.onActivityResult(requestCode, resultCode, data);
    }

}
