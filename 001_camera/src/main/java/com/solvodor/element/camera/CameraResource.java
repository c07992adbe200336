package com.solvodor.element.camera;

import android.content.Context;

/**
 * Finds the app's resources by type and name, so that the plug-in's screens need no R class.
 */
public class CameraResource {

	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
