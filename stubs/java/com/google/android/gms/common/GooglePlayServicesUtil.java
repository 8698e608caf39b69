/*
 * Stand-in for Google Play services' availability check (play-services is not served here):
 * answers from whether the device has the Play services package installed.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context aContext) {
		try {
			aContext.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException ex) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static boolean isUserRecoverableError(int aErrorCode) {
		return aErrorCode == ConnectionResult.SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int aErrorCode, Activity aActivity, int aRequestCode) {
		return new AlertDialog.Builder(aActivity).setTitle("Google Play-Dienste")
				.setMessage("Die Google Play-Dienste fehlen auf diesem Gerät.")
				.setPositiveButton("OK", null).create();
	}
}
