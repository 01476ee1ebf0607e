package com.ly.xqapp.tools;

import android.graphics.Color;
import android.os.Environment;

/**
 * Shared app values: the text colors for selected and unselected tabs, the image cache folder
 * under external storage, and a device IMEI holder that starts empty.
 */
public class Constant {

	/** 选中标签的文字颜色 */
	public static final int backgroundColor = Color.rgb(0x1E, 0x88, 0xE5);
	/** 未选中标签的文字颜色 */
	public static final int backgroundColor_normal = Color.rgb(0x75, 0x75, 0x75);

	/** 图片缓存目录 */
	public static String F_CACHE = Environment.getExternalStorageDirectory() + "/xqapp/cache/";

	/** 本机IMEI */
	public static String M_IMEI_VALUE = "";
}
