/*
 * Keeps time-picker dialogs keyed by integer tags for native code, in the same pattern as the
 * text-view helper. createTimePicker returns the next tag at once, then builds the dialog later on
 * the UI thread, preset to the current local time. open, close, setTime and removeTimePicker post
 * their work to the UI thread and ignore unknown tags, while isOpen reads the registry on the
 * calling thread.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.FrameLayout;

import java.util.Calendar;

public class Cocos2dxTimePickerHelper {
	private final static String TAG = Cocos2dxTimePickerHelper.class.getSimpleName();
	
	private static SparseArray<Cocos2dxTimePicker> timePickers;
	private static FrameLayout layout;
	private static Handler handler;
	private static int viewTag = 0;
	
	/**
	 * Must run before the static methods are used, since they read the fields set here; a second
	 * instance replaces the registry and drops earlier pickers.
	 */
	public Cocos2dxTimePickerHelper(FrameLayout layout) {
		Cocos2dxTimePickerHelper.layout = layout;
		Cocos2dxTimePickerHelper.handler = new Handler(Looper.myLooper());
		Cocos2dxTimePickerHelper.timePickers = new SparseArray<Cocos2dxTimePicker>();
	}
	
	private static native void didChange(final int viewTag, final int hour, final int minute);
	public static void _didChange(final int viewTag, final int hour, final int minute) {
		Cocos2dxTimePickerHelper.didChange(viewTag, hour, minute);
	}
	
	public static int createTimePicker() {
		final int index = viewTag;
		
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Calendar calender = Calendar.getInstance();
				// HOUR_OF_DAY gives 0-23; e.g. at 14:05 the dialog opens showing 2:05 PM.
				int h = calender.get(Calendar.HOUR_OF_DAY);
				int m = calender.get(Calendar.MINUTE);
				Cocos2dxTimePicker timePicker = new Cocos2dxTimePicker(Cocos2dxHelper.getActivity(), index, h, m);
				timePickers.put(index, timePicker);
			}
		});
		
		// Tags only grow, so a removed picker's tag is never handed out again.
		return viewTag++;
	}
	
	public static void removeTimePicker(final int viewTag) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTimePicker timePicker = timePickers.get(viewTag);
				
				if (timePicker != null) {
					timePickers.remove(viewTag);
					// The tag is already unmapped, so the dialog can no longer be shown again and
					// is dismissed.
					timePicker.dismiss();
				}
			}
		});
	}
	
	public static boolean isOpen(final int viewTag) {
		Cocos2dxTimePicker timePicker = timePickers.get(viewTag);
		
		if (timePicker != null) {
			// An unknown tag, or one whose creation has not yet run on the UI thread, gives false.
			return timePicker.isShowing();
		}
		
		return false;
	}
	
	public static void open(final int viewTag) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTimePicker timePicker = timePickers.get(viewTag);
				if (timePicker != null) timePicker.show();
			}
		});
	}
	
	public static void close(final int viewTag) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTimePicker timePicker = timePickers.get(viewTag);
				// hide keeps the dialog and its time in the map, so open can show it again, unlike
				// removeTimePicker.
				if (timePicker != null) timePicker.hide();
			}
		});
	}
	
	public static void setTime(final int viewTag, final int hour, final int minute) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTimePicker timePicker = timePickers.get(viewTag);
				// hour is taken on the 0-23 scale, as at creation.
				if (timePicker != null) timePicker.updateTime(hour, minute);
			}
		});
	}
}
