/*
 * Manages date pickers driven from native code, kept as dialogs in a SparseArray keyed by integer
 * tag. createDatePicker hands out a tag at once and builds the dialog on the UI thread; open and
 * close show and hide it, setDate moves it, and removeDatePicker dismisses and forgets it. The
 * user's choice returns through _didChange to the native didChange. Every change to the map runs
 * on the UI thread, while isOpen reads the map on the caller's thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.FrameLayout;

import java.util.Calendar;

public class Cocos2dxDatePickerHelper {
	private final static String TAG = Cocos2dxDatePickerHelper.class.getSimpleName();

	private static Handler handler;
	
	private static int viewTag = 0;

	private static FrameLayout layout;
	
	private static SparseArray<Cocos2dxDatePicker> datePickers;
	
	/**
	 * Must run before any static method, since it creates the map; running it again starts a new
	 * empty map while the tags keep counting.
	 */
	public Cocos2dxDatePickerHelper(FrameLayout layout) {
		
		Cocos2dxDatePickerHelper.layout = layout;
		handler = new Handler(Looper.myLooper());
		
		datePickers = new SparseArray<>();
		
	}

	
	
	public static void _didChange(int viewTag, int year, int month,int  day) {
		Cocos2dxDatePickerHelper.didChange(viewTag, year, month, day);
	}

	public static int createDatePicker() {
		// The tag is captured before the increment below, so tags start at 0 and the returned
		// value equals index. The map entry appears only when the posted Runnable runs, so isOpen
		// called right afterwards may return false.
		final int index  = viewTag;
		
		
		Activity activity = Cocos2dxHelper.getActivity();
	    activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		    	// The dialog starts on today's date; Calendar.MONTH is 0-based, as
		    	// DatePickerDialog expects.
		    	Calendar calendar = Calendar.getInstance();
		    	int currentYear = calendar.get(Calendar.YEAR);
		    	int currentMonth = calendar.get(Calendar.MONTH);
		    	int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		    	
		        Cocos2dxDatePicker datePicker = new Cocos2dxDatePicker(Cocos2dxHelper.getActivity(),index,currentYear,currentMonth,currentDay);
		        
		        datePickers.put(index, datePicker);
			}
		});
	    
		return viewTag++;
	}
	
	public static void removeDatePicker(final int index) {
		Activity activity = Cocos2dxHelper.getActivity();
	    activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxDatePicker datePicker = datePickers.get(index);
				if(datePicker != null) {
					// The picker is removed from the map before it is dismissed, so later calls
					// with this tag do nothing.
					datePickers.remove(index);
					datePicker.dismiss();
				}		

			}
		});		
	}
	
	public static boolean isOpen(final int index) {
		Cocos2dxDatePicker datePicker = datePickers.get(index);
		if(datePicker == null) {
			return false;
		}
		else {
			return datePicker.isShowing();
		}
	}
	
	public static void open(final int index) {
		Activity activity = Cocos2dxHelper.getActivity();
	    activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxDatePicker datePicker = datePickers.get(index);
				if(datePicker != null) {
					datePicker.show();
				}
				
			}
		});		

	}
	
	public static void close(final int index) {
		Activity activity = Cocos2dxHelper.getActivity();
	    activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxDatePicker datePicker = datePickers.get(index);
				if(datePicker != null) {
					// hide keeps the dialog in the map so that open can show it again; only
					// removeDatePicker dismisses it.
					datePicker.hide();
				}
				
			}
		});		
	}
	


	public static void setDate(final int index,final int year,final int month,final int day) {
		Activity activity = Cocos2dxHelper.getActivity();
	    activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxDatePicker datePicker = datePickers.get(index);
				if(datePicker != null) {
					// Callers pass a month from 1 to 12 and the dialog takes 0 to 11, so 3 becomes
					// 2, the reverse of onDateSet.
					datePicker.updateDate(year, month-1, day);
				}
				
			}
		});		
	}

	// native stub
	private static native void didChange(final int viewTag, final int year, final int month, final int day);
}
