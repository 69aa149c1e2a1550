/*
 * Single callback that hands over a title string.
 */
package com.velrano.callback;

public interface DYPWebViewCallback {
	public void getWebViewTitle(String title);
}
