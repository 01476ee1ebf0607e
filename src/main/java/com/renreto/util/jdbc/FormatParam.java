package com.renreto.util.jdbc;

import java.util.Map;

/**
 * How one column is formatted: mode 0 takes a date or number pattern ("%" for percent), mode 1
 * maps a value's text through formats.
 */
public class FormatParam {
	private int mode;
	private String format;
	private Map<String, String> formats;

	public FormatParam(String format) {
		this.mode = 0;
		this.format = format;
	}

	public FormatParam(Map<String, String> formats) {
		this.mode = 1;
		this.formats = formats;
	}

	public int getMode() {
		return mode;
	}

	public String getFormat() {
		return format;
	}

	public Map<String, String> getFormats() {
		return formats;
	}
}
