/*
 * Callback receiving the scroll view, a child index and the event kind.
 */
package br.com.cyrorel.lib.util;

import android.view.View;

public interface AutoHorizontalScrollViewEventListener {
	public void onEvent(View view, int val, AutoPartialHorizontalScrollView.EventType eventType);
}
