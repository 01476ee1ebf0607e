package com.ly.xqapp;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
}
