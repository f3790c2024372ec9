/*
 * Reads the device's photo library through MediaStore and hands the results to native code: album
 * covers, per-album thumbnails, a screen-sized photo, and cropped regions of a photo. Each of
 * groups, thumbnails, load, preTrimming and trimming starts its own HandlerThread, posts one
 * Runnable to it and returns at once, so results arrive later on that worker thread. Each image is
 * read with its EXIF orientation turned into degrees by getRotate, then scaled or cropped, encoded
 * to JPEG bytes, and passed to callback or trimCallback together with the readerTag that
 * createReader handed out. load reports a failure through errorCallback, and the two trimming
 * methods report theirs through trimErrorCallback. The static _coverCount is written by
 * getCoverByBucket and read by groups, which is why groups locks on the class.
 */
package org.cocos2dx.lib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * All state is static, so every instance shares it; an instance is only a way to set layout
 * through the constructor.
 */
@SuppressLint({ "InlinedApi", "UseValueOf" })
public class Cocos2dxPhotoReader
{
	// Set by the constructor, so each new instance replaces the value stored by the one before it.
	private static FrameLayout layout;
	// Measured in megabytes, the same unit as getLargeMemoryClass. trimming compares the two and
	// shrinks the full-size image to 70% when the device's value is below this one.
	private static final int HEAP_LIMIT = 128;
	// Pre-incremented by createReader, so the first tag handed out is 1, the next 2, and so on.
	private static int readerTag = 0;
	// Edge length in pixels of the square covers and thumbnails made by
	// ThumbnailUtils.extractThumbnail.
	private static int thumbWidth = 157;
	// Output pattern of getPhotoDate: four-digit year, then two-digit month and day, joined by
	// hyphens.
	private static String DATE_FORMAT = "yyyy-MM-dd";
	// Row count for the bucket that getCoverByBucket scanned last. groups sets it to 0 before each
	// call and reads it afterwards as the album's photo count.
	private static int _coverCount = 0;
	
	
	// Stores the given layout in the shared static field.
	public Cocos2dxPhotoReader(FrameLayout layout)
	{
		Cocos2dxPhotoReader.layout = layout;
	}

	// Returns a new tag each call. Callers pass it to the worker methods, and the native callbacks
	// receive it back with every result.
	public static int createReader()
	{
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				
			};
		});
		
		return ++readerTag;
	}
	
	// Builds a square cover of thumbWidth pixels for one bucket. It reads the MINI_KIND system
	// thumbnail of the last matching row, rotates it by that file's EXIF orientation, and
	// center-crops it. As a side effect it adds the number of matching rows to _coverCount. With
	// no matching rows, fixId and fixPath keep their initial values for the lookups that follow.
	// The cursor and the intermediate bitmaps are released in finally.
	public static Bitmap getCoverByBucket(Context context, String bucketId)
	{
		Cursor cursor = null;
		Bitmap bmp = null;
		Bitmap fixBmP = null;
		
		try{
			long fixId = 0;
			String fixPath = "";
	        Uri u = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	        String[] projection = new String[] {
	        		MediaStore.Images.Media.DATA,
	        		MediaStore.Images.Media.DATE_TAKEN,
	        		MediaStore.Images.Media.DATE_ADDED,
	        		MediaStore.Images.Media._ID
	        };
	        // Only rows with a non-negative DATE_TAKEN are used. The bucket id is bound as a
	        // selection argument and is not joined into the SQL text.
	        String selection = MediaStore.Images.Media.BUCKET_ID + " = ? and " + MediaStore.Images.Media.DATE_TAKEN + " >= 0";
	        
	        if (u != null) {
	        	cursor = context.getContentResolver().query(u,
	        			projection,
	        			selection,
	        			new String[] { bucketId },
	        			null);
	        }
	        
	        // counts the photos of the bucket; the last row is used as the cover
	        if (cursor != null && cursor.moveToFirst()) {
	            do {
	    	        _coverCount++;
		            fixId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
		            fixPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
	    	    } while (cursor.moveToNext());
	        }
	        
            ExifInterface ei = null;
            
            try {
				ei = new ExifInterface(fixPath);
			} catch (IOException e) {
			}
            
            // An unreadable file has no EXIF reader and is taken as upright.
            int rotation = getRotate(ei != null ? ei.getAttribute(ExifInterface.TAG_ORIENTATION) : null);
            
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Requests real pixels rather than bounds only, so getThumbnail returns a bitmap.
            options.inJustDecodeBounds = false;

            
            // Reads the system's mini thumbnail for the chosen row instead of decoding the full
            // photo.
            bmp = MediaStore.Images.Thumbnails.getThumbnail(Cocos2dxHelper.getActivity().getContentResolver(),
                    fixId, MediaStore.Images.Thumbnails.MINI_KIND, options);
            
            if (rotation != 0) {
            	Matrix matrix = new Matrix();
            	matrix.setRotate(rotation);
            	// createBitmap with a matrix shifts the rotated result back to the origin. For 90
            	// or 270 degrees it swaps width and height, so a 512×384 thumbnail becomes
            	// 384×512.
            	fixBmP = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            
            // Scales until the shorter side is 157, then keeps the middle. For example, 512×384
            // scales to about 209×157 and then loses about 26 pixels from each side of the width.
            return ThumbnailUtils.extractThumbnail(fixBmP != null ? fixBmP : bmp, thumbWidth, thumbWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        finally
        {
            if(bmp != null)
            {
            	bmp.recycle();
            }

            if(fixBmP != null)
            {
            	fixBmP.recycle();
            }

        	if (cursor != null)
	        {
		        cursor.close();
	        }
        }
	}
	
	// Lists image albums, with the album holding the most recent DATE_TAKEN first, and sends one
	// compressed cover per album through callback on a new thread. For each album it sends the
	// name, the bucket id and the photo count from getCoverByBucket. It stops early when native
	// code returns false.
	public static void groups(final int readerTag)
	{
		HandlerThread groupThread = new HandlerThread("groupThread");
        groupThread.start();
        // The handler is bound to the new thread's looper, so the posted Runnable runs there and
        // not on the caller's thread.
        Handler groupThreadHandler = new Handler(groupThread.getLooper());
        
        groupThreadHandler.post(new Runnable()
        {
            public void run()
            {
        		// One listing at a time, as _coverCount is shared.
        		synchronized (Cocos2dxPhotoReader.class) {
        			Cursor cursor = null;
        			Bitmap cover = null;
        		
    				try {
    					// the selection closes the provider's WHERE clause early to get one row per bucket
    			        cursor = Cocos2dxHelper.getActivity().getContentResolver().query(
    			        		MediaStore.Files.getContentUri("external"),
    			        		new String[] {MediaStore.Files.FileColumns.BUCKET_ID
    			        				, MediaStore.Files.FileColumns.MEDIA_TYPE
    			        				, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
    		        		
    			        		"1) GROUP BY 1,(2",
    		        		
    			        		null,
    			        		"MAX(" + MediaStore.Images.Media.DATE_TAKEN + ") DESC");
    		        
    			        // Rows are grouped by the first two projected columns, bucket id and media
    			        // type, so one bucket can show up once for each media type it contains.
    			        while (cursor.moveToNext()) {
    			        	int fileType = cursor.getInt(1);
    		        	
    			        	// Only image rows pass: the masked value is non-zero only when
    			        	// fileType equals MEDIA_TYPE_IMAGE (1). A video row (type 3) gives 8 &
    			        	// 2 = 0 and is skipped.
    			        	if (((1 << fileType) & ((1 << MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE))) == 0) {
    			        		continue;
    			        	}
    		        	
    			        	String id = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID));
    			        	String coverName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
    		        	
    			        	try {
    			        		// Reset before each call because getCoverByBucket only ever adds
    			        		// to the count.
    			        		_coverCount = 0;
    			        		cover = Cocos2dxPhotoReader.getCoverByBucket(Cocos2dxHelper.getActivity(), id);
    		        		
    			        		// Albums whose rows all fail the DATE_TAKEN filter end with a
    			        		// count of 0 and send nothing.
    			        		if (_coverCount <= 0 || cover == null) {
    			        			continue;
    			        		}
    		        		
    			        		ByteArrayOutputStream bos = null;
    		        		
    			        		try {
    			        			bos = new ByteArrayOutputStream();
    			        			// JPEG at quality 60. If compress returns false, this album is
    			        			// skipped without a callback.
    			        			boolean compressed = cover.compress(Bitmap.CompressFormat.JPEG, 60, bos);
    			        			bos.flush();
    		        			
    			        			if (!compressed) {
    			        				continue;
    			        			}
    		        			
    			        			byte[] b = bos.toByteArray();
    		        			
    			        			// Sends the JPEG bytes, the album name, the cover size, the
    			        			// bucket id and the photo count as a string. A false return
    			        			// ends the whole listing, not just this album.
    			        			if (!callback(readerTag,
    			        						b,
    			        						b.length,
    			        						coverName,
    			        						cover.getWidth(),
    			        						cover.getHeight(),
    			        						id,
    			        						String.valueOf(_coverCount))) {
    			        				break;
    			        			}
    			        		} catch (Exception e) {
    			        		}
    			        		finally {
    			        			if (bos != null) {
    			        				try {
    			        					bos.close();
    			        				} catch (IOException e) {
    			        				}
    			        			}
    			        		}
    			        	} finally {
    			        		// This finally runs on continue and break as well, so the cover is
    			        		// recycled whichever way this iteration ends.
    			        		if (cover != null) {
    		        			
    			        			cover.recycle();
    			        		}
    			        	}
    			        }
    				}
    				finally
    				{
    					if (cursor != null)
    					{
    						cursor.close();
    					}
    				}
        		}
            }
        });
        // quitSafely lets the Runnable already posted run to the end and then stops the looper, so
        // the thread exits after the job finishes.
        groupThread.quitSafely();
	}
	
	// On a new thread, sends one square thumbnail for each photo in the bucket, newest DATE_TAKEN
	// first. Each comes with its title, id and a yyyy-MM-dd date. Photos that native code reports
	// as already read are skipped, and the loop stops when callback returns false.
	public static void thumbnails(final int readerTag, final String groupId)
	{
		HandlerThread thumbnailThread = new HandlerThread("thumbnailThread");
        thumbnailThread.start();
        Handler thumbnailThreadHandler = new Handler(thumbnailThread.getLooper());
        
        thumbnailThreadHandler.post(new Runnable()
        {
            public void run()
            {
        		Cursor cursor = null;
        		
        		try{
	        		
	        		String selection = MediaStore.Images.Media.BUCKET_ID + " = ? and " + MediaStore.Images.Media.DATE_TAKEN + " >= 0";
	                // CursorLoader is only a carrier for the query here. The null projection
	                // fetches every column, which is where TITLE, DATA and DATE_ADDED come from.
	                CursorLoader cursorLoader = new CursorLoader(Cocos2dxHelper.getActivity(),
	                		MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	        				null,
	        				selection,
	        				new String[] { groupId },
	        				MediaStore.Images.Media.DATE_TAKEN + " DESC");
	        
	                // loadInBackground runs the query on the calling thread, and here that is the
	                // worker thread.
	                cursor = cursorLoader.loadInBackground();
	                // A bucket with no row that passes the filter sends nothing.
	                if (!cursor.moveToFirst()) {
	                	return;
	                }
	                
	        		do {
	        			BitmapFactory.Options options = new BitmapFactory.Options();
	        		    options.inJustDecodeBounds = false;
	        		    
			        	long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			        	String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
	                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
	                    String date = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
	                    
	                    // A continue inside a do-while jumps to the moveToNext test, so a skipped
	                    // row still moves the cursor forward.
	                    if (Cocos2dxPhotoReader.isReadCallback(readerTag, String.valueOf(id))) {
		            			continue;
		            	}
	                    
		            	// カメラで撮られた日付の取得
		            	ExifInterface ei = null;
		        		try {
		        		    ei = new ExifInterface(path);
		        		} catch (IOException e) {
		        		}
		        		
		        		// The EXIF DateTime is preferred, and DATE_ADDED is the fallback when the
		        		// tag is absent or the file has no EXIF reader.
		        		String photoDate = getPhotoDate(ei != null ? ei.getAttribute(ExifInterface.TAG_DATETIME) : null, date);
		                int rotation = getRotate(ei != null ? ei.getAttribute(ExifInterface.TAG_ORIENTATION) : null);
		                
		        		// A fresh Options is built for each row with a full pixel decode. The mini
		        		// thumbnail is read, not the original file.
		        		Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(Cocos2dxHelper.getActivity().getContentResolver(),
		        				id, MediaStore.Images.Thumbnails.MINI_KIND, options);
		                
		                Bitmap fixBmP = null;
		                if (rotation != 0) {
		                	Matrix matrix = new Matrix();
		                	matrix.setRotate(rotation);
		                	fixBmP = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		                }
		                
		                // The rotated copy is used when one was made; otherwise the original
		                // thumbnail is used. Either way the result is center-cropped to thumbWidth
		                // square.
		                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(fixBmP != null ? fixBmP : bmp, thumbWidth, thumbWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		
		                // The sources are released before encoding, and their references are set
		                // to null so the finally below does not release them a second time.
		                if(bmp != null)
		                {
		                	bmp.recycle();
		                	bmp = null;
		                }
		                
		                if(fixBmP != null)
		                {
		                	fixBmP.recycle();
		                	fixBmP = null;
		                }
		                
		                ByteArrayOutputStream bos = null;
		                try {
		                	bos = new ByteArrayOutputStream();
		                	// JPEG at quality 60. When compress returns false, no callback is made
		                	// and the loop moves on to the next row.
		                	boolean compress = thumbnail.compress(Bitmap.CompressFormat.JPEG, 60, bos);
		                	bos.flush();
		                	
		                	if (compress) {
			                	byte[] b = bos.toByteArray();
			                	
			                	// A false return from native code breaks out of the do-while. The
			                	// outer finally then still closes the cursor.
			                	if (!callback(readerTag,
			                				  b,
			                				  b.length,
			                				  title,
			                				  thumbnail.getWidth(),
			                				  thumbnail.getHeight(),
			                				  String.valueOf(id),
			                                  photoDate)) {
			                		break;
			                	}
		                	}
		                } catch (Exception e) {
		                } finally {
		                	// These releases matter only when an exception skipped the ones above.
		                	// On the normal path only thumbnail and bos are still set here.
		                	if(bmp != null)
			                {
		                    	bmp.recycle();
			                	bmp = null;
			                }
			                
			                if(fixBmP != null)
			                {
			                	fixBmP.recycle();
			                	fixBmP = null;
			                }
			                
			                if(thumbnail != null)
			                {
			                	thumbnail.recycle();
			                	thumbnail = null;
			                }
			                
			                if (bos != null) {
			                	try {
			                		bos.close();
			                	} catch (IOException e) {
			                	
			                	}
			                }
		                }
	        		} while(cursor.moveToNext());
        		}
        		finally
        		{
	        		if (cursor != null)
	                {
	    		        cursor.close();
	                }
        		}
            }
        });
        thumbnailThread.quitSafely();
	}
	
	// On a new thread, decodes one photo by its MediaStore id at a size close to the screen and
	// applies its EXIF rotation. It then sends the photo through callback as a quality-70 JPEG,
	// with its title, id and yyyy-MM-dd date. Any exception ends in errorCallback.
	public static void load(final int readerTag, final String id)
	{
		HandlerThread loadThread = new HandlerThread("loadThread");
        loadThread.start();
        Handler loadThreadHandler = new Handler(loadThread.getLooper());
        
        loadThreadHandler.post(new Runnable()
        {
            public void run()
            {
            	InputStream is = null;
            	Cursor cursor = null;
                Bitmap fixBmP;
                Bitmap bmp = null;
            	
            	try
                {	
            		// A non-numeric id throws here. The outer catch reports the failure through
            		// errorCallback instead of callback.
            		Uri bmpUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(id));
                    String[] columns = {MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
                    // Querying the id URI returns the single row for that image, if it exists.
                    cursor = Cocos2dxHelper.getActivity().getContentResolver().query(bmpUri, columns, null, null, null);
                    cursor.moveToFirst();
                    
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String date = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    
                    // Closed as soon as the three values are read. The close in the outer finally
                    // covers the case where a failure happens before this line.
                    cursor.close();
                    
	            	// カメラで撮られた日付の取得
                    ExifInterface ei = null;
            		try {
            		    ei = new ExifInterface(path);
            		} catch (IOException e) {
            		}
            		
            		String photoDate = getPhotoDate(ei != null ? ei.getAttribute(ExifInterface.TAG_DATETIME) : null, date);
                    int rotation = getRotate(ei != null ? ei.getAttribute(ExifInterface.TAG_ORIENTATION) : null);
                    
                    
                    is = Cocos2dxHelper.getActivity().getContentResolver().openInputStream(bmpUri);
                    
                    
                    BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                    imageOptions.inJustDecodeBounds = true;
                    // This bounds-only pass fills outWidth and outHeight without allocating
                    // pixels. It uses up the stream, so the stream has to be reopened for the real
                    // decode.
                    BitmapFactory.decodeStream(is, null, imageOptions);
                    
                    is.close();
                    is = null;
                    
                    DisplayMetrics dm = getDisplayMetrics();
                    
                    // For example, a 4000×3000 photo on a 1080×1920 screen is landscape, so the
                    // result is round(3000 / 1920) = 2.
                    final int imageProcSize = calculateInSampleSize(imageOptions, dm.widthPixels, dm.heightPixels);
                    
                    is = Cocos2dxHelper.getActivity().getContentResolver().openInputStream(bmpUri);
                    imageOptions.inJustDecodeBounds = false;
                    // Adding 1 means every load at least halves each side. In the example, 2
                    // becomes 3, which BitmapFactory rounds down to the power of two 2, giving a
                    // 2000×1500 bitmap.
                    imageOptions.inSampleSize = imageProcSize + 1;
                    
                    bmp = BitmapFactory.decodeStream(is, null, imageOptions);
            		
                    if (rotation != 0) {
                    	Matrix matrix = new Matrix();
                    	matrix.setRotate(rotation);
                    	// Once rotated, the original is recycled and only fixBmP is kept.
                    	fixBmP = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    	
                    	if(bmp != null)
                        {
                        	bmp.recycle();
                        	bmp = null;
                        }
                    }
                    else {
                    	// With no rotation, fixBmP and bmp refer to the same bitmap.
                    	fixBmP = bmp;
                    }
                    
                    ByteArrayOutputStream bos = null;	
                    try {
    	        		    
            			bos = new ByteArrayOutputStream();
            			fixBmP.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            			byte[] b = bos.toByteArray();
            			
                        // Only one image is sent, so the boolean result is not used.
                        callback(readerTag,
                        		 b, b.length,
                                 title,
                                 fixBmP.getWidth(),
                                 fixBmP.getHeight(),
                                 id,
                                 photoDate);

                    } finally {
                    	if (fixBmP != null) {
                    		fixBmP.recycle();
                    	}
                    	
                    	if (bos != null) {
                    		try {
                    			bos.close();
                    		} catch (IOException e) {
                    			
                    		}
                    	}
                    }
                }
            	catch(Exception e)
            	{
            		// Reached on a non-numeric id, a missing row, an unreadable stream, or a
            		// failed decode, rotation or encode.
            		errorCallback(readerTag);
            	}
            	finally
            	{
            		if (bmp != null) {
            			bmp.recycle();
            		}

            		if (cursor != null) {
            			cursor.close();
            		}

        			if(is != null)
        			{
        				try{
        					is.close();
        				} catch (Exception e) {
        					
        				}
        			}
        		}
            }
        });
        loadThread.quitSafely();
	}
	
	// On a new thread, decodes one photo at the same reduced size as load and applies its EXIF
	// rotation. It then cuts out a crop rectangle given in zoomed view coordinates and sends the
	// crop through trimCallback as a quality-70 JPEG. Any exception ends in trimErrorCallback.
	public static void preTrimming(final int readerTag,
			final String id,
			final float width,
			final float height,
			final float zoom,
			final float cropRectOriginX,
			final float cropRectOriginY,
			final float cropRectSizeWidth,
			final float cropRectSizeHeight)
	{
		HandlerThread trimmingThread = new HandlerThread("trimmingThread");
        trimmingThread.start();
        Handler trimmingThreadHandler = new Handler(trimmingThread.getLooper());
        
        trimmingThreadHandler.post(new Runnable()
        {
            public void run()
            {
            	InputStream is = null;
            	Cursor cursor = null;
                Bitmap fixBmP;
                Bitmap bmp = null;
            	
                try
                {	
            		Uri bmpUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(id));
                    String[] columns = {MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
                    cursor = Cocos2dxHelper.getActivity().getContentResolver().query(bmpUri, columns, null, null, null);
                    cursor.moveToFirst();
                    
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    
                    cursor.close();
                    
                    ExifInterface ei = null;
            		try {
            		    ei = new ExifInterface(path);
            		} catch (IOException e) {
            		}
            		
                    int rotation = getRotate(ei != null ? ei.getAttribute(ExifInterface.TAG_ORIENTATION) : null);
                    
                    
                    is = Cocos2dxHelper.getActivity().getContentResolver().openInputStream(bmpUri);
                    
                    
                    BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                    imageOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, imageOptions);
                    
                    is.close();
                    is = null;
                    
                    DisplayMetrics dm = getDisplayMetrics();
                    
                    final int imageProcSize = calculateInSampleSize(imageOptions, dm.widthPixels, dm.heightPixels);
                    
                    is = Cocos2dxHelper.getActivity().getContentResolver().openInputStream(bmpUri);
                    imageOptions.inJustDecodeBounds = false;
                    // The same extra 1 as in load, so the bitmap used for cropping is at most half
                    // the photo's size on each side.
                    imageOptions.inSampleSize = imageProcSize + 1;
                    
                    bmp = BitmapFactory.decodeStream(is, null, imageOptions);
            		
                    if (rotation != 0) {
                    	Matrix matrix = new Matrix();
                    	matrix.setRotate(rotation);
                    	fixBmP = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    	
                    	if(bmp != null)
                        {
                        	bmp.recycle();
                        	bmp = null;
                        }
                    }
                    else {
                    	fixBmP = bmp;
                    }
                    
                    // The stream is closed once the decode is done. Setting it to null keeps the
                    // outer finally from closing it again.
                    is.close();
                    is = null;
                    
                    ByteArrayOutputStream bos = null;
                    
                    Bitmap trimmingBmp = null;
                    
                    try {
        	        		
                    	bos = new ByteArrayOutputStream();
                    	
                    	// Re-encoding at quality 100 gives BitmapRegionDecoder an encoded stream
                    	// in which the rotation is already applied.
                    	fixBmP.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    	
                    	InputStream trimmingStream = new ByteArrayInputStream(bos.toByteArray());
                    	
                    	
                    	// With isShareable set to true, the decoder may keep a reference to the
                    	// input instead of copying it.
                    	BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(trimmingStream, true);
                    	
                    	// ratio between the decoded bitmap and the zoomed view size
                    	float rx = fixBmP.getWidth() / (width *  zoom);
                    	// For example, a bitmap 1000 pixels wide shown at width 500 with zoom 2
                    	// gives rx = 1000 / 1000 = 1. Both ratios must be read before fixBmP is
                    	// recycled below.
                    	float ry = fixBmP.getHeight() / ( height * zoom );

                    	// Released before the region decode to lower peak memory. From here on the
                    	// decoder works from the JPEG bytes alone.
                    	if(fixBmP != null)
            			{
                    		fixBmP.recycle();
            				fixBmP = null;
            			}

						// Scales the crop origin and size from view units into bitmap pixels. With
						// rx = 2, an origin of 50 and a width of 100 give left 100 and right 300.
						// The int casts truncate toward zero.
						Rect trimmingRect = new Rect((int)(cropRectOriginX * rx),
														(int)(cropRectOriginY * ry),
														(int)((cropRectOriginX * rx) + (cropRectSizeWidth * rx)),
														(int)((cropRectOriginY * ry) + (cropRectSizeHeight * ry)));
						
						// The region is shrunk again by the plain sample size, without the extra
						// 1. BitmapFactory treats 0 and 1 alike as full resolution.
						imageOptions.inSampleSize = imageProcSize;
						trimmingBmp = decoder.decodeRegion(trimmingRect, imageOptions);
						
						// The first buffer's bytes already live in trimmingStream, so the buffer
						// can be replaced by a new one for the output.
						bos.close();
						bos = new ByteArrayOutputStream();
						
						trimmingBmp.compress(Bitmap.CompressFormat.JPEG, 70, bos);
						byte[] b = bos.toByteArray();
                        
						
						trimCallback(readerTag,
	           				 b, b.length,
	           				 trimmingBmp.getWidth(),
	                         trimmingBmp.getHeight());

                    } finally {
                    	if (fixBmP != null) {
                    		fixBmP.recycle();
                    	}
                    	
                    	if (trimmingBmp != null) {
                    		trimmingBmp.recycle();
                    	}
                    	
                    	if (bos != null) {
                    		try {
                    			bos.close();
                    		} catch (IOException e) {
                    			
                    		}
                    	}
                        
                    }
                }
            	catch(Exception e)
            	{
            		trimErrorCallback(readerTag);
            	}
            	finally
            	{
            		if (bmp != null) {
            			bmp.recycle();
            		}

            		if (cursor != null) {
            			cursor.close();
            		}

	    			if(is != null)
	    			{
	    				try{
	    					is.close();
	    				} catch (Exception e) {
	    					
	    				}
	    			}
	    				
        		}
            }
        });
        trimmingThread.quitSafely();
	}
	
	// Follows the same crop flow as preTrimming, but starts from a full-resolution decode. When
	// the large heap class is below HEAP_LIMIT, the image is first scaled to 70%. The crop is
	// encoded at quality 75 and sent through trimCallback, and any exception ends in
	// trimErrorCallback.
	public static void trimming(final int readerTag,
			final String id,
			final float width,
			final float height,
			final float zoom,
			final float cropRectOriginX,
			final float cropRectOriginY,
			final float cropRectSizeWidth,
			final float cropRectSizeHeight)
	{
		HandlerThread trimmingThread = new HandlerThread("trimmingThread");
        trimmingThread.start();
        Handler trimmingThreadHandler = new Handler(trimmingThread.getLooper());
        
        trimmingThreadHandler.post(new Runnable()
        {
            public void run()
            {
            	InputStream is = null;
            	Cursor cursor = null;
                Bitmap fixBmP;
                Bitmap bmp = null;
            	
                try
                {	
            		Uri bmpUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(id));
                    String[] columns = {MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
                    cursor = Cocos2dxHelper.getActivity().getContentResolver().query(bmpUri, columns, null, null, null);
                    cursor.moveToFirst();
                    
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    
                    cursor.close();
                    
                    ExifInterface ei = null;
            		try {
            		    ei = new ExifInterface(path);
            		} catch (IOException e) {
            		}
            		
                    int rotation = getRotate(ei != null ? ei.getAttribute(ExifInterface.TAG_ORIENTATION) : null);
                    
                    
                    is = Cocos2dxHelper.getActivity().getContentResolver().openInputStream(bmpUri);
                    
                    
                    BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                    imageOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, imageOptions);
                    
                    is.close();
                    
                    is = Cocos2dxHelper.getActivity().getContentResolver().openInputStream(bmpUri);
                    imageOptions.inJustDecodeBounds = false;
                    // Decodes at full resolution. inPreferQualityOverSpeed asks the decoder to
                    // favour accuracy over speed.
                    imageOptions.inSampleSize = 1;
                    imageOptions.inPreferQualityOverSpeed = true;
                    
                    bmp = BitmapFactory.decodeStream(is, null, imageOptions);
                    
            		
                    // A device that reports 96 takes the scaled branch, and one that reports 256
                    // keeps full size.
                    int heapSize = getHeapSize();
                    
                    // on devices with a small heap the full-size image is scaled down
                    if (heapSize < HEAP_LIMIT) {
                    	
                    	Matrix matrix = new Matrix();
                    	
                    	if (rotation != 0) {
                    		matrix.setRotate(rotation);
                    	}
                    	
                    	// postScale is applied after the rotation. A 4000×3000 photo with
                    	// orientation 6 turns into 3000×4000 and then into 2100×2800.
                    	matrix.postScale(0.7F, 0.7F);
                    	fixBmP = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    	
                    	if(bmp != null)
                        {
                        	bmp.recycle();
                        	bmp = null;
                        }
                    	
                    }
                    else {
                    	if (rotation != 0) {
                    		Matrix matrix = new Matrix();
                        	matrix.setRotate(rotation);
                        	// The same rotate-then-recycle step as in the scaled branch, only
                        	// without the 70% factor.
                        	fixBmP = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                        	if(bmp != null)
                            {
                            	bmp.recycle();
                            	bmp = null;
                            }
                    	}
                    	else {
                    		fixBmP = bmp;
                    	}
                    }
                    
                    is.close();
                    is = null;
                    
                    ByteArrayOutputStream bos = null;
                    
                    Bitmap trimmingBmp = null;
                    
                    try {
        	        		
                    	bos = new ByteArrayOutputStream();
                    	
                    	fixBmP.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    	
                    	InputStream trimmingStream = new ByteArrayInputStream(bos.toByteArray());
                    	
                    	
                    	// The region decoder reads the quality-100 JPEG, so its coordinates match
                    	// fixBmP, whether or not that bitmap was rotated or scaled.
                    	BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(trimmingStream, true);
                    	
                    	// ratio between the decoded bitmap and the zoomed view size
                    	float rx = fixBmP.getWidth() / (width *  zoom);
                    	float ry = fixBmP.getHeight() / ( height * zoom );

                    	if(fixBmP != null)
            			{
                    		fixBmP.recycle();
            				fixBmP = null;
            			}

						Rect trimmingRect = new Rect((int)(cropRectOriginX * rx),
														(int)(cropRectOriginY * ry),
														(int)((cropRectOriginX * rx) + (cropRectSizeWidth * rx)),
														(int)((cropRectOriginY * ry) + (cropRectSizeHeight * ry)));
						
						// imageOptions still holds inSampleSize 1, so the region comes out at the
						// full resolution of the re-encoded bitmap.
						trimmingBmp = decoder.decodeRegion(trimmingRect, imageOptions);
						
						bos.close();
						bos = new ByteArrayOutputStream();
						
						// Quality 75 here, slightly higher than the 70 used in preTrimming.
						trimmingBmp.compress(Bitmap.CompressFormat.JPEG, 75, bos);
						byte[] b = bos.toByteArray();
                        
						
						trimCallback(readerTag,
		           				 b, b.length,
		           				 trimmingBmp.getWidth(),
		                         trimmingBmp.getHeight());

                    } finally {
                    	if (fixBmP != null) {
                    		fixBmP.recycle();
                    	}
                    	
                    	if (trimmingBmp != null) {
                    		trimmingBmp.recycle();
                    	}
                    	
                    	if (bos != null) {
                    		try {
                    			bos.close();
                    		} catch (IOException e) {
                    			
                    		}
                    	}
                        
                    }
                }
            	catch(Exception e)
            	{
            		trimErrorCallback(readerTag);
            	}
            	finally
            	{
            		if (bmp != null) {
            			bmp.recycle();
            		}

            		if (cursor != null) {
            			cursor.close();
            		}

	    			if(is != null)
	    			{
	    				try{
	    					is.close();
	    				} catch (Exception e) {
	    					
	    				}
	    			}
	    				
        		}
            }
        });
        trimmingThread.quitSafely();
	}
	
	// Returns the DATA column of the first row for the given content URI, or null when there is no
	// row.
	public static String getPath(Uri uri) {
        // Uses the current activity as the context for the lookup.
        return Cocos2dxPhotoWriter.getPath(Cocos2dxHelper.getActivity(), uri);
    }
	
	// Returns the photo date as a yyyy-MM-dd string in the default time zone. With no EXIF date,
	// addDate is read as whole seconds since the epoch and multiplied by 1000. If that parse
	// fails, addDate is returned unchanged, and null stays null. An EXIF date is parsed with the
	// colon-separated EXIF pattern. If that parse fails, date keeps its initial value and addDate
	// is not used.
	public static String getPhotoDate(String exifDate, String addDate)
	{
		Calendar cal = Calendar.getInstance();
		String date="";
		
		if( exifDate == null){
			
            date = addDate;
            
            try {
            	cal.setTimeInMillis(Long.parseLong(addDate) * 1000);
				date = new SimpleDateFormat(DATE_FORMAT).format(cal.getTime());
			}catch (Exception e) {}     
		}
		else
		{
			try
			{
				long dateTimeLong = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exifDate).getTime();
				cal.setTimeInMillis(dateTimeLong);
				
				date = new SimpleDateFormat(DATE_FORMAT).format(cal.getTime());
			}
			catch (Exception e)
			{
				
			}
		}

        return date;
	}
	
	// Turns an EXIF orientation into the clockwise degrees to rotate: 6 gives 90, 3 gives 180 and
	// 8 gives 270. It accepts either the bare digit or the "Orientation: n" form, ignoring case.
	// Null, 1, the mirrored values such as 2, 4, 5 or 7, and anything else give 0, so no mirroring
	// is undone.
	public static int getRotate(String orientation)
	{
		int rotate = 0;
		
		if (orientation == null) {
			return rotate;
		}
		
		if (orientation.equalsIgnoreCase("Orientation: 6") || orientation.equalsIgnoreCase("6")) {
            rotate = 90;
        } else if (orientation.equalsIgnoreCase("Orientation: 1") || orientation.equalsIgnoreCase("1")) {
            rotate = 0;
        } else if (orientation.equalsIgnoreCase("Orientation: 8") || orientation.equalsIgnoreCase("8")) {
            rotate = 270;
        } else if (orientation.equalsIgnoreCase("Orientation: 3") || orientation.equalsIgnoreCase("3")) {
            rotate = 180;
        }
		
		return rotate;
	}
	
	// Gets the metrics of the default display from the window service. load and preTrimming use
	// its widthPixels and heightPixels as the target size in calculateInSampleSize.
	public static DisplayMetrics getDisplayMetrics() {
        WindowManager wm = (WindowManager) Cocos2dxActivity.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics;
	}
	
	// Returns 1 when the image fits the requested size on both axes. Otherwise it divides the
	// image's shorter side by the requested size on that same axis and rounds: landscape images
	// use height / reqHeight, all others width / reqWidth. For example, 3000×4000 against
	// 1080×1920 gives round(2.78) = 3. The result can be 0 when only the longer side is too big,
	// as 3000×500 gives round(500 / 1920) = 0.
	public static int calculateInSampleSize(BitmapFactory.Options pOptions, int pReqWidth, int pReqHeight)
	{
		final int imageHeight = pOptions.outHeight;
		final int imageWidth = pOptions.outWidth;
		int sampleSize = 1;
		if (imageHeight > pReqHeight || imageWidth > pReqWidth)
		{

			if (imageWidth > imageHeight)
			{
				sampleSize = Math.round((float)imageHeight / (float)pReqHeight);
			}
			else
			{
				sampleSize = Math.round((float)imageWidth / (float)pReqWidth);
			}
		}
		return sampleSize;
	}
	
	// Returns the heap size in megabytes that the device grants an app asking for a large heap.
	// trimming compares it with HEAP_LIMIT.
	public static int getHeapSize() {
		ActivityManager activityManager = (ActivityManager) Cocos2dxHelper.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		return activityManager.getLargeMemoryClass();
	}
	
	// Implemented in native code and receives the JPEG bytes with their length, size and labels.
	// groups and thumbnails go on only while it returns true, and load ignores the result.
	private static native boolean callback(final int readerTag,
										   final byte[] buff,
			                               final int size,
		                                   final String title,
                                           final float width,
                                           final float height,
                                           final String id,
                                           final String date);
	
	// Asked once per row in thumbnails; a true result skips that photo without decoding it.
	private static native boolean isReadCallback(final int readerTag,
			final String id);
	
	private static native void authErrorCallback(final int readerTag);
	
	// Called by load when any step throws.
	private static native void errorCallback(final int readerTag);
	
	// Called by preTrimming and trimming when any step throws.
	private static native void trimErrorCallback(final int readerTag);

	// Receives the cropped JPEG bytes, their length, and the crop's width and height in pixels.
	private static native void trimCallback(final int readerTag,
										   final byte[] pictureData,
			                               final int size,
		                                   final float width,
                                           final float height);
}
