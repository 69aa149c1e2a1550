package com.socks.zlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the com.socks.zlistview library's BaseSwipeAdapter: an adapter whose rows hold
 * a ZSwipeItem (found with getSwipeLayoutResourceId). The subclass makes a row (generateView) and
 * fills it (fillValues). One row is open at a time: opening one closes the others. A recycled row
 * shows its new position's state, and a data change closes the open row.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

	private int openPosition = AdapterView.INVALID_POSITION;
	private final List<ZSwipeItem> items = new ArrayList<ZSwipeItem>();

	/** Id of the ZSwipeItem in the row at this position. */
	public abstract int getSwipeLayoutResourceId(int position);

	/** Makes a new row view. */
	public abstract View generateView(int position, ViewGroup parent);

	/** Fills a row view for the position. */
	public abstract void fillValues(int position, View convertView);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = generateView(position, parent);
		}
		View found = v.findViewById(getSwipeLayoutResourceId(position));
		if (found instanceof ZSwipeItem) {
			ZSwipeItem item = (ZSwipeItem) found;
			if (!items.contains(item)) {
				items.add(item);
			}
			item.bind(this, position);
			item.setOpen(position == openPosition, false);
		}
		fillValues(position, v);
		return v;
	}

	@Override
	public void notifyDataSetChanged() {
		openPosition = AdapterView.INVALID_POSITION;
		super.notifyDataSetChanged();
	}

	/** The position of the open row, or AdapterView.INVALID_POSITION. */
	public int getOpenPosition() {
		return openPosition;
	}

	/** Closes the open row. */
	public void closeAllItems() {
		for (ZSwipeItem item : new ArrayList<ZSwipeItem>(items)) {
			if (item.isOpen()) {
				item.close();
			}
		}
		openPosition = AdapterView.INVALID_POSITION;
	}

	void onItemOpened(ZSwipeItem opened, int position) {
		openPosition = position;
		for (ZSwipeItem item : new ArrayList<ZSwipeItem>(items)) {
			if (item != opened && item.isOpen()) {
				item.close();
			}
		}
	}

	void onItemClosed(ZSwipeItem closed, int position) {
		if (position == openPosition) {
			openPosition = AdapterView.INVALID_POSITION;
		}
	}
}
