/*
 * Single entry point that starts UploadService with an intent whose bundle the caller has already
 * filled.
 */
package com.zalsara.speedyuploaderlite;

import android.content.Context;
import android.content.Intent;

/**
 * Hands upload work to UploadService.
 */
public class UploadServiceManager {

	/**
	 * The intent targets UploadService and carries the work bundle.
	 */
	public static void sendUploadWork(Context ctx, Intent intent) {
		ctx.startService(intent);
	}
}
