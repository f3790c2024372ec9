/*
 * Keeps a registry of on-screen text views keyed by integer tags, so native code can create,
 * place, style, fill and read each view by its tag. Creation returns the next tag at once, but the
 * view is built and added to the shared layout later, on the UI thread. Every setter and
 * removeTextView likewise posts its work to the UI thread and does nothing for an unknown tag.
 * getText and getLength instead read the registry directly on the calling thread. The three
 * underscore methods forward editing events to native code, each with the text's current length.
 */
package org.cocos2dx.lib;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@SuppressLint("InlinedApi")
public class Cocos2dxTextViewHelper {
	private static final String TAG = Cocos2dxTextViewHelper.class.getSimpleName();
	
	/**
	 * Maps each tag to its view; entries are added and removed only on the UI thread, but getText
	 * and getLength read it from the calling thread.
	 */
	private static SparseArray<Cocos2dxTextView> textViews;
	private static FrameLayout layout;
	private static Handler handler;
	/**
	 * Next tag to hand out; it only grows, so a tag freed by removeTextView is never handed out
	 * again.
	 */
	private static int viewTag = 0;
	
	/**
	 * Must be constructed before the tag methods are used, since they read the fields set here; a
	 * second instance replaces the registry, and views held in the old one can no longer be
	 * reached by tag.
	 */
	public Cocos2dxTextViewHelper(FrameLayout layout) {
		Cocos2dxTextViewHelper.layout = layout;
		Cocos2dxTextViewHelper.handler = new Handler(Looper.myLooper());
		Cocos2dxTextViewHelper.textViews = new SparseArray<Cocos2dxTextView>();
	}
	
	private static native void didBeginEditing(final int viewTag, final int length);
	private static native void didEndEditing(final int viewTag, final int length);
	private static native void didChange(final int viewTag, final int length);
	
	/**
	 * Passes the text's length in characters as getLength sees it; e.g. for "abc" native code
	 * receives 3, and for an unknown tag 0.
	 */
	public static void _didBeginEditing(final int viewTag) {
		Cocos2dxTextViewHelper.didBeginEditing(viewTag, getLength(viewTag));
	}
	
	public static void _didEndEditing(final int viewTag) {
		Cocos2dxTextViewHelper.didEndEditing(viewTag, getLength(viewTag));
	}
	
	public static void _didChange(final int viewTag) {
		Cocos2dxTextViewHelper.didChange(viewTag, getLength(viewTag));
	}
	
	public static int createTextView() {
		// Captured before the increment so the runnable builds the view under the same tag that is
		// returned; until the UI thread runs it, getText and getLength return their defaults for
		// that tag.
		final int index = viewTag;
		
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = new Cocos2dxTextView(Cocos2dxHelper.getActivity(), index);
				FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Top-left is the starting alignment until setAlignment changes it.
				textView.setGravity(Gravity.TOP | Gravity.LEFT);
				layout.addView(textView, lParams);
				textViews.put(index, textView);
			}
		});
		
		// Returns the old value and then advances the counter, so successive calls yield 0, 1, 2
		// and so on.
		return viewTag++;
	}
	
	public static void removeTextView(final int viewTag) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				
				if (textView != null) {
					// Once the entry is gone, any later posted call for this tag finds nothing and
					// returns without effect.
					textViews.remove(viewTag);
					
					layout.removeView(textView);
				}
			}
		});
	}
	
	public static void setTextViewRect(final int viewTag, final int left, final int top, final int maxWidth, final int maxHeight) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				
				if (textView != null) {
					textView.setTextViewRect(left, top, maxWidth, maxHeight);
				}
			}
		});
	}
	
	public static void closeKeyboard(final int viewTag) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				
				if (textView != null) {
					// Only clears the view's focus; nothing here calls the input method directly.
					textView.clearFocus();
				}
			}
		});
	}
	
	public static void setText(final int viewTag, final byte[] text) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				
				if (textView != null) {
					try {
						// UTF-8 is a charset every Java platform must support, so the empty catch
						// is not reached in practice.
						textView.setText(new String(text, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}
				}
			}
		});
	}
	
	/**
	 * Runs call on a new pool thread and blocks the caller until it ends; an exception thrown by
	 * call comes back wrapped in ExecutionException, and an interrupt while waiting raises
	 * InterruptedException.
	 */
	public static <T> T executeCallable(Callable<T> call) throws ExecutionException, InterruptedException {
		
		ExecutorService executor = Executors.newFixedThreadPool(5);
		// submit our task for execution
		Future<T> result = executor.submit(call);
		// the pool's thread ends once the task is done
		executor.shutdown();
		
		// this method will block until the results are ready
		return result.get();
	}
	
	public static byte[] getText(final int viewTag) {
		
		final Cocos2dxTextView textView = textViews.get(viewTag);
		// For an unknown tag the caller gets a single zero byte, which differs from the empty
		// array returned for an existing view with no text.
		byte[] text = new byte[]{0};
		
		if (textView != null) {
			text = textView.getText().toString().getBytes();// UTF-8
		}
		
		return text;
	}
	
	public static void setFont(final int viewTag, final String fontName, final float fontSize) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				if (textView != null) {
					// Only names ending in .ttf change the typeface; any other name, including an
					// empty one, keeps the current typeface, and a failed load is only logged.
					if (fontName.length() > 0 && fontName.endsWith(".ttf")) {
				    	try {
				    		Typeface typeFace = Cocos2dxTypefaces.get(Cocos2dxHelper.getActivity(), fontName);
				    		textView.setTypeface(typeFace);
				    	} catch (Exception e) {
				    		Log.e("createTextView", "error to create ttf type face: " + fontName);
				    	}
					}
					// -1 means keep the current size; any other value is taken in pixels, so 24
					// sets 24 px whatever the screen density.
					if (fontSize != -1.0f) textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				}
			}
		});
	}
	
	public static void setColor(final int viewTag, final int red, final int green, final int blue, final int alpha) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				// Color.argb takes alpha first, so red 255, green 0, blue 0, alpha 128 gives
				// half-transparent red; each component is expected in 0-255.
				if (textView != null) textView.setTextColor(Color.argb(alpha, red, green, blue));
			}
		});
	}
	
	public static void setBackgroundColor(final int viewTag, final int red, final int green, final int blue, final int alpha) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				if (textView != null) {
					textView.setBackgroundColor(Color.argb(alpha, red, green, blue));
				}
			}
		});
	}
	
	public static void setMaxLength(final int viewTag, final int maxLength) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				if (textView != null) {
					// Replaces every input filter with one length cap, so any filter set earlier
					// is dropped; typing stops at maxLength characters.
					textView.setFilters(new InputFilter[] { 
						new InputFilter.LengthFilter(maxLength) 
					});
				}
			}
		});
	}
	
	public static void setDisableMultiLine(final int viewTag) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				// TYPE_CLASS_TEXT without the multi-line flag keeps input to one line; it replaces
				// the whole input type, so this and setInputType override each other, whichever
				// runs last.
				if (textView != null)
					textView.setInputType(InputType.TYPE_CLASS_TEXT);
			}
		});
	}
	
	public static void setReadOnly(final int viewTag) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				// Without a key listener the user cannot type into the view, while setText still
				// changes its content.
				if (textView != null) textView.setKeyListener(null);
			}
		});
	}
	
	public static void show(final int viewTag) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				if (textView != null) textView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public static void hide(final int viewTag) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				// INVISIBLE keeps the view's space in the layout, unlike GONE.
				if (textView != null) textView.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	public static void setAlignment(final int viewTag, final int hAlign, final int vAlign) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				if (textView != null) {
					// horizontal align: 1: left, 2: center, 3: right
					// vertical align: 1: top, 2: center, 3: bottom
					int h = 0, v = 0;
					
					// A code outside 1-3 leaves that axis at 0 and adds no gravity bits; e.g.
					// hAlign 2 with vAlign 3 gives CENTER_HORIZONTAL | BOTTOM.
					if (hAlign == 1) h = Gravity.LEFT;
					else if (hAlign == 2) h = Gravity.CENTER_HORIZONTAL;
					else if (hAlign == 3) h = Gravity.RIGHT;
					
					if (vAlign == 1) v = Gravity.TOP;
					else if (vAlign == 2) v = Gravity.CENTER_VERTICAL;
					else if (vAlign == 3) v = Gravity.BOTTOM;
					
					textView.setGravity(h | v);
				}
			}
		});
	}
	
	public static void setInputType(final int viewTag, final int type) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				if (textView != null) {
					// Codes 1 and above 6 leave the current input type unchanged. For example, 3
					// gives an unsigned decimal number pad: TYPE_CLASS_NUMBER with the decimal
					// flag.
					switch (type) {
						// Each case sets the whole input type rather than adding flags, so a
						// setting made earlier, such as the one from setDisableMultiLine, is lost.
						case 2:
							textView.setInputType(InputType.TYPE_CLASS_NUMBER);
							break;
						case 3:
							textView.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
							break;
						case 4:
							textView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
							break;
						case 5:
							textView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
							break;
						case 6:
							textView.setInputType(InputType.TYPE_CLASS_PHONE);
							break;
						default:
							// unsupported input type
							break;
					}
				}
			}
		});
	}
	
	public static void setOnFocus(final int viewTag) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxTextView textView = textViews.get(viewTag);
				if (textView != null) textView.requestFocus();
			}
		});
	}
	
	/**
	 * Reads the map on the calling thread and returns 0 both for an empty view and for an unknown
	 * tag, so callers cannot tell the two apart.
	 */
	public static int getLength(final int viewTag) {
		Cocos2dxTextView textView = textViews.get(viewTag);
		
		if (textView != null) {
			return textView.length();
		}
		
		return 0;
	}
}
