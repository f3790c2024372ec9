/*
 * Wraps the platform time-picker dialog in a custom theme with a 12-hour display and hands each
 * chosen hour and minute, with its tag, to Cocos2dxTimePickerHelper.
 */
package org.cocos2dx.lib;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public class Cocos2dxTimePicker extends TimePickerDialog {

	public Cocos2dxTimePicker(Context context) {
		// -1 is passed for tag, hour and minute.
		this(context, -1, -1, -1);
	}

	public Cocos2dxTimePicker(Context context, final int viewTag,  int hour, int minute) {
		super(context, R.style.timePickerTheme, new OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, final int hour, final int minute) {

				Cocos2dxTimePickerHelper._didChange(viewTag, hour, minute);
			}
		}, hour, minute, false);
	}
}
