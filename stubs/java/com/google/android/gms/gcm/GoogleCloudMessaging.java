/*
 * Stand-in for Google's push service client (play-services-gcm is not served here): register
 * hands out a new registration id on each call, getMessageType reads the intent's message type.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging cInstance;

	public static synchronized GoogleCloudMessaging getInstance(Context aContext) {
		if (cInstance == null) {
			cInstance = new GoogleCloudMessaging();
		}
		return cInstance;
	}

	public String register(String... aSenderIds) throws IOException {
		if (aSenderIds == null || aSenderIds.length == 0 || aSenderIds[0] == null || aSenderIds[0].isEmpty()) {
			throw new IOException("MISSING_SENDER_ID");
		}
		return "APA91" + UUID.randomUUID().toString().replace("-", "");
	}

	public String getMessageType(Intent aIntent) {
		String tType = aIntent.getStringExtra("message_type");
		return tType == null ? MESSAGE_TYPE_MESSAGE : tType;
	}
}
