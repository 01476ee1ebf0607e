/*
 * Downloads and decodes one image from a URL on the calling thread through a shared single
 * instance. It hands the result to a callback before returning, and any failure gives the callback
 * null.
 */
package com.renreto.apush.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 获取网络下的图片
 *
 */
public class ImageDownCallback {

	private static final ImageDownCallback loadImage = new ImageDownCallback();
	
	private ImageDownCallback(){}
	
	public static synchronized ImageDownCallback getInstance(){
		return loadImage;
	}
	public interface ImageDCallback {
		public void getImage(Bitmap bitmap);
	}
	
	public void loadImageFromUrl(final String imagePath, final ImageDCallback imageDCallback) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			URL url = new URL(imagePath);
			if (url != null) {
				// getContent opens a stream of its own, only checked here and then closed.
				Object content = url.getContent();
				if (content instanceof InputStream) {
					((InputStream) content).close();
				}
			}
			URLConnection conn = url.openConnection();
			conn.connect();
			in = conn.getInputStream();

			// The whole response is read into memory before decoding. decodeByteArray returns null
			// for data that is not an image, and that null also reaches the callback.
			byte[] bt = AUtils.getBytes(in);
			bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length);
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			bitmap = null;
			e.printStackTrace();
		} finally {
			ImageManager.close(in);
		}
		imageDCallback.getImage(bitmap);
	}

	
}
