/*
 * A RelativeLayout subclass whose only constructor passes the context up to its parent; it also
 * declares a package-visible tag list.
 */
package com.velrano.controls.cell;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.List;

public class DYPUploadCellRelativeLayout extends RelativeLayout {
	
	List<String> tagList;

	public DYPUploadCellRelativeLayout(Context context) {
		super(context);
		
	}

}
