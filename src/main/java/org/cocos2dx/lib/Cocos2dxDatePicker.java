/*
 * Date dialog tied to a native view tag. onDateSet adds 1 to the 0-based month before reporting,
 * so choosing March sends 3. The one-argument constructor passes -1 for the tag and the date.
 */
package org.cocos2dx.lib;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class Cocos2dxDatePicker extends DatePickerDialog {

	public Cocos2dxDatePicker(Context context) {
		this(context, -1, -1, -1, -1);
	}
	
	public Cocos2dxDatePicker(Context context, final int viewTag, int year, int month,int  day) {
		super(context,R.style.datePickerTheme, new OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				Cocos2dxDatePickerHelper._didChange(viewTag, year, monthOfYear+1, dayOfMonth);				
			}
		}, year, month, day);
	}
	

}
