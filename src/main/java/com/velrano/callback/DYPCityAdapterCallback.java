/*
 * Single callback reporting a chosen list position; DYPCitySelectionActivity implements it to step
 * through its region levels.
 */
package com.velrano.callback;

public interface DYPCityAdapterCallback {
	public void selectCityIndex(int index);
}
