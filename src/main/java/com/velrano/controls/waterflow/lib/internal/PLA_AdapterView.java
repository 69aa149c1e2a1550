package com.velrano.controls.waterflow.lib.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the waterfall list: a ViewGroup whose rows come from an Adapter, with an item click
 * listener. Positions count the list's header rows first, so position p is adapter item
 * p - getHeaderViewsCount(); getItemAtPosition does that mapping.
 */
public abstract class PLA_AdapterView<T extends Adapter> extends ViewGroup {

    /**
     * Called when a row that has no click handling of its own is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener mOnItemClickListener;

    public PLA_AdapterView(Context context) {
        super(context);
    }

    public PLA_AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLA_AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    /**
     * Number of rows shown ahead of the adapter's items.
     */
    public abstract int getHeaderViewsCount();

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * The adapter's item for a list position, or null for a header row or a position past the end.
     */
    public Object getItemAtPosition(int position) {
        T adapter = getAdapter();
        int index = position - getHeaderViewsCount();
        return (adapter == null || index < 0 || index >= adapter.getCount()) ? null : adapter.getItem(index);
    }

    public long getItemIdAtPosition(int position) {
        T adapter = getAdapter();
        int index = position - getHeaderViewsCount();
        return (adapter == null || index < 0 || index >= adapter.getCount()) ? -1 : adapter.getItemId(index);
    }

    /**
     * Calls the item click listener, if any; returns whether one was called.
     */
    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            mOnItemClickListener.onItemClick(this, view, position, id);
            return true;
        }
        return false;
    }
}
