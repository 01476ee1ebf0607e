package com.dk.bpmonitor;

import android.content.Context;

/**
 * Looks resources up by type and name at run time, so the library needs no R of its host.
 */
public class MResource
{
	public static int getIdByName(Context context, String type, String name)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
