/*
 * Contract for views that can be shown and hidden on command.
 */
package com.ralvilor.dingdingtuan.view;

public interface ViewBaseAction {
	public void show();
	public void hide();
}
