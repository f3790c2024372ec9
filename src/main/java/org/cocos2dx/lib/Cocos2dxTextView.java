/*
 * An EditText laid over the game screen that reports to Cocos2dxTextViewHelper by its tag. Gaining
 * focus reports the start of editing, and losing focus hides the soft keyboard and reports the
 * end. Every text change is reported as well, and the helper places the view through
 * setTextViewRect.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * ゲーム画面の上に置く入力欄。編集の開始・変更・終了をヘルパー経由でネイティブへ伝える
 */
public class Cocos2dxTextView extends EditText {
	/**
	 * Sent with every report so the helper can tell which of its views spoke; it is fixed for the
	 * view's life.
	 */
	private final int viewTag;

	public Cocos2dxTextView(Context context, final int viewTag) {
		super(context);
		this.viewTag = viewTag;

		setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Cocos2dxTextViewHelper._didBeginEditing(viewTag);
				}
				else {
					// Losing focus ends editing, so the soft keyboard goes away too.
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
					Cocos2dxTextViewHelper._didEndEditing(viewTag);
				}
			}
		});

		addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This fires for text set from code as well as typed text, as the helper tests
				// show with setText.
				Cocos2dxTextViewHelper._didChange(viewTag);
			}
		});
	}

	/**
	 * Places the view on the FrameLayout at left and top, with the given width and height.
	 */
	public void setTextViewRect(int left, int top, int maxWidth, int maxHeight) {
		// Width and height become the exact layout size, not a bound. For example, (10, 20, 300,
		// 40) gives a 300x40 view whose top-left sits at 10, 20 in the FrameLayout.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(maxWidth, maxHeight);
		params.leftMargin = left;
		params.topMargin = top;
		setLayoutParams(params);
	}
}
