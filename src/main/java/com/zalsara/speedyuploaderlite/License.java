/*
 * Trial gate: LicenseChecker compares the current time with a fixed expiry and, once past it,
 * shows a long toast and returns false; otherwise it returns true.
 */
package com.zalsara.speedyuploaderlite;

import android.content.Context;
import android.widget.Toast;

import java.util.Calendar;

public class License {
	public static boolean LicenseChecker(Context ctx) {
		// check whether current time is beyond 30 June 2011
		Calendar today = Calendar.getInstance();
		Calendar trialExpires = Calendar.getInstance();
		// Calendar months are zero-based, and the time of day is kept from getInstance.
		trialExpires.set(2011, 5, 30); // (year, month 0-11, day)
		if (today.after(trialExpires)) {
			Toast
					.makeText(
							ctx,
							"This testing version of Speedy Uploader has expired. Please contact developer for more information!",
							Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
