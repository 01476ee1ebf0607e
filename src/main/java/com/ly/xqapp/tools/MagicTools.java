/*
 * Static helpers for screens: checking network state, reading text assets, drawing a row of
 * indicator dots, and converting and comparing dates in yyyy-MM-dd form. The methods are
 * independent and keep no state.
 */
package com.ly.xqapp.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MagicTools {
	
	/**网络连接*/
	public static boolean isNetworkAvailable(Context con) {
		// Any exception, such as a missing service, yields false, and so does having no active
		// network.
		boolean state = false;
		try {
			ConnectivityManager manger = (ConnectivityManager) con
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manger.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				state = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}

	/** 从assets文件夹中读取txt文件内容 */
	public static String getFromAssets(Context con, String fileName) {
		String result = "";
		AssetManager am = con.getAssets();
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader bfr = null;
		try {
			is = am.open(fileName + ".txt");
			isr = new InputStreamReader(is);
			bfr = new BufferedReader(isr);
			StringBuilder sBuilder = new StringBuilder();
			String temp = null;
			while ((temp = bfr.readLine()) != null) {
				sBuilder.append(temp);
			}
			result = sBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				if (bfr != null) {
					bfr.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**画点*/
	public static Bitmap drawPoint(int num, int current, Context con, int normal,
			int select, int wh) {
		Bitmap nomalBmp = ((BitmapDrawable) (con.getResources()
				.getDrawable(normal))).getBitmap();
		Bitmap selectBmp = ((BitmapDrawable) (con.getResources().getDrawable(
				select))).getBitmap();
		// Each dot gets a slot wh pixels square. For num=3, wh=20 and a 10x10 normal icon, the
		// bitmap is 60x20 and icons are drawn at left 5, 25 and 45 with top 5. Both icons are
		// placed by the normal icon's size, and a current outside 0..num-1 draws no selected dot.
		Bitmap bit = Bitmap.createBitmap(num * wh, wh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bit);
		int left = wh / 2 - nomalBmp.getWidth() / 2;
		int top = wh / 2 - nomalBmp.getHeight() / 2;
		for (int i = 0; i < num; i++) {
			if (i == current) {
				canvas.drawBitmap(selectBmp, left, top, null);
			} else {
				canvas.drawBitmap(nomalBmp, left, top, null);
			}
			left += wh;
		}
		return bit;
	}
	
	/**日期转换工具类 yyyy-MM-dd */
	public static Date parseToDateYMD(String dateStr) {
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Null or empty input becomes today's date, formatted and parsed again, which gives
			// midnight today; a parse failure instead returns the current moment.
			if (dateStr == null || dateStr.equals("")) {
				dateStr = sdf.format(new Date());
			}
			date = sdf.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			date = new Date();
		}

		return date;
	}
	
	/**Date转换成String类型**/
	public static  String dateToStr(Date date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr=sdf.format(date);
		return dateStr;
		
	}
	public static String dateToStrMD(String date) {
		// Takes the first ten characters, splits them on "-", and parses month and day as ints,
		// which drops leading zeros: a string whose first ten characters end in "-03-05" gives
		// "3月5日". Shorter input is returned unchanged.
		if (date.length() >= 10) {
			try {
				date = date.substring(0, 10);
				String[] str = date.split("-");
				int month = Integer.parseInt(str[1]);
				int day = Integer.parseInt(str[2]);
				date = "" + month + "月" + day + "日";

			} catch (NumberFormatException e) {

				e.printStackTrace();
			}
		}

		return date;
	}
	
	/** 比较日期 */
	public static int equalsDate(Date date1, Date date2) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return equalsCalendar(cal1, cal2);

	}
	/** 比较日期 */
	public static int equalsCalendar(Calendar cal1, Calendar cal2) {
		if (cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR)) {
			return 1;
		} else if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
			if (cal1.get(Calendar.MONTH) > cal2.get(Calendar.MONTH)) {
				return 1;
			} else if (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)) {
				if (cal1.get(Calendar.DAY_OF_MONTH) > cal2
						.get(Calendar.DAY_OF_MONTH)) {
					return 1;
				} else if (cal1.get(Calendar.DAY_OF_MONTH) == cal2
						.get(Calendar.DAY_OF_MONTH)) {
					return 0;
				} else {
					return -1;
				}

			} else {
				return -1;
			}
		} else {
			return -1;
		}

	}

	/** 不足两位时前面补零 */
	public static String formatNum(int num) {
		String time = "";
		// Pads single digits with a zero: 7 gives "07", while 12 gives "12".
		if (num < 10) {
			time = "0" + num;
		} else {
			time = Integer.toString(num);
		}

		return time;
	}
	
}
