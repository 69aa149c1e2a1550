/*
 * RelativeLayout cell that inflates cc_foot_cell into itself and finds its delete button, image
 * and progress bar. setIsUpload then switches it between an upload mode holding a DYPUploadTask
 * and a display mode holding a JSONObject.
 */
package com.velrano.controls.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velrano.R;
import com.velrano.util.net.uploader.DYPUploadTask;

import org.json.JSONObject;

public class DYPFootRLCell extends RelativeLayout implements
		View.OnClickListener {
	private boolean isUpload = false;
	/**
	 * Each setIsUpload call assigns only one of task or jsonObj; the other keeps whatever an
	 * earlier call left.
	 */
	DYPUploadTask task;
	JSONObject jsonObj;
	ImageButton ib_del;
	ImageView iv_cell;
	ProgressBar pb_upload;

	public DYPFootRLCell(Context context) {
		this(context, null);
	}

	public DYPFootRLCell(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Both shorter constructors chain here, so inflation and view lookup run once per instance;
	 * findViews must follow inflate or the lookups return null.
	 */
	public DYPFootRLCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.cc_foot_cell, this);

		findViews();
		addListeners();

	}

	/**
	 * Both branches hide ib_del; only the progress bar differs, visible in upload mode and hidden
	 * otherwise.
	 */
	public void setIsUpload(boolean isUp,JSONObject showJson,DYPUploadTask upTask) {
		isUpload = isUp;
		if (isUpload == true) {
			task = upTask;
			pb_upload.setVisibility(View.VISIBLE);
			ib_del.setVisibility(View.INVISIBLE);

		} else {
			jsonObj = showJson;
			pb_upload.setVisibility(View.INVISIBLE);
			ib_del.setVisibility(View.INVISIBLE);
		}
	}

	void findViews() {
		ib_del = (ImageButton) findViewById(R.id.cfc_del_ib);
		iv_cell = (ImageView) findViewById(R.id.cfc_image_iv);
		pb_upload = (ProgressBar) findViewById(R.id.cfc_progress_bar);
	}

	void addListeners() {
		ib_del.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

	}

}
