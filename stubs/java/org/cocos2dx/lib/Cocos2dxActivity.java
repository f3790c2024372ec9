/*
 * Stand-in for Cocos2d-x's own Cocos2dxActivity (the engine is not rebuilt here): it loads the
 * game's native library, sets Cocos2dxHelper up and shows a FrameLayout for subclasses to use.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	protected FrameLayout mFrameLayout = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.loadLibrary("cocos2dcpp");
		sContext = this;
		Cocos2dxHelper.init(this);

		// No GL surface view is put in mFrameLayout, unlike the engine's activity, so nothing
		// renders.
		mFrameLayout = new FrameLayout(this);
		setContentView(mFrameLayout);
	}
}
