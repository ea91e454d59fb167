/*
 * Lazily created singleton whose one check reports whether the device has an active, connected
 * network.
 */
package com.zalsara.speedyuploaderlite;

import android.content.Context;
import android.net.ConnectivityManager;

// Singleton
public class CheckInternet {
	private static CheckInternet instance = null;

	private CheckInternet() {
		// Exists only to defeat instantiation.
	}

	public static CheckInternet getInstance() {
		if (instance == null) {
			instance = new CheckInternet();
		}
		return instance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning is refused so getInstance stays the only source of an instance.
		throw new CloneNotSupportedException();
	}
	
	public boolean canConnect(Context ctx) {
		ConnectivityManager ntw = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Stays false when there is no active network, when it is not connected, or when a
		// NullPointerException arises during the check.
		boolean canConnect = false;
		try {
			if (ntw.getActiveNetworkInfo() != null
					&& ntw.getActiveNetworkInfo().isConnected())
				canConnect = true;
		} catch (NullPointerException exc) {
		}
		return canConnect;
	}
}
