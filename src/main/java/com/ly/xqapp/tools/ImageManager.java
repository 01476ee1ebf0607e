/*
 * Loads bitmaps for display by URL. It looks first in a per-URL map of cached bitmaps, then in a
 * file under Constant.F_CACHE, then over the network, and hands the result to an ImageCallback.
 * getImageFromServer and getImageFromServer2 mark a URL as loading, pass the work to
 * ThreadPoolManagerForBitmap, and post the decoded bitmap back through a Handler made on the
 * calling thread. The static maps hold one cache per screen, and clearCurBitmap recycles and
 * empties one of them. The other methods download to disk through a temporary file, name files by
 * URL, and save a bitmap as JPEG.
 */
package com.ly.xqapp.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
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
 * 描述：功能类,处理下载图片并显示
 */
public class ImageManager
{
	/**
	 * Created eagerly when the class loads, so every getInstance call returns this one object; its
	 * lock also guards the static maps.
	 */
	private static final ImageManager loadImageManger = new ImageManager();
	/** 地址对应的 图片 */
	public static HashMap<String, SoftReference<Bitmap>> cacheHomeBitmap = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Every map is keyed by image URL. A key holding null means a load is in flight. The maps are
	 * static, so they outlive any one screen. The loads and clearCurBitmap touch them, and mapKey,
	 * only while holding the ImageManager's lock, since pool threads and the UI thread share them.
	 */
	public static HashMap<String, SoftReference<Bitmap>> cacheHomeGalleryBitmap = new HashMap<String, SoftReference<Bitmap>>(); // 首页广告列表
	public static HashMap<String, SoftReference<Bitmap>> cacheCategoryBitmap = new HashMap<String, SoftReference<Bitmap>>(); // 分类
	public static HashMap<String, Bitmap> cacheCategoryBitmap2 = new HashMap<String, Bitmap>(); // 分类
	public static HashMap<String, SoftReference<Bitmap>> cacheProductListBitmap = new HashMap<String, SoftReference<Bitmap>>(); // 商品列表
	public static HashMap<String, SoftReference<Bitmap>> cacheProductDetailBitmap = new HashMap<String, SoftReference<Bitmap>>(); // 商品详情
	public static HashMap<String, SoftReference<Bitmap>> cacheProductDetailBigBitmap = new HashMap<String, SoftReference<Bitmap>>(); // 商品详情
	public static HashMap<String, SoftReference<Bitmap>> cacheShopCarBitmap = new HashMap<String, SoftReference<Bitmap>>(); // 购物车
	public static HashMap<String, SoftReference<Bitmap>> cacheAccountCenterBitmap = new HashMap<String, SoftReference<Bitmap>>(); // 用户中心
	public static HashMap<String, SoftReference<Bitmap>> cacheRecentBrowseBitmap = new HashMap<String, SoftReference<Bitmap>>(); // 最新浏览
	public static HashMap<String, SoftReference<Bitmap>> cacheSearchBitmap = new HashMap<String, SoftReference<Bitmap>>(); //  搜索
	public static HashMap<String, SoftReference<Bitmap>> cacheMyOrderBitmap = new HashMap<String, SoftReference<Bitmap>>(); //  我的订单
	public static HashMap<String, SoftReference<Bitmap>> cacheFavoriteBitmap = new HashMap<String, SoftReference<Bitmap>>(); //  我的关注
	public static HashMap<String, SoftReference<Bitmap>> cacheSecondKillBitmap = new HashMap<String, SoftReference<Bitmap>>(); //  秒杀
	public static HashMap<String, SoftReference<Bitmap>> cacheSecondKillDetailBigBitmap = new HashMap<String, SoftReference<Bitmap>>(); //  秒杀详情
	public static HashMap<String, SoftReference<Bitmap>> cacheNineGridBrowseBitmap = new HashMap<String, SoftReference<Bitmap>>(); //  九宫格产品
	
	public static HashMap<String, SoftReference<Bitmap>> cacheFirstBitmap = new HashMap<String, SoftReference<Bitmap>>(); // 首页第一行入口
	public static HashMap<String, SoftReference<Bitmap>> cacheSecondBitmap = new HashMap<String, SoftReference<Bitmap>>(); // 首页第二行入口
	public static HashMap<String, SoftReference<Bitmap>> cacheThirdBitmap = new HashMap<String, SoftReference<Bitmap>>(); // 首页第三行入口
	
	/**
	 * Holds the URLs stored by getImageFromServer2 in insertion order, oldest first. It is one
	 * list for every map passed to that method, and it is read and changed only under this
	 * object's lock.
	 */
	private ArrayList<String> mapKey = new ArrayList<String>(); // 地址keys
	/**
	 * Static and reset at the start of each saveFile call, so it only reflects the most recent
	 * save.
	 */
	private static boolean saveResult = false;

	private ImageManager()
	{
	}

	public synchronized static ImageManager getInstance()
	{
		return loadImageManger;
	}

	/**
	 * 异步 加载图片
	 * 
	 * 
	 * @param isSave
	 *            是否保存本地，true：保存 false：不保存
	 * 
	 *            pathName 图片保存的路径
	 */
	public synchronized Bitmap getImageFromServer(final String imageUrl,
			final HashMap<String, SoftReference<Bitmap>> cacheBitmap, final boolean isSave,
			final String pathName, final String fileName, final ImageCallback imageCallback)
	{
		// There are three cases. A live bitmap is returned at once. A key mapped to null means
		// another load is running, so null is returned and no second load starts. A reference the
		// collector has cleared falls through and is loaded again.
		if (cacheBitmap.containsKey(imageUrl))
		{
			SoftReference<Bitmap> softBitmap = cacheBitmap.get(imageUrl);

			if (softBitmap != null && softBitmap.get() != null)
			{
				return softBitmap.get();
			}
			if (softBitmap == null)
			{
				// 正在加载中
				return null;
			}
			// 占位，表示正在加载
			cacheBitmap.put(imageUrl, null);
		} else
		{
			// 占位，表示正在加载
			cacheBitmap.put(imageUrl, null);
		}
		// The Handler is created in this call and tied to the calling thread's Looper, so the
		// callback runs on that thread; this method must therefore be called from a thread that
		// has a Looper.
		final Handler imageHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				if (imageCallback != null)
				{
					imageCallback.getImage((Bitmap) msg.obj, imageUrl);
				}
			}
		};

		// The file checked here is the same path that loadImageFromUrlAndSave writes to, so an
		// image saved once is read from disk on later loads instead of being downloaded.
		Thread thread = new Thread()
		{
			public void run()
			{
				// 获取本地图片
				File file = new File(Constant.F_CACHE + pathName + fileName);
				Bitmap bitmap;
				Message msg;
				// An empty file is treated like a missing one and fetched again.
				if (!file.exists() || file.length() == 0)
				{
					if (isSave)// 保存
					{
						bitmap = loadImageFromUrlAndSave(imageUrl, Constant.F_CACHE
								+ pathName, fileName);
					} else
					{
						bitmap = loadImageFromUrl(imageUrl);
					}
					// On failure the placeholder is removed instead of left as null, so a later
					// call can start a new load; a lingering null would make each call return
					// null.
					synchronized (ImageManager.this)
					{
						if (bitmap != null)
						{
							cacheBitmap.put(imageUrl, new SoftReference<Bitmap>(bitmap));
						} else
						{
							cacheBitmap.remove(imageUrl);
						}
					}

					msg = imageHandler.obtainMessage(0, bitmap);
				} else // 直接加载本地图片
				{
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					msg = imageHandler.obtainMessage(0, bitmap);
					synchronized (ImageManager.this)
					{
						if (bitmap != null)
						{
							cacheBitmap.put(imageUrl, new SoftReference<Bitmap>(bitmap));
						} else
						{
							cacheBitmap.remove(imageUrl);
						}
					}

				}

				// The message is sent even when the bitmap is null, so the callback must treat a
				// null bitmap as a failed load.
				imageHandler.sendMessage(msg);
			}
		};

		ThreadPoolManagerForBitmap.getInstance().addExecuteTask(thread);
		// The result of a started load arrives only through the callback; a caller that gets null
		// here has to wait for it.
		return null;
	}
	
	
	
	/**
	 * 异步 加载图片
	 * 
	 * 
	 * @param isSave
	 *            是否保存本地，true：保存 false：不保存
	 * 
	 *            pathName 图片保存的路径
	 */
	public synchronized Bitmap getImageFromServer2(final String imageUrl,
			final HashMap<String, Bitmap> cacheBitmap, final boolean isSave,
			final String pathName, final String fileName, final ImageCallback imageCallback)
	{
		Bitmap bitmap = null;
		// Unlike getImageFromServer, this map holds strong references, and a load in flight also
		// shows as a null value.
		if (cacheBitmap.containsKey(imageUrl))
		{
			bitmap = cacheBitmap.get(imageUrl);

			if(bitmap != null && bitmap.isRecycled() == false){
				return bitmap;
			}else{
				// A null value or a recycled bitmap is dropped and null is returned without
				// starting a load; the next call finds no key and starts one.
				cacheBitmap.remove(imageUrl);
				bitmap = null;
			}
		}
		else
		{
			// 占位，表示正在加载
			cacheBitmap.put(imageUrl, null);
			final Handler imageHandler = new Handler()
			{
	
				@Override
				public void handleMessage(Message msg)
				{
					if (imageCallback != null)
					{
						imageCallback.getImage((Bitmap) msg.obj, imageUrl);
					}
				}
			};
	
			Thread thread = new Thread()
			{
				public void run()
				{
					// 获取本地图片
					File file = new File(Constant.F_CACHE + pathName + fileName);
					Bitmap bitmap;
					Message msg;
					if (!file.exists() || file.length() == 0)
					{
						if (isSave)// 保存
						{
							bitmap = loadImageFromUrlAndSave(imageUrl, Constant.F_CACHE
									+ pathName, fileName);
						} else
						{
							bitmap = loadImageFromUrl(imageUrl);
						}
						synchronized (ImageManager.this)
						{
							if (bitmap != null)
							{
								// Caps the list at eleven keys. With 11 keys, the oldest is
								// removed and its bitmap recycled before the new URL is added,
								// which leaves 11 again. The removal is looked up in this call's
								// map only.
								if(mapKey.size() > 10){
									String key = mapKey.remove(0);
									Bitmap oldBitmap = cacheBitmap.remove(key);
									if (oldBitmap != null)
										oldBitmap.recycle();
								}
								mapKey.add(imageUrl);
								cacheBitmap.put(imageUrl, bitmap);
							} else
							{
								// On a failed load, both the placeholder and any list entry are
								// removed so that the next call retries.
								cacheBitmap.remove(imageUrl);
								mapKey.remove(imageUrl);
							}
						}
	
						msg = imageHandler.obtainMessage(0, bitmap);
					} else // 直接加载本地图片
					{
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
						msg = imageHandler.obtainMessage(0, bitmap);
						synchronized (ImageManager.this)
						{
							if (bitmap != null)
							{
								if(mapKey.size() > 10){
									String key = mapKey.remove(0);
									Bitmap oldBitmap = cacheBitmap.remove(key);
									if (oldBitmap != null)
										oldBitmap.recycle();
								}
								mapKey.add(imageUrl);
								cacheBitmap.put(imageUrl, bitmap);
							} else
							{
								cacheBitmap.remove(imageUrl);
								mapKey.remove(imageUrl);
							}
						}
	
					}
	
					imageHandler.sendMessage(msg);
				}
			};
	
			ThreadPoolManagerForBitmap.getInstance().addExecuteTask(thread);
		}
		// Null whenever a load was started; the bitmap then comes back only through the callback.
		return bitmap;
	}

	/**
	 * 从服务器加载图片
	 */
	public Bitmap loadImageFromUrl(String url)
	{
		Bitmap bitmap = null;
		try
		{
			URL netUrl = new URL(url);
			// This first fetch only checks that the URL yields content. Its stream is closed, and
			// the image bytes are read from a second connection below.
			Object content = netUrl.getContent();
			if (content instanceof InputStream)
			{
				((InputStream) content).close();
			}
			if (netUrl != null && content != null)
			{
				URLConnection conn = netUrl.openConnection();
				conn.connect();
				try (InputStream is = conn.getInputStream())
				{
					// The whole body is read into a byte array and decoded from it; any exception
					// leaves the result null.
					byte[] bt = SDKManager.getBytes(is);
					bitmap =  BitmapFactory.decodeByteArray(bt, 0, bt.length);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * 从服务器加载图片并保存到本地
	 */
	public static Bitmap loadImageFromUrlAndSave(String url, String filePath, String fileName)
	{
		Bitmap bitmap = null;
		// Returns null if any step fails, and the caller then removes its placeholder.
		try (InputStream is = (InputStream) new URL(url).getContent())
		{
			if (is != null)
			{
				File fileP = new File(filePath);
				if (fileP.exists() == false)
				{
					fileP.mkdirs();
				}
				// Bytes go to a ".tmp" file that is renamed only after the whole stream is copied,
				// so the final name, which getImageFromServer checks, never holds a partial
				// download.
				File file = new File(filePath + fileName + ".tmp");
				try (OutputStream os = new FileOutputStream(file))
				{
					byte pic[] = new byte[8192];
					int read = 0;
					while ((read = is.read(pic, 0, pic.length)) != -1)
					{
						os.write(pic, 0, read);
						os.flush();
					}
				}
				// If the rename fails, the bitmap stays null even though the temporary file was
				// written.
				if (file.renameTo(new File(filePath + fileName)))
				{
					bitmap = BitmapFactory.decodeFile(filePath + fileName);
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		} catch (Error error)
		{
			// Any Error, such as running out of memory, is swallowed after asking for a garbage
			// collection, and null is returned.
			System.gc();
		}

		return bitmap;
	}

	/**
	 * 通过url获取图片名称
	 * 
	 * @param url
	 * @return
	 */
	public String getFileName(String url)
	{
		String fileName = null;
		// Takes everything after the last "/": "a/b/c.jpg" gives "c.jpg". With no slash,
		// lastIndexOf is -1, so the whole string is returned; a trailing slash gives an empty
		// string.
		fileName = url.substring(url.lastIndexOf("/") + 1);
		return fileName;
	}

	/**
	 * 保存文件
	 * 
	 * @param bitmap
	 * @param pathName
	 * @param fileName
	 */
	public boolean saveFile(Bitmap bitmap, String pathName, String fileName)
	{

		saveResult = false;
		try
		{
			File file = new File(pathName);
			if (file.exists() == false)
			{
				file.mkdirs();
			}
			File myCaptureFile = new File(file.getPath(), fileName);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
					myCaptureFile));
			if (bitmap != null)
			{
				// Writes a JPEG at quality 100. When bitmap is null, nothing is compressed and
				// false is returned.
				saveResult = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
			}
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return saveResult;
	}

	/**
	 * 清除当前页面的图片
	 */
	public static void clearCurBitmap(HashMap<String, SoftReference<Bitmap>> cacheBitmap)
	{
		// Locks the same singleton that the load methods synchronize on, so a map is not cleared
		// while a worker is updating it.
		synchronized (loadImageManger)
		{
			for (Iterator<Map.Entry<String, SoftReference<Bitmap>>> iter = cacheBitmap
					.entrySet().iterator(); iter.hasNext();)
			{
				try
				{
					Map.Entry<String, SoftReference<Bitmap>> entry = iter.next();
					SoftReference<Bitmap> softBitmap = entry.getValue();
					// An in-flight entry holds null, so this get throws, and the empty catch moves
					// on to the next entry.
					Bitmap bitmap = softBitmap.get();
					if (bitmap != null && !bitmap.isRecycled())
					{
						bitmap.recycle();
					}
				} catch (Exception e)
				{

				}
			}
			// A load still running when the map is cleared will put its bitmap back into the map
			// when it finishes.
			cacheBitmap.clear();
		}
	}

	public void saveImageFromUrl(String url, String filePath)
	{
		try (InputStream is = (InputStream) new URL(url).getContent())
		{
			if (is != null)
			{
				// Uses the same temporary-file-then-rename scheme as loadImageFromUrlAndSave, with
				// a 2048-byte buffer and no decoding; the caller gets no sign of success.
				File file = new File(filePath + ".tmp");
				try (OutputStream os = new FileOutputStream(file))
				{
					byte pic[] = new byte[2048];
					int read = 0;
					while ((read = is.read(pic, 0, pic.length)) != -1)
					{
						os.write(pic, 0, read);
						os.flush();
					}
				}
				file.renameTo(new File(filePath));
			}
		} catch (Exception e)
		{
			// Every failure ends here without being reported.
			System.gc();
		}
	}

	/**
	 * Implemented by callers to receive a finished load. It is called on the thread that made the
	 * request, with the bitmap (possibly null) and its URL.
	 */
	public interface ImageCallback
	{
		public void getImage(Bitmap bitmap, String path);
	}
}
