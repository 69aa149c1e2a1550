/*
 * Callback reporting a chosen tag string, plus a separate no-argument call for the add action.
 */
package com.velrano.callback;

public interface DYPTagSelectCallback {
	public void selectTag(String tag);
	public void selectAddTag();
}
