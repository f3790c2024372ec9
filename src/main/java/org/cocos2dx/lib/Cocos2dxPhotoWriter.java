/*
 * Copies an image file into a public Pictures subfolder as a JPEG, registers it with the media
 * scanner, and reports to native code through callback or errorCallback, keyed by the tag that
 * createWriter handed out. del reverses this: it resolves a content URL to a file path, deletes
 * the file and rescans. Both do their work on a fresh background thread for each call. getPath and
 * getContentPath translate between media content URIs and file paths through the MediaStore images
 * table.
 */
package org.cocos2dx.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@SuppressLint({ "InlinedApi", "UseValueOf" })
public class Cocos2dxPhotoWriter {	

	// Incremented before it is returned by createWriter, so the first tag is 1.
	private static int writerTag = 0;

	private static FrameLayout layout;
	
	
	public Cocos2dxPhotoWriter(FrameLayout layout) {
		
		Cocos2dxPhotoWriter.layout = layout;
		
	}

	public static int createWriter()
	{
		Activity activity = Cocos2dxHelper.getActivity();
	    activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	    
	    writerTag++;
		return writerTag;
	}
	
	public static void save(final int writerTag,final String imagePath,final float width,final float height) {
		
		// Each save gets its own HandlerThread. The quitSafely call at the end still lets the one
		// posted task run before the looper stops, so the thread ends once the save is done.
		HandlerThread _tSaveThread = new HandlerThread("saveThread");
		_tSaveThread.start();
		Handler _tSaveThreadHandler = new Handler(_tSaveThread.getLooper());
		_tSaveThreadHandler.post(new Runnable() {
	        @Override
	        public void run() {
	    		Bitmap bmp = null;
	    		try {
	    			File imgFile = new  File(imagePath);

	    			// When imagePath names no file, neither callback nor errorCallback is called.
	    			if(imgFile.exists()){
	    				// A two-digit suffix from 10 to 99 that separates files saved within the
	    				// same second; a 14-digit timestamp followed by 37 gives a name ending in
	    				// 37.jpg.
	    				int i = (new Random().nextInt(90) + 10);
	    			    
	    				String dir = getAppStoreDir();
	                    String saveFilePath;

	                    // 　ファイル名を 現在時間　＋　ランダムな値 
	                    saveFilePath = dir +"/" + DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()).toString();
	                    saveFilePath += i;
	                    
	                    // 　最後に.jpgを追加 
	                    saveFilePath += ".jpg";

	    				bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

	    				FileOutputStream out = null;	    			
	    				try {
	    					out = new FileOutputStream(saveFilePath);
	    					 
	    				   // bmp が保存したい画像データ 
	    				   if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
	    					   saveFilePath = null;
	    				   }
	    		           out.flush();
	    				  } catch (Exception e) {
	    					// A source that does not decode, or a copy that cannot be written,
	    					// ends in errorCallback below.
	    					saveFilePath = null;
	    				} finally {
	    				  if (out != null) {
	    					try {
	    				      out.close();
	    					} catch (Exception e2) {
	    					}
	    				  }	    				  
	    				}

	                    // Only a JPEG that was actually written is scanned, and native code hears
	                    // the result only when that scan completes.
	                    if(saveFilePath != null) {
	                        String _paths[] = new String[]{saveFilePath};
	                        String _mimeType[] = new String[] {"image/jpeg"};
	                        MediaScannerConnection.scanFile(Cocos2dxHelper.getActivity(), _paths, _mimeType, 
	                                                        new MediaScannerConnection.OnScanCompletedListener() 
	                        {
	                            public void onScanCompleted(String path, Uri uri)
	                            {
	                                // A file that the scan could not add has no URI.
	                                if (uri != null) {
	                                    // Passes the saved path, its content URI, and the width
	                                    // and height that were given to save, unchanged.
	                                    callback(writerTag, path, uri.toString(),width,height);
	                                }
	                                else {
	                                    errorCallback(writerTag);
	                                }
	                            }
	                        });
	                    } 
	                    else {
	                    	errorCallback(writerTag);
	                    }
	    				
	    			}
	    		} catch(Exception e) {
	    			// Any other exception reports errorCallback too.
	    			errorCallback(writerTag);
	    		} finally {
	    			// The decoded bitmap is recycled on every way out of the task, whether the
	    			// save succeeded or failed.
	    			if(bmp != null) {
	    				bmp.recycle();
	    			}
	    		}
	        }
	    });
		_tSaveThread.quitSafely();
	}
	
	public static void del(int writerTag,String url) {
		
			// Uses the same one-task-per-thread pattern as save.
			HandlerThread _tDeleteThread = new HandlerThread("deleteThread");
			_tDeleteThread.start();
			Handler _tDeleteThreadHandler = new Handler(_tDeleteThread.getLooper());
			_tDeleteThreadHandler.post(new Runnable() {
		        @Override
		        public void run() {
		        	String path = getPath(Cocos2dxHelper.getActivity(), Uri.parse(url));
		        	// A url with no media row has nothing to delete.
		        	if (path == null) {
		        		return;
		        	}
                	// The scan below runs whether or not the delete succeeded, so the media store
                	// can refresh its row for this path.
                	File file = new File(path);
                	file.delete();			
				
		       	
		            String _paths[] = new String[]{path};
		            String _mimeType[] = new String[] {"image/jpeg"};
		            MediaScannerConnection.scanFile(Cocos2dxHelper.getActivity(), _paths, _mimeType, 
		                                            new MediaScannerConnection.OnScanCompletedListener() 
		            {
		                public void onScanCompleted(String path, Uri uri)
		                {
		                    
		                }
		            });
		        }
		    });			
			_tDeleteThread.quitSafely();

	}

	// Returns the file path from the first row of the DATA column for uri, or null when there is
	// no row.
	public static String getPath(Context context, Uri uri) {
	    ContentResolver resolver = context.getContentResolver();
	    String [] proj = {MediaStore.Images.Media.DATA};
	    Cursor cursor = resolver.query(uri, proj, null, null, null);
	    String path = null;
	    if (cursor != null) {
	        if (cursor.moveToFirst()) {
	            // Only the DATA column was requested, so index 0 is that column.
	            path = cursor.getString(0);
	        }
	        cursor.close();
	    }
	    return path;
	}

	// Returns the absolute path of a 280days folder under the shared Pictures directory, creating
	// the folder when it is absent. Returns an empty string when the system gives no Pictures
	// directory.
	public static String getAppStoreDir() {
        String result = "";
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		
		if(dir != null) {
	        File appPath = new File(dir, "280days");    
			
			if(!appPath.exists()){
				appPath.mkdirs();
			}                            

            result = appPath.getAbsolutePath();
		}
		
        return result;
    }

	public static String getContentPath (String result){
		String resultPath = "";
		Cursor c=Cocos2dxHelper.getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA+" = ?",new String[]{result},null);

	    if(c.getCount()>0){

	    	c.moveToFirst();
		    // idからcontent://・・・というURIを作る
			int id=c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
			resultPath = "content://media/external/images/media/" + id;
	    }
	    
	    c.close();
		return resultPath;
	}
	// native stub

	private static native void callback(int writerTag,String fullPath,String url,float naturalWidth,float naturalHeight);

	// Called with only the tag when the copy, its scan, or any other step of save fails.
	private static native void errorCallback(int writerTag);
	
	private static native void authErrorCallback(int writerTag);
}
