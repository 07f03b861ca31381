/*
 * Static helpers that move attachment files between content providers, app assets and an app
 * folder on external storage, falling back to the private internal files directory when that
 * folder can't be used. ContentResolver queries turn a Uri into a path, size, MIME type, display
 * name or orientation. Images can be shrunk to fit a 720x1280 box and a JPEG byte budget, or made
 * into small rotated thumbnails. In copyAndResize, the name and extension are resolved first, then
 * either resized bytes or the raw stream is chosen; createOutFileInAppDir opens the target after
 * getAppStorageDir checks mount state and free space, and copyStreamFully writes it. Every
 * attachment name starts with getAttachmentPrefix, which is how deleteOldAttachments and its
 * filter pick one account's files.
 */
package com.zalneren.callsautoresponder.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.logging.Logger;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.Attachment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtils {
        /**
         * Single-column projection for getContentSize, which reads the size back by column name
         * rather than position.
         */
        private static final String[] SIZE_PROJECTION = {
            MediaStore.Images.Media.SIZE
       };
            /**
             * Projection for getDataPath, which reads the path from column 0, so this must stay a
             * one-element array.
             */
            private static final String[] DATA_PROJECTION = {
            MediaStore.Images.Media.DATA
        };
    //stream writer buffer size
	private static final int BUFFER_SIZE = 2048;
    
	/**
	 * Returns the byte size, or -1 when nothing usable was found. Content URIs ask the provider
	 * for a size and also look up the file path; other schemes use the Uri path directly.
	 * Exceptions are only logged, so the checks after the try still act on whatever size and path
	 * were reached.
	 */
	public static long getOriginalImageSize(Context context, Uri contentUri) {
		long size = 0l;
		String path = null;
		
		try {
			if (ContentResolver.SCHEME_CONTENT.equals(contentUri.getScheme())) {
		            size = getContentSize(context, contentUri);
		            
		            path = FileUtils.getDataPath(context, contentUri);
		            // Only an exact 0 triggers this file-length fallback; a -1 from getContentSize
		            // skips it and is handled after the try. A null path makes the File
		            // constructor throw NullPointerException, which the catch below absorbs.
		            if (size == 0)
		            	size = (int) new File(path).length();
		            
		            if (Logger.enabled) Logger.logVerbose("FileUtils", "path=" + path);
			} else {
				path = contentUri.getPath();
			}
		} catch (Exception e) {
			if (Logger.enabled) Logger.logException("FileUtils", "getOriginalImageSize", e);
		}

		// Order of fallbacks: a known path wins when size is 0 or -1, a positive size is returned
		// as is, and anything else is -1. For example, a failed query with no path leaves size 0
		// and path null, giving -1.
		if (size <= 0 && !TextUtils.isEmpty(path)) {
			return new File(path).length();
		} else if (size > 0) {
			return size;
		} else {
			return -1;
		}
	}
	 public static String getRealPathFromUri(Uri contentUri, ContentResolver cr) {
		    
		 if (isExistingLocalFile(contentUri)) {
			 return contentUri.toString().replace("file:", "").replace("///", "/");
		 }

		 Cursor cursor = null;
		 try { 
		      String[] proj = { MediaStore.Images.Media.DATA };
		      cursor = cr.query(contentUri, proj, null, null, null);
		      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		      // The result of moveToFirst is ignored; an empty or null cursor makes the next call
		      // throw, which the catch turns into a null return.
		      cursor.moveToFirst();
		      return cursor.getString(column_index);
		 } catch (Exception e) {
			 if (Logger.enabled) Logger.logException("FileUtils", "getRealPathFromURI", e);
		 } finally {
			 if (cursor != null)
				 cursor.close();
		 }
		 
		 return null;
	 }
	 
	 /**
	  * Returns JPEG bytes of the image scaled to fit 720x1280 and compressed toward a budget of
	  * 120832 bytes, or null when the stream can't be opened or no bitmap decodes. The work has
	  * three stages: a bounds-only read, a decode (full size, or sampled with retries when the
	  * image is larger than the box), and a compression loop that lowers JPEG quality.
	  */
	 public static byte[] getResizedImageData2(Context context, Uri attachmentUri) {

		 if (Logger.enabled) Logger.logWarning("FileUtils", "getResizedImageData()");
		 ContentResolver cr = context.getContentResolver();		 
		 
		 InputStream fis = null; // file input stream
		 float initialScaleFactor = 1f;

		 
		 //get original image width and length		 
		 int originalImgWidth = -1;
		 int originalImgHeight = -1;
		 
		 try {
			fis = cr.openInputStream(attachmentUri);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Bounds-only decoding fills outWidth and outHeight without allocating pixels. If
			// opening the stream fails, both stay -1, and the image is later treated as fitting
			// the box.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, opts);
			originalImgWidth = opts.outWidth;
			originalImgHeight = opts.outHeight;

		} catch (FileNotFoundException e1) {
			if (Logger.enabled) {Logger.logException("FileUtils", "IOException caught while opening stream", e1);}
		} finally {
			if (fis != null) {
				try {fis.close();} catch(IOException ie) {}
			}
		}
		 
		 
		 //check if size is 100% out of limits
		 while (true) {
			 if (originalImgWidth * initialScaleFactor > 720 || originalImgHeight * initialScaleFactor > 1280) {
				 initialScaleFactor *= 0.75f;
				 continue;
			 }
			 break;
		 }

		 if (Logger.enabled) { 
			 Logger.logWarning("FileUtils", "getResizedImageData: wlimit=720, hlimit=1280, originalImgWidth=" + originalImgWidth
					 + ", originalImgHeight=" + originalImgHeight + ", initialScaleFactor=" + initialScaleFactor + ", mUri=" + attachmentUri);
		 }
		 Bitmap image = null;
		 int sampleSize = 1;
		 float ratio = 1f; // width to height ratio of the decoded image
		 BitmapFactory.Options opts = new BitmapFactory.Options(); // options to be able to scale image down if necessary

		 try {
			 // This branch is taken for images already within the box and for the -1 sizes left by
			 // a failed bounds read. It decodes at full resolution, and the ratio comes from the
			 // decoded dimensions.
			 if (originalImgHeight <= 1280 && originalImgWidth <= 720) {
				 try {
					 fis = cr.openInputStream(attachmentUri);
					 opts.inSampleSize = 1;
					 image = BitmapFactory.decodeStream(fis, null, opts);
					 ratio = (float)opts.outWidth/(float)opts.outHeight;
				 } finally {
					 if (fis != null) {
						 try { fis.close(); } catch (IOException e) {}
					 }
				 }
			 } else {
				 //use fast calculation to get the right sample size
				 try {
					 if (Logger.enabled) { 
						 Logger.logWarning("FileUtils", "starting fast sample size calculation with sample size of " 
								 + sampleSize);
					 }
					 fis = cr.openInputStream(attachmentUri);

					 // A second bounds-only pass feeds calculateInSampleSize. inJustDecodeBounds
					 // must be reset to false, or the decodes below would return no pixels. On any
					 // failure the sample size falls back to 1.
					 opts.inJustDecodeBounds = true;
					 BitmapFactory.decodeStream(fis, null, opts);
					 sampleSize = calculateInSampleSize(opts, 720, 1280);
					 opts.inJustDecodeBounds = false;
					 if (Logger.enabled) { 
						 Logger.logWarning("FileUtils", "fast sample size calculation returned sample size of " 
								 + sampleSize);
					 }
				 } catch (Exception e) {
					 sampleSize = 1;
					 if (Logger.enabled) {
						 Logger.logException("FileUtils", "could not perform fast sample size calculation", e);
					 }			 
				 } finally {
					 if (fis != null) {
						 try { fis.close(); } catch (IOException e) {}
					 }
				 }

				 // Makes up to four decode attempts. Each OutOfMemoryError doubles inSampleSize
				 // (1, 2, 4, 8), while a null result without an error stops at once. A decoded
				 // bitmap is scaled to fit the box with its aspect kept. For example, 3000x4000
				 // has ratio 0.75; 0.75*1280 = 960 > 720, so the width is fixed at 720, giving
				 // 720x960.
				 int decodeAttempt = 1;
				 do {
					 opts.inSampleSize = sampleSize;
					 try {
						 fis = cr.openInputStream(attachmentUri);
						 image = BitmapFactory.decodeStream(fis, null, opts);
						 if (image == null) {
							 break;
						 }

						 ratio = (float)opts.outWidth/(float)opts.outHeight;

						 if ((int)(ratio * 1280)  <= 720) {
							 image = Bitmap.createScaledBitmap(image, (int)(ratio * 1280),  1280, false);
						 }
						 else {
							 image = Bitmap.createScaledBitmap(image,  720,  (int)(720 / ratio), false);
						 }
					 } catch (OutOfMemoryError e) {
						 if (Logger.enabled) { 
							 Logger.logWarning("FileUtils", "getResizedImageData: img too large to decode (OutOfMemoryError), may try with larger sampleSize. Curr sampleSize=" + sampleSize);
						 }
						 sampleSize *= 2;
					 } finally {
						 if (fis != null) {
							 try { fis.close(); } catch (IOException e) {}
						 }
					 }
					 decodeAttempt++;
				 } while (image == null && decodeAttempt < 5);
			 }
		 } catch (FileNotFoundException e) {
			 if (Logger.enabled) { 
				 Logger.logException("FileUtils", "getResizedImageData.FileNotFoundException", e);
			 }	
			 // can't really do much to recover
			 return null;
		 }

		 if (image == null) {
			 return null;
		 }

		 int maxSize = 120832; // byte limit of the compressed image

		 if (Logger.enabled) { Logger.logInfo("FileUtils", "getResizedImageData: byteLimit = " + maxSize); }

		 int quality = 95; // image quality
		 ByteArrayOutputStream baos = null; // stream to hold scaled image data
		 int attempt = 1;
		 // Runs up to four compression passes and stops once the output fits the budget. The
		 // target size comes from the ratio and the same fixed box each pass, so it does not
		 // shrink between passes; the byte size falls through quality instead. Quality carries
		 // over between passes.
		 while ((baos == null || baos.size() > maxSize) && attempt < 5) {
			 try {
				 //scale when the original image is out of limits or the last result was too big
				 if (originalImgWidth > 720 || originalImgHeight > 1280 || baos != null) {
					 if (Logger.enabled) {
						 Logger.logWarning("FileUtils", "getResizedImageData: retry scaling using Bitmap.createScaledBitmap: w="
								 + (int) (originalImgWidth * initialScaleFactor) + ", h=" + (int) (originalImgHeight * initialScaleFactor));
					 }
					 // Same fit rule as in the decode loop, with the branches swapped: wide images
					 // are fixed at width 720, tall ones at height 1280.
					 if ((int)(ratio * 1280) > 720) {
						 image = Bitmap.createScaledBitmap(image, 720, (int)(720 / ratio), false);
					 } else {
						 image = Bitmap.createScaledBitmap(image, (int)(ratio * 1280), 1280, false);
					 }
					 if (image == null) {
						 if (baos != null) {
							 try { baos.close(); } catch (IOException ie) {}
						 }
						 return null;
					 }
				 }
				 baos = new ByteArrayOutputStream(); // output stream to hold compressed image data
				 image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				 int size = baos.size();
				 if (size > maxSize) {
					 // Lowers quality in proportion to the overshoot. For example, quality 95 with
					 // 200000 bytes gives 95*120832/200000 = 57 in integer arithmetic, and the
					 // image is compressed once more at that quality within the same pass.
					 quality = quality * maxSize / size;
					 if (Logger.enabled) { Logger.logWarning("FileUtils", "getResizedImageData: compress(2) w/ quality=" + quality); }
					 baos = new ByteArrayOutputStream();
					 image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				 }
			 } catch (OutOfMemoryError e) {
				 if (Logger.enabled) { Logger.logWarning("FileUtils", "getResizedImageData - image too big (OutOfMemoryError), will try with smaller scale factor, cur scale factor: " + initialScaleFactor); }
			 }

			 if (Logger.enabled) {
				 Logger.logWarning("FileUtils",  "attempt=" + attempt
						 + " size=" + ((baos != null) ? baos.size() : 0) 
						 + " width="+originalImgWidth * initialScaleFactor
						 + " height="+originalImgHeight * initialScaleFactor
						 + " scaleFactor=" + initialScaleFactor
						 + " quality=" + quality);
			 }
			 initialScaleFactor *= 0.75f;
			 attempt++;
		 }
		 // Recycling frees the pixel memory once the bytes are held in baos. The result can still
		 // be over the budget after four passes, and it is null if no compression finished.
		 image.recycle();
		 byte[] imgData;

		 imgData = (baos != null) ? baos.toByteArray() : null;

		 if (baos != null) {
			 try { baos.close(); } catch(IOException ie) {}
		 }
		 return imgData;	    	
	 }
	 
	/**
	 * True only for a non-null Uri whose path part names an existing entry on the filesystem. The
	 * scheme is not checked.
	 */
	public static boolean isExistingLocalFile(Uri uri)
    {
       return (null != uri) &&
	   (!TextUtils.isEmpty(uri.getPath())) &&
	   new File(uri.getPath()).exists();
    }
	
	/**
	 * Content URIs open through the resolver; any other scheme has its path opened as a local
	 * file. Returns null when the file is missing or when the Uri or its path is null. The caller
	 * owns the returned stream and must close it.
	 */
	public static InputStream streamFromUri(Context ctx, Uri uri) {

        try {

            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    return ctx.getContentResolver().openInputStream(uri);
            } else {
                    String path = uri.getPath();
            return new FileInputStream(path);
            }
        } catch (FileNotFoundException ex) {
            if (Logger.enabled) Logger.logException("FileUtils", "streamFromUri FileNotFoundException", ex);
        } catch(NullPointerException e) {
            if (Logger.enabled) Logger.logException("FileUtils", "streamFromUri NullPointerException", e);
        }

        return null;
    }
	 
	 /**
	  * Returns 1 when both sides are within the request, otherwise the smaller of the rounded
	  * height and width ratios. For example, with a width of 4000 and a height of 3000 against
	  * 720x1280, the height ratio is round(2.34) = 2 and the width ratio is round(5.56) = 6, so
	  * the result is 2. The later createScaledBitmap call does the exact fit.
	  */
	 private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			    // Raw height and width of image
			    final int height = options.outHeight;
			    final int width = options.outWidth;
			    int inSampleSize = 1;

			    if (height > reqHeight || width > reqWidth) {
			        // Calculate ratios of height and width to requested height and width
			        final int heightRatio = Math.round((float) height / (float) reqHeight);
			        final int widthRatio = Math.round((float) width / (float) reqWidth);

			        // Choose the smallest ratio as inSampleSize value
			        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			    }

			    return inSampleSize;
			}
	
	 /**
	  * Copies until read returns 0 or -1, then flushes. Neither stream is closed here; callers
	  * close both in their finally blocks.
	  */
	 static private void copyStreamFully(InputStream in, OutputStream out) throws IOException {
		 byte[] buffer = new byte[BUFFER_SIZE];
		 int len;
		 while ((len = in.read(buffer)) >  0) {
			 out.write(buffer, 0, len);
		 }
		 out.flush();
	 }
	 /**
	  * Uses a 1 KB buffer and does not flush or close. Unlike the rest of the class, its verbose
	  * log calls are not guarded by Logger.enabled, so they run for every chunk.
	  */
	 static public void copyFile(InputStream in, OutputStream out) throws IOException {
		    Logger.logVerbose("FileUtils", "copyFile");
		    byte[] buffer = new byte[1024];
		    int len;
		    while((len=in.read(buffer)) > 0){
		    	out.write(buffer, 0, len);
		    	Logger.logVerbose("FileUtils", "copyFile len=" + len);
		    }
		}
	/**
	 * Serialized on the FileUtils class lock. createOutFileInAppDir replaces any existing file of
	 * the same name and appends its absolute path to fullFileName, which becomes the returned
	 * "file:" Uri. Any exception yields null, and both streams are closed either way.
	 */
	static synchronized public Uri copyFileFromAssetsToAppDir(Context context, String filename) {

		FileOutputStream fileOutputStream = null;
		AssetManager assets = context.getAssets();
		StringBuilder fullFileName  = new StringBuilder();
		InputStream inputStream = null;

    			
		try {
			inputStream = assets.open(filename);
			fileOutputStream = FileUtils.createOutFileInAppDir(context, inputStream, "attachments" , filename, fullFileName, true);
			FileUtils.copyStreamFully(inputStream, fileOutputStream);
			
			 return  Uri.parse("file:" + fullFileName.toString());
			
		} catch (Exception e) {
			 if (Logger.enabled) Logger.logException("FileUtils", "copyFileFromAssetsToAppDir exception:", e);
		} finally {
			if (inputStream != null)
				try { inputStream.close(); } catch (IOException e) {}
			
			if (fileOutputStream != null)
				try { fileOutputStream.close(); } catch (IOException e) {}
			
		}
		
		return null;
	}
	/**
	 * Copies an attachment into the attachments folder and returns its "file:" Uri, or null. Mode
	 * 2 stores the bytes from getResizedImageData2; any other mode copies the source stream
	 * unchanged. The orientation is only logged.
	 */
	public static Uri copyAndResize(Context context, int accountId, int mode, Uri uri, int orientation) {
		
	    InputStream inputStream = null;
	    FileOutputStream fos = null;
	    String fname;
	  	String ext;
	  	Uri newFileUri = null;
	  	
	    StringBuilder fullFileName = new StringBuilder();
	    
		try {
			if (Logger .enabled) Logger.logWarning("FileUtils", "copyToAppFolder orientation " + orientation);
			
			fname = getFileName(uri);
			ext  =  getFileExtension(context, uri);
			
			if (Logger.enabled) Logger.logWarning("FileUtils", "copyAndResize fname " + fname + " ext " + ext);
			
			
			StringBuilder sb = new StringBuilder();
			
			sb.append(getAttachmentPrefix(accountId));
			sb.append(fname);			
			
			if (ext != null) {
				sb.append(".");
				sb.append(ext);	
			}
			
			if (Logger.enabled) Logger.logWarning("FileUtils", "Local file name: " + sb);

			if (mode == 2) {
				byte[] data = FileUtils.getResizedImageData2(context, uri);
				if (data == null) {
					return null;
				}

				inputStream = new ByteArrayInputStream(data);

			} else {
				inputStream = FileUtils.streamFromUri(context, uri);
				if (inputStream == null) {
					return null;
				}
			}
		
			fos = FileUtils.createOutFileInAppDir(context, inputStream, "attachments", sb.toString(), fullFileName, true);
			FileUtils.copyStreamFully(inputStream, fos);
			
			newFileUri = Uri.parse("file:" + fullFileName.toString());
			
			} catch (IOException e) {
				if (Logger.enabled) Logger.logException("FileUtils", "copyAndResize:IOException", e);
			}finally {
				 if (inputStream != null){
					try {
						inputStream.close();
					} catch (IOException e) {
					}	 
				 }
				 
				 if (fos != null) {
					 try {
						 fos.close();
					} catch (IOException e) {
					}
					 
				 }
			}

		return newFileUri;

		
	}
	
	//write string to file in the given directory
	public static String writeTextToFile(File appDataDir, String fileName, String dataStr)
	{
		ByteArrayInputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		String filePath;
		File newFile =  null;
		
		try {
			// Writes the UTF-8 bytes of dataStr to appDataDir/fileName and returns the absolute
			// path, or null on IOException. An existing file is deleted and recreated first. The
			// whole text is logged when logging is enabled.
			inputStream = new ByteArrayInputStream(dataStr.getBytes("UTF8"));			
			newFile = new File(appDataDir, fileName);
			
			 if (newFile.exists()) {
		    	   boolean isdeleted = newFile.delete();
		    	   boolean newFileCreated = newFile.createNewFile();
		    	   if (Logger.enabled) Logger.logWarning("FileUtils", "File " + fileName +" exist. Delete old " + isdeleted + " recreating " + newFileCreated);
		       }
			
			fileOutputStream = new FileOutputStream(newFile);			
			
			if (Logger.enabled) Logger.logWarning("FileUtils", "create File " + appDataDir.toString() + File.separator + fileName + " text : "+ dataStr);
			
			copyFile(inputStream, fileOutputStream);
			filePath = newFile.getAbsolutePath();
			
		} catch (IOException e) {
			if (Logger.enabled) Logger.logException("FileUtils", "Create file failed.", e);
			return null;
		} finally {
			if (inputStream != null) {
				try { inputStream.close(); } catch (IOException e) {}
			}
			
			if (fileOutputStream != null) {
				try { fileOutputStream.close(); } catch (IOException e) {}
			}
		}
		return filePath;
	}
	
	/**
	 * Accepts a file only when its name starts with the account prefix and is not one of the names
	 * to keep. Names are matched exactly and case-sensitively. Any exception means the file is
	 * kept.
	 */
	private static class AttachmentsFileFilter implements FileFilter {
		 String prefix;

		 ArrayList<String> names;
		 public AttachmentsFileFilter(String prefix, ArrayList<String> fileNames) {
		     this.prefix = prefix;
		     this.names = fileNames;
		     
		  }
		 @Override
		 public boolean accept(File pathname) {
		     try {
		    	 
		    	 String fileName = pathname.getName();
		    	
		    	 //check file prefix to delete only program attachment files
		    	 if (!fileName.startsWith(prefix)) {
		    		 return false;
		    	 }
		    	 
		    	 //check file name to ignore current attachments
		    	 for (String name : names) {
		    		 if (fileName.equals(name))
		    			 return false;
		    	 }
		    	 return true;
		    	 

		     } catch (Exception e) {
		        if (Logger.enabled) Logger.logException("FileUtils", "AttachmentsFileFilter exception: ", e);
		     }
		     return false;
		   }
		}

	/**
	 * Opens a fresh output file and appends its absolute path to fullFileName, so the caller must
	 * pass an empty builder. It returns null only when inputStream is null. The stream's
	 * available() count is the size used for the free-space check; a count of 0 skips that check.
	 */
	private static FileOutputStream createOutFileInAppDir(Context context, InputStream inputStream,
														  String localDir,
														  String localFilename,
														  StringBuilder fullFileName,
														  boolean isNoMidia)
			throws IOException
	{
		if (inputStream == null) {
			if (Logger.enabled) Logger.logWarning("FileUtils", "InputStream is NULL. Cannot create File in application directory");
			return null;
		}

		if (Logger.enabled) Logger.logWarning("FileUtils", "createOutFileInAplicationDir localDir:" + localDir + " localFilename:" + localFilename  + " isNoMidia:" + isNoMidia);
		FileOutputStream fos;

		File appDataDir = FileUtils.getAppStorageDir(localDir, inputStream.available());

		if (appDataDir != null) {

			if (isNoMidia) {
				//add .nomedia file to prevent files being shown by gallery app
				File noMediaFile = new File(appDataDir+"/.nomedia");
				if (!noMediaFile.exists())
					noMediaFile.createNewFile();
			}

			File newFile = new File(appDataDir, localFilename);

			// An existing file of the same name is deleted, so a copy always replaces the earlier
			// file rather than appending to it.
			if (newFile.exists()) {
				boolean isdeleted = newFile.delete();
				if (Logger.enabled) Logger.logWarning("FileUtils", "Attachment " + localFilename +" exist. Delete it before coping " + isdeleted + ".");
			}

			newFile.createNewFile();
			if (newFile.isDirectory()) {
				if (Logger.enabled) Logger.logWarning("FileUtils", "IS DIRECTORY");
			}

			fos = new FileOutputStream(newFile);
			fullFileName.append(newFile.getAbsolutePath());

		} else {

			// Fallback when external storage is unmounted or too full: a private file in the
			// internal files directory, with its path assembled by hand to match where
			// openFileOutput writes.
			fullFileName.append(context.getFilesDir().getAbsolutePath()).append(File.separator).append(localFilename);
			fos = context.openFileOutput(localFilename, Context.MODE_PRIVATE);

		}

		return fos;
	}
	
	/**
	 * For example, account 7 and attachment 12 give "attach7_12.txt". It shares the prefix used by
	 * deleteOldAttachments, so those files are eligible for cleanup.
	 */
	static public String createAttachmentFileName(long accountId, int attachmentId) {
		
		String fileName = getAttachmentPrefix(accountId) + attachmentId + ".txt";

		if (Logger.enabled) Logger.logWarning("FileUtils", "Create file attachment name: " + fileName);
		
		return fileName;
	}
	
	/**
	 * Runs only while external storage is mounted. It deletes files in the attachments folder that
	 * carry this account's prefix and are not in usedAttachmentFiles, which must hold bare file
	 * names. The trailing underscore keeps accounts apart: "attach1_" does not match "attach10_x".
	 */
	static public void deleteOldAttachments(int accountId, ArrayList<String> usedAttachmentFiles) {
		//Clear old files
		 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			 AttachmentsFileFilter filter = new AttachmentsFileFilter(FileUtils.getAttachmentPrefix(accountId), usedAttachmentFiles);		 
			 File appDataDir = FileUtils.getAppStorageDir("attachments", -1);
			 if (appDataDir.exists()) {
				 File[] listFiles = appDataDir.listFiles(filter);
		    	 if (listFiles != null && listFiles.length > 0) {
		    		 for(File item:listFiles){
		    			 boolean isdelete = item.delete();
		    			 if (Logger.enabled) Logger.logWarning("FileUtils", "Delete Old Attachment file : " + item.getAbsolutePath() + " is " + isdelete);
		    		 }
		    	 }
			 }
		} else {
			 if (Logger.enabled) Logger.logDebug("FileUtils", "SDCARD is unmount. Cannot delete unused files now.");
		 }
	}
	
	/**
	 * Decodes the whole file with the platform default charset. A missing file gives null bytes;
	 * the String constructor then throws, and the catch turns that into a null result.
	 */
	static public String fileToString(String filePath) {
		
		byte[] dataFromFile = null;
		String result = null;
		
		try {
			dataFromFile = readFileBytes(filePath);
			result = new String(dataFromFile);
		} catch (Exception e) {
			if (Logger.enabled) Logger.logException("FileUtils", "fileToString exception", e);
		}

		return result;
	}
	
	/**
	 * Lists every file in the attachments folder with no prefix filter, or returns an empty array
	 * when the folder does not exist.
	 */
	static public File[] getAttachmentFiles() {
		
		File[] fileList = null;
		 File appDataDir = FileUtils.getAppStorageDir("attachments", -1);
		 if (appDataDir.exists()) {
			 fileList = appDataDir.listFiles();
		 } else {
			 fileList = new File[]{};
		 }	
		return fileList;
	} 
	
	  /**
	   * These four aliases pass both arguments straight to getAppStorageDir.
	   */
	  static public File getAppDirectory(String localDirName, int fileSize) { return getAppStorageDir(localDirName, fileSize); }
	  static public File getDirectory(String localDirName, int fileSize) { return getAppStorageDir(localDirName, fileSize); }
	  static public File getExportDirectory(String localDirName, int fileSize) { return getAppStorageDir(localDirName, fileSize); }
	  static public File getStorageDir(String localDirName, int fileSize) { return getAppStorageDir(localDirName, fileSize); }

	  /**
	   * Returns the external-storage app folder (named by the application), or its localDirName
	   * subfolder, creating either as needed. It returns null when storage is not mounted, or when
	   * fileSize is positive and at least the free bytes. For example, 5000 bytes against 1 free
	   * block of 4096 gives 5000 >= 4096, so the result is null. A fileSize of 0 or less skips the
	   * check.
	   */
	  static public File getAppStorageDir(String localDirName, int fileSize) {

	    	File retDir = null;
	    	
	    	String state = Environment.getExternalStorageState();
	    	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
	    	

	    	boolean enoughSpace = true;

	    	if (fileSize > 0) {
		    	long blockSize = stat.getBlockSize();
		    	long availableBlocksCount = stat.getFreeBlocks();
		    	if (fileSize >= (availableBlocksCount * blockSize)) {
		    		enoughSpace = false;
		    	}
	    	}

	        if (Environment.MEDIA_MOUNTED.equals(state) && enoughSpace) {
	            // check for directory
	        	File rootDataDir =  Environment.getExternalStorageDirectory();
	        	File appDataDir = new File(rootDataDir, CallsAutoresponderApplication.getAppFolderName(CallsAutoresponderApplication.getAppContext()));
	          if (!appDataDir.exists()) {            
	              boolean isdir = appDataDir.mkdirs();              
	              if (Logger.enabled) Logger.logWarning("FileUtils", "Created app folder " + appDataDir.getAbsolutePath() + " result=" + isdir);
	          } 
	          
	          if (!TextUtils.isEmpty(localDirName)) {
	        	  File subDataDir = new File(appDataDir, localDirName);
	        	  if (!subDataDir.exists()) {            
	        		  subDataDir.mkdirs();
	        		  if (Logger.enabled) Logger.logWarning("FileUtils", "Created app subfolder folder " + subDataDir.getAbsolutePath());
	        	  } 
	        	  retDir = subDataDir;
	          } else {
	        	  retDir = appDataDir;
	          }
	        } 

	        return retDir;
	    }
	  
	/**
	 * For example, account 5 gives "attach5_". Every attachment name and the cleanup filter depend
	 * on this exact format.
	 */
	static public String getAttachmentPrefix(long accountId) {
		String prefix = "attach"+accountId+"_";
		return prefix;
	}
	 
	/**
	 * attempts only counts decodes that finish without an OutOfMemoryError. The loop ends after
	 * one bitmap or three null results, and each OutOfMemoryError doubles inSampleSize (1, 2, 4,
	 * …) without counting. Any other exception returns null.
	 */
	private static Bitmap decodeBitmapWithRetry(Context context, Uri uri) throws FileNotFoundException {

		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options(); 	
		
		InputStream fis = null;
		
		int sampleSize = 1;
		int attempts = 0;
		int retryCount  = 3;

		while (bitmap == null && attempts < retryCount) {

			try {
				if (Logger.enabled) Logger.logWarning("FileUtils", "Try create bitmap sampleSize: " + sampleSize + " attempts " + attempts);
				opts.inSampleSize = sampleSize;
				fis = context.getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(fis, null, opts);
				attempts++;
			} catch (OutOfMemoryError e) {
				sampleSize = sampleSize * 2;
				if (Logger.enabled) Logger.logWarning("FileUtils", "OutOfMemoryError creating bitmap. sampleSize: " + sampleSize);
			} catch (Exception e) {
				if (Logger.enabled) Logger.logWarning("FileUtils", "Exception : " + e.getMessage());
				return null;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}

		}
		 return bitmap;

	}
	
	/**
	 * Decodes the image and scales it to fit a 200x200 box, then rotates it by the orientation.
	 * The orientation is looked up through MediaStore only when orientationParam is negative. On
	 * an IOException or Error, it returns whatever bitmap it held at that point, which may be
	 * unscaled or unrotated.
	 */
	public static Bitmap createThumbnail(Context context, Uri uri, int orientationParam) {
		
		Bitmap bitmap = null;
		try {			
	
			bitmap = decodeBitmapWithRetry(context, uri);
			if (bitmap == null) return null;

			int orientation = 0;
			//Check Orientation for rotation
			if (orientationParam < 0) {
				orientation = FileUtils.getImageOrientation(context, uri);
			} else {
				orientation = orientationParam;
			}
			
			if (Logger.enabled) Logger.logWarning("FileUtils", "orientation: " + orientation);
			
			Float ratio = bitmap.getWidth()/(float)bitmap.getHeight();
			if (Logger.enabled) Logger.logWarning("FileUtils", "createScaledBitmap ratio: " + ratio);

			// A ratio of 1 or less (portrait or square) fixes the height at 200. For example,
			// 3000x4000 has ratio 0.75 and becomes 150x200, while 4000x3000 becomes 200x150.
			if ((int)(ratio * 200)  <= 200) {
				
				 bitmap = Bitmap.createScaledBitmap(bitmap, (int)(ratio * 200),  200, false);
			 }
			 else {
				 bitmap = Bitmap.createScaledBitmap(bitmap,   200,  (int)(200 / ratio), false);
			 }
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			
			if (Logger.enabled) Logger.logWarning("FileUtils", "rotate Bitmap orientation: " + orientation);

			// The rotation is in degrees, and filtering is on, so the output is smoothed.
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			
		} catch (IOException e) {
			if (Logger.enabled) Logger.logException("FileUtils", "Image resize error FileNotFoundException :",e);
			return bitmap;
		} catch (Error e) {
			if (Logger.enabled) Logger.logException("FileUtils", "Image resize error :",e);
			return bitmap;
		}
	}
	
	/**
	 * Returns null when the file does not exist. Otherwise it sizes the buffer to the file length
	 * and fills it with a single read call.
	 */
	static private byte[] readFileBytes(String filePath) throws IOException {
		File file = new File(filePath);
		FileInputStream fis = null;
		byte[] fileContent = null;
		if (file.exists()) {
			try {
				fis = new FileInputStream(file);
				fileContent = new byte[(int) file.length()];
				fis.read(fileContent);
				fis.close();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
			
		}
		return fileContent;
	}
	
	 /**
	  * Extension derived from the provider's MIME type through Attachment's mapping. Returns null
	  * when no MIME type is found.
	  */
	 public static String getFileExtension(Context context, Uri uri) {
         
          if (Logger.enabled) Logger.logWarning("FileUtils", "getFileExtention uri : " + uri.toString());
         
          String mimeType = getMimeType(context, uri);
          if (mimeType == null) {
        	  return null;
          }
         
          final String ext = Attachment.getExtensionFromMimeType(mimeType);
          return ext;
    }
	/**
	 * Reads the MIME_TYPE column from the first row. Returns null when the cursor is null or
	 * empty, or when the query throws.
	 */
	public static String getMimeType(Context context, Uri uri) {

        Cursor cursor = null;
        try {
                cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.MIME_TYPE }, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                        String type = cursor.getString(0);
                     
                        if (Logger.enabled) Logger.logWarning("FileUtils", "Mimetype : " + type);
                       
                        return type;
                }

        } catch (Exception e) {
        	if (Logger.enabled) Logger.logException("FileUtils", "Error get mime type", e);

        } finally {
                if (cursor != null)
                        cursor.close();
        }
        
        if (Logger.enabled) Logger.logWarning("FileUtils", "Mimetype not found. Return null.");
        return null;
    }
	

    public static String getFileName(Uri uri) {
        
     
        String fname = null;
        try {
                File f = new File(uri.toString());
                fname = f.getName();
               
            } catch (Exception e) {
                if (Logger.enabled) Logger.logWarning("FileUtils", "Error extract file name");              
        }

        return fname;
    }

    
    /**
     * For example, "/sdcard/a/b.jpg" gives "b.jpg", and a path with no separator is returned as
     * is. A null path throws NullPointerException.
     */
    public static String getNameFromPath(String path) {

    	if (path.contains(File.separator)) {
			return path.substring(path.lastIndexOf(File.separator) + 1, path.length());
		} else {
			return path;
		}
	}

    /**
     * Uses the Uri's path as a local file path. Returns the file length when the file exists,
     * otherwise -1.
     */
    public static long getFileSizeFromPath(Uri uri) {
        
        String uriStr = uri.getPath();

        long fileSize = -1;

        final File localFile = new File(uriStr);
        if (localFile.exists()) {
        	if (Logger.enabled) Logger.logVerbose("FileUtils", "file EXIST=" + uriStr + " size=" + localFile.length());
        	fileSize = (int) localFile.length();
        } else {
        	if (Logger.enabled) Logger.logVerbose("FileUtils", "file NOT EXIST=" + uriStr + "uriStr=" + uri.getPath());
        	fileSize = -1;
        }
        return fileSize;	       
    }
       
    
    /**
     * Returns the DATA column of the first row, or null when there is no row, no cursor, or the
     * query throws.
     */
    public static String getDataPath(Context context, Uri uri) {
        
  	  Cursor cursor = null;
        try {
      	  cursor = context.getContentResolver().query(uri, DATA_PROJECTION, null, null, null);
      	 
            if (cursor != null && cursor.moveToFirst()) {
            	String fullPath = cursor.getString(0);
            	return fullPath;
            }

        } catch (Exception e) {
        	if (Logger.enabled) Logger.logException("FileUtils", uri.toString() +" cannot get fullPath" , e);

        } finally {
            if (cursor != null)
                cursor.close();
        }
        
        return null;          
    }
    
    /**
     * Reads SIZE from the first row. When the cursor is null or empty, it falls back to the length
     * of a local file at the Uri path. Any exception, including a null path in that fallback,
     * yields -1.
     */
    public static long getContentSize(Context ctx, Uri uri) {
    	Cursor cursor = null;
    	try {
    		cursor = ctx.getContentResolver().query(uri, SIZE_PROJECTION, null, null, null);
    		  
    		if (cursor != null && cursor.getCount() > 0) {
    			cursor.moveToPosition(0);
    			int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
    			return cursor.getLong(sizeCol);
    			
    		} else {
    			
    			return getFileSizeFromPath(uri);
    			
    		}
    	} catch (Exception e) {
        	if (Logger.enabled) Logger.logException("FileUtils", uri.toString() +" cannot get fullPath" , e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    	
    	return -1l;
    }	
   
	/**
	 * Returns "" only for a null Uri. File URIs use the last path segment; other schemes use
	 * DISPLAY_NAME, falling back to the name part of the real path. The result can be null when
	 * every source fails.
	 */
	public static String getDisplayName(Context context, Uri attachmentUri) {
		//Obtain file name: last path element for file uris, display name otherwise

		String fname = "";
		
		if (attachmentUri == null) return fname;
		
		final String scheme = attachmentUri.getScheme();

		if (!TextUtils.isEmpty(scheme) && scheme.equals(ContentResolver.SCHEME_FILE)) {
			fname = attachmentUri.getLastPathSegment();
			
		} else  {
			Cursor cursor = null;

			try {
				final String[] projection = {
						OpenableColumns.DISPLAY_NAME
				};

				cursor = context.getContentResolver().query(attachmentUri,
						projection, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {

					cursor.moveToPosition(0);
					final int nameCol = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);

					fname = cursor.getString(nameCol);

					if (fname == null) {
						fname = getNameFromPath(getRealPathFromUri(attachmentUri, context.getContentResolver()));
					}

				}

				if (fname == null) {
					if (Logger.enabled) Logger.logDebug("FileUtils", "Fail to extract attachment file name");
				}

			} catch (Exception e) {
				if (Logger.enabled) Logger.logException("FileUtils", attachmentUri.toString() + " cannot get media file name", e);				
			}
			finally
			{
				
				if (cursor != null) {
					cursor.close();
				}
			}			
			
		}

		return fname;
	}
	/**
	 * Looks up the MIME type from the extension of the file's path. The result is null when
	 * MimeTypeMap has no mapping for it.
	 */
	public static String getMimeTypeOfFile(File file) {
       
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
       
        if (extension != null)
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return mimeType;
}
  /**
   * Returns the MediaStore ORIENTATION value in degrees, or 0 when there is no row, no cursor, or
   * the query throws. createThumbnail uses it when no orientation is passed in.
   */
  public static int getImageOrientation(Context context, Uri uri){
        int orientation = 0;

        ContentResolver cr = context.getContentResolver();
        try{
            Cursor cursor = cr.query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION},  null, null, null);
            if(cursor != null && cursor.moveToFirst()){
                orientation = cursor.getInt(0);
            }                
            if (cursor != null) {
                cursor.close();
            }

        }catch(Exception e){
        	if (Logger.enabled) Logger.logDebug("FileUtils", "Error get orientation from " + uri);
        }

        return orientation;
  }
}
