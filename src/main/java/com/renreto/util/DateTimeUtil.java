package com.renreto.util;

public class DateTimeUtil {

	/** True when end lies no more than gap milliseconds after start. */
	public static boolean validTimeDiff(long start, long end, long gap) {
		return end - start <= gap;
	}
}
