/*
 * Stand-in for Cocos2d-x's own Cocos2dxHelper (the engine is not rebuilt here): it keeps the
 * running activity for the helpers that call getActivity().
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
	private static Activity sActivity = null;

	public static void init(final Activity activity) {
		// Only keeps the activity; no sound or native setup.
		sActivity = activity;
	}

	public static Activity getActivity() {
		return sActivity;
	}
}
