/*
 * Reports whether the device has a connected active network, using the context from
 * RingtoneApplication.getContext() so callers pass none.
 */
package com.brivoro.AnimeRingtone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
	private NetworkUtils() {
	}

	/** True while the device has a connected active network. */
	static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) RingtoneApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service or no active network both count as offline, returning
		// false rather than throwing.
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
