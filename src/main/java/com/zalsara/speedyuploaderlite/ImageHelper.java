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
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int scale = 1;
		while (Math.max(o.outWidth, o.outHeight) / scale > maxSide * 2)
			scale *= 2;
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		Bitmap bm = BitmapFactory.decodeFile(path, o2);
		if (bm == null)
			return null;
		float ratio = Math.min(1f, (float) maxSide / Math.max(bm.getWidth(), bm.getHeight()));
		if (ratio < 1f)
			bm = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * ratio), Math.round(bm.getHeight() * ratio), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
		return out.toByteArray();
	}
}
