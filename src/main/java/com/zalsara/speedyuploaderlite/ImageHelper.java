/*
 * Turns a stored photo into JPEG bytes sized for upload in two steps: a sampled decode, then an
 * exact scale-down.
 */
package com.zalsara.speedyuploaderlite;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Scales photos down before upload.
 */
public class ImageHelper {

	/**
	 * JPEG bytes of the photo with its longer side at most 2048 (high), 1280 (normal) or 720 (low)
	 * pixels; null when the file can't be decoded.
	 */
	public static byte[] resizePhoto(int photoQuality, String path) {
		int maxSide = photoQuality == Constants.PHOTO_QUALITY_LOW ? 720
				: photoQuality == Constants.PHOTO_QUALITY_NORMAL ? 1280 : 2048;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int scale = 1;
		// Sampling stops within twice maxSide and leaves the exact size to createScaledBitmap.
		// Example: a 4000 px side at normal quality gives scale 2, a 2000 px decode, then ratio
		// 0.64 down to 1280.
		while (Math.max(bounds.outWidth, bounds.outHeight) / scale > maxSide * 2)
			scale *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null)
			return null;
		// Capped at 1, so small photos are never enlarged.
		float ratio = Math.min(1f, (float) maxSide / Math.max(bm.getWidth(), bm.getHeight()));
		if (ratio < 1f)
			bm = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * ratio), Math.round(bm.getHeight() * ratio), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
		return out.toByteArray();
	}
}
