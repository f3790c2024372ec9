/*
 * Starts the Cocos2d-x activity, then builds the text view, date picker, time picker, photo reader
 * and photo writer helpers on its frame layout so native code can call into them; super.onCreate
 * runs before any helper is made.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxDatePickerHelper;
import org.cocos2dx.lib.Cocos2dxPhotoReader;
import org.cocos2dx.lib.Cocos2dxPhotoWriter;
import org.cocos2dx.lib.Cocos2dxTextViewHelper;
import org.cocos2dx.lib.Cocos2dxTimePickerHelper;

public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ネイティブから呼ばれるヘルパーをフレームレイアウト上に用意する
		new Cocos2dxTextViewHelper(mFrameLayout);
		new Cocos2dxDatePickerHelper(mFrameLayout);
		new Cocos2dxTimePickerHelper(mFrameLayout);
		new Cocos2dxPhotoReader(mFrameLayout);
		new Cocos2dxPhotoWriter(mFrameLayout);
	}
}
