/*
 * Stand-in for Cocos2d-x's own Cocos2dxTypefaces (the engine is not rebuilt here): a Typeface from
 * the app's assets, made once per name.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class Cocos2dxTypefaces {
	private static final HashMap<String, Typeface> sTypefaceCache = new HashMap<String, Typeface>();

	public static synchronized Typeface get(final Context context, final String assetName) {
		if (!sTypefaceCache.containsKey(assetName)) {
			sTypefaceCache.put(assetName, Typeface.createFromAsset(context.getAssets(), assetName));
		}
		return sTypefaceCache.get(assetName);
	}
}
