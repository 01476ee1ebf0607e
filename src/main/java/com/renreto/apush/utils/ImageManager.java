/*
 * Loads bitmaps from URLs using a memory cache and an on-disk file cache, and writes downloaded
 * images to files. The two getImageFromServer methods answer from a caller-supplied map when they
 * can. Otherwise they start a thread that decodes the cached file or downloads the image, stores
 * the result in the map and posts it through a Handler to the callback on the calling thread. The
 * download helpers write to a .tmp file and rename it afterwards, so the final file name only ever
 * holds a finished copy. The static maps live for the whole process and are shared between calling
 * and loading threads under locks.
 */
package com.renreto.apush.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 获取网络下的图片
 *
 */
public class ImageManager {

	private static final ImageManager loadImageManger = new ImageManager();
	private static boolean saveResult = false;
	
	private ImageManager(){}
	
	public static synchronized ImageManager getInstance(){
		return loadImageManger;
	}
	public interface ImageCallback {
		public void getImage(Bitmap bitmap, String imageUrl);
	}
	
	public Bitmap getImageFromServer(final String imageUrl, final HashMap<String, SoftReference<Bitmap>> cacheBitmap, 
			final boolean isSave, final String pathName, final String fileName, final ImageCallback imageCallback) {
		// A null value marks a load already in progress. A second call for the same URL returns
		// null below without starting another thread, and its callback is never invoked. The map
		// is locked on itself, as the loading threads change it too.
		synchronized (cacheBitmap) {
			if (cacheBitmap.containsKey(imageUrl)) {
				SoftReference<Bitmap> softBitmap = cacheBitmap.get(imageUrl);
				if (softBitmap != null && softBitmap.get() != null) {
					return softBitmap.get();
				} else if (softBitmap == null) {
					return null;
				} else {
					// A soft reference whose bitmap the garbage collector reclaimed is replaced by
					// a placeholder and loaded again below, like a URL never seen before.
					cacheBitmap.put(imageUrl, null);
				}
			} else {
				cacheBitmap.put(imageUrl, null);
			}
		}

		// Created on the calling thread, so handleMessage and the callback run there. The
		// no-argument Handler constructor needs that thread to have a Looper.
		final Handler imageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (imageCallback != null) {
					imageCallback.getImage((Bitmap) msg.obj, imageUrl);   
				}
			}
		};

		new Thread() {
			public void run() {
				// pathName and fileName are joined with no separator, so pathName must end in one.
				// This is the same path loadImageFromUrlAndSave writes to.
				File f = new File(Constant.F_CACHE + pathName + fileName);
				Message msg;
				
				// Any non-empty file counts as cached. If it fails to decode, the entry is dropped
				// and the callback gets null; the image is not downloaded again here.
				if(f.exists() && f.length()!=0){
					Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
					msg = imageHandler.obtainMessage(0, bitmap);
					synchronized (cacheBitmap) {
						if(bitmap != null){
							cacheBitmap.put(imageUrl, new SoftReference<Bitmap>(bitmap));
						}else{
							cacheBitmap.remove(imageUrl);
						}
					}
				}else{
					Bitmap bitmap = null;
					if(isSave){
						bitmap = loadImageFromUrlAndSave(imageUrl, Constant.F_CACHE + pathName, fileName);
					}else{
						bitmap = loadImageFromUrl(imageUrl);
					}
					synchronized (cacheBitmap) {
						if (bitmap != null) {
							cacheBitmap.put(imageUrl, new SoftReference<Bitmap>(bitmap));
						} else {
							cacheBitmap.remove(imageUrl);
						}
					}

					msg = imageHandler.obtainMessage(0, bitmap);
				}
				imageHandler.sendMessage(msg);
			}
		}.start();
		// Null here means the image will arrive through the callback, not that loading failed.
		return null;
	}
	
	/**
	 * Keys stored by getImageFromServer2, oldest first, used to pick which bitmap to evict.
	 */
	private ArrayList<String> mapKey = new ArrayList<String>();
	/**
	 * Process-wide caches for getImageFromServer and clearCurBitmap. They hold soft references, so
	 * the collector can reclaim bitmaps under memory pressure.
	 */
	public static HashMap<String, SoftReference<Bitmap>> cacheHomeBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheHomeGalleryBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheCategoryBitmap = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * The only map here that holds hard references, which makes it the only one that fits
	 * getImageFromServer2; that method evicts and recycles entries itself.
	 */
	public static HashMap<String, Bitmap> cacheCategoryBitmap2 = new HashMap<String, Bitmap>();
	public static HashMap<String, SoftReference<Bitmap>> cacheProductListBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheProductDetailBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheProductDetailBigBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheShopCarBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheAccountCenterBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheRecentBrowseBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheSearchBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheMyOrderBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheFavoriteBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheSecondKillBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheSecondKillDetailBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheSecondKillDetailBigBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheNineGridBrowseBitmap = new HashMap<String, SoftReference<Bitmap>>();
	
	public static HashMap<String, SoftReference<Bitmap>> cacheFirstBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheSecondBitmap = new HashMap<String, SoftReference<Bitmap>>();
	public static HashMap<String, SoftReference<Bitmap>> cacheThirdBitmap = new HashMap<String, SoftReference<Bitmap>>();
	
	public Bitmap getImageFromServer2(final String imageUrl, final HashMap<String, Bitmap> cacheBitmap, 
			final boolean isSave, final String pathName, final String fileName, final ImageCallback imageCallback) {
		// mapKey, shared by every map, locks them and itself against the loading threads.
		synchronized (mapKey) {
			// A null placeholder or a recycled bitmap is removed and null is returned without
			// starting a load. The next call for that URL then finds no entry and starts a new
			// load.
			if (cacheBitmap.containsKey(imageUrl)) {
				Bitmap cachedBitmap = cacheBitmap.get(imageUrl);
				if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
					return cachedBitmap;
				} else {
					cacheBitmap.remove(imageUrl);
					return null;
				}
			} else {
				cacheBitmap.put(imageUrl, null);
			}
		}

		final Handler imageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (imageCallback != null) {
					imageCallback.getImage((Bitmap) msg.obj, imageUrl);   
				}
			}
		};

		new Thread() {
			public void run() {
				File f = new File(Constant.F_CACHE + pathName + fileName);
				Message msg;
				if(f.exists() && f.length()!=0){
					Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
					msg = imageHandler.obtainMessage(0, bitmap);
					synchronized (mapKey) {
						if(bitmap != null){
							// When 11 keys are listed, the oldest is removed from the map and
							// recycled before the new key is added, so the list holds at most 11
							// keys. A recycled bitmap must not be drawn again by anyone still
							// holding it.
							if(mapKey.size() > 10){
								String hashKey = mapKey.remove(0);
								Bitmap bit = cacheBitmap.remove(hashKey);
								if(bit != null){
									bit.recycle();
								}
							}
							mapKey.add(imageUrl);
							cacheBitmap.put(imageUrl, bitmap);
						}else{
							cacheBitmap.remove(imageUrl);
							mapKey.remove(imageUrl);
						}
					}
				}else{
					Bitmap bitmap = null;
					if(isSave){
						bitmap = loadImageFromUrlAndSave(imageUrl, Constant.F_CACHE + pathName, fileName);
					}else{
						bitmap = loadImageFromUrl(imageUrl);
					}
					synchronized (mapKey) {
						if (bitmap != null) {
							//当HashMap中存放的图片超过10张,清空保留部分最近浏览的
							if(mapKey.size() > 10){
								// Same eviction as for a file hit: for example, adding the 12th
								// image pushes out the first one listed.
								String hashKey = mapKey.remove(0);
								Bitmap bit = cacheBitmap.remove(hashKey);
								if(bit != null){
									bit.recycle();
								}
							}
							mapKey.add(imageUrl);
							cacheBitmap.put(imageUrl, bitmap);
						} else {
							cacheBitmap.remove(imageUrl);
							mapKey.remove(imageUrl);
						}
					}

					msg = imageHandler.obtainMessage(0, bitmap);
				}
				imageHandler.sendMessage(msg);
			}
		}.start();
		return null;
	}
	
	
	/**
	 * Blocking download meant for the loading thread. Any exception is printed and gives null, and
	 * a stream that does not decode also gives null.
	 */
	public Bitmap loadImageFromUrl(String imageUrl) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			URL url = new URL(imageUrl);
			if (url != null) {
				// getContent opens a stream of its own, only checked here and then closed.
				Object content = url.getContent();
				if (content == null) {
					return null;
				}
				if (content instanceof InputStream) {
					((InputStream) content).close();
				}
			} else {
				return null;
			}
			URLConnection conn = url.openConnection();
			conn.connect();
			in = conn.getInputStream();

			byte[] bt = AUtils.getBytes(in);
			bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length);
			if (in != null) {				
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(in);
		}
		return bitmap;
	}

	/**
	 * filePath must end in a separator, because it is joined directly with fileName. The directory
	 * is created if it is missing.
	 */
	public static Bitmap loadImageFromUrlAndSave(String url,String filePath, String fileName) {
		Bitmap bitmap = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			URL netUrl = new URL(url);
			if (netUrl != null) {
				// The content's one stream is both checked here and read below.
				is = (InputStream) netUrl.getContent();
				if (is == null) {
					return null;
				}
			} else {
				return null;
			}
			File path = new File(filePath);
			if (!path.exists()) {
				path.mkdirs();
			}
			// Bytes go to a .tmp file first. getImageFromServer treats any non-empty file under
			// the final name as cached, so that name only appears once the copy is complete.
			File tmpFile = new File(filePath + fileName + ".tmp");
			os = new FileOutputStream(tmpFile);
			int read;
			byte buffer[] = new byte[8192];
			while ((read = is.read(buffer, 0, buffer.length)) != -1) {
				os.write(buffer, 0, read);
				os.flush();
			}
			os.close();
			// If the rename fails, no bitmap is decoded and null is returned, and the .tmp file is
			// left behind.
			if (tmpFile.renameTo(new File(filePath + fileName))) {
				bitmap = BitmapFactory.decodeFile(filePath + fileName);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}catch (Error e) {
			// An Error, such as running out of memory while decoding, triggers a garbage
			// collection request and gives null instead of propagating.
			System.gc();
			return null;
		} finally {
			close(is);
			close(os);
		}
		return bitmap;
	}

	public String getFileName(String imageUrl) {
		// Takes the text after the last slash: for a/b/c.png it gives c.png. With no slash,
		// lastIndexOf gives -1, so the whole string comes back.
		String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
		return fileName;
	}
	/**保存图片到本地的指定文件夹中*/
	public boolean saveFile(Bitmap bm, String pathName, String fileName) {
		try {			
			File path = new File(pathName);
			if (!path.exists()) {
				path.mkdirs();
			}
			// File joins the two parts, so unlike in the download helpers, pathName needs no
			// trailing separator here.
			File picPath = new File(path.getPath(), fileName);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(picPath));
			if (bm != null) {				
				// Writes JPEG at quality 100. With a null bitmap, only an empty file is created.
				saveResult = bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);// 将它以jpeg格式压缩到文件输出流中
				bos.flush();
				bos.close();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saveResult;
	}
	
	/**回收并清空HashMap中的图片 */
	public static void clearCurBitmap(HashMap<String, SoftReference<Bitmap>> cacheBitmap){
		// Placeholder entries hold a null SoftReference, so soft.get() throws. The empty catch
		// skips them and the loop goes on.
		// Locked as getImageFromServer locks the map, so a load finishing meanwhile cannot break
		// the iteration.
		synchronized (cacheBitmap) {
			Iterator<Map.Entry<String, SoftReference<Bitmap>>> iter = cacheBitmap.entrySet().iterator();
			while (iter.hasNext()) {
				try {
					Map.Entry<String, SoftReference<Bitmap>> entry = iter.next();
					SoftReference<Bitmap> soft = entry.getValue();
					Bitmap bitmapVal = soft.get();
					if(bitmapVal != null && !bitmapVal.isRecycled()){
						bitmapVal.recycle();
					}
				} catch (Exception e) {}
			}
			// Clearing after the loop also drops placeholders, so a later request starts a new
			// load. A thread still loading puts its result back when it finishes.
			cacheBitmap.clear();
		}
	}

	
	/**
	 * Uses the same copy-to-.tmp-then-rename steps as loadImageFromUrlAndSave, but filePath is the
	 * full target file name and nothing is decoded. Exceptions and a failed rename end silently.
	 */
	public void saveImageFromUrl(String url,String filePath) {
		InputStream is = null;
		OutputStream os = null;
		try {
			URL netUrl = new URL(url);
			if (netUrl != null) {
				// The content's one stream is both checked here and read below.
				is = (InputStream) netUrl.getContent();
				if (is == null) {
					return;
				}
			} else {
				return;
			}
			File tmpFile = new File(filePath + ".tmp");
			os = new FileOutputStream(tmpFile);
			int read;
			byte buffer[] = new byte[2048];
			while ((read = is.read(buffer, 0, buffer.length)) != -1) {
				os.write(buffer, 0, read);
				os.flush();
			}
			os.close();
			tmpFile.renameTo(new File(filePath));
		} catch (Exception e) {
			System.gc();
			return ;
		} finally {
			close(is);
			close(os);
		}
		
	}

	/** Closes a stream, if any, ignoring a failure to close. */
	static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
	
}
