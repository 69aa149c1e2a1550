/*
 * Callback pair for reporting selection or deletion of an item by its index.
 */
package com.velrano.callback;

public interface DYPAdapterSelectCallback {
	public void selectItem(int index);
	public void deleteItem(int index);
}
