/*
 * Static helpers with no shared state. Text files in app-private storage and raw resources are
 * read through readStream. Graph or FQL times go through parseTime before formatting. Local photo
 * thumbnails are cached as JPEG files in a thumbnails subdirectory of the cache dir.
 */
package com.zalsara.speedyuploaderlite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalsara.facebook.FacebookConstants;

/**
 * Shared helpers: the JSON cache files, network state, time and size texts, the thumbnail cache
 * and raw resources.
 */
public class Utils {

	/**
	 * Text of a cache file in the app's private storage, or null when the file is absent.
	 */
	public static String loadJSON(Context ctx, String fileName) {
		try {
			// Any failure, not only a missing file, yields null, so callers must accept null text.
			return readStream(ctx.openFileInput(fileName));
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveJSON(Context ctx, String fileName, String data) {
		try {
			FileOutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
			// Writes UTF-8 and replaces any earlier content; errors are only printed, so callers
			// cannot tell that a save failed.
			out.write(data.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the named cache file, or every cache file when deleteAll is true.
	 */
	public static void deleteJSON(Context ctx, boolean deleteAll, String fileName) {
		if (deleteAll) {
			// fileList covers every file in the app's private files directory, not only the JSON
			// caches.
			for (String name : ctx.fileList())
				ctx.deleteFile(name);
		} else {
			ctx.deleteFile(fileName);
		}
	}

	public static boolean isConnected(Context ctx) {
		return CheckInternet.getInstance().canConnect(ctx);
	}

	/**
	 * Index of id in ids, or 0 when it is not there.
	 */
	public static int getOwnerPositionFromId(ArrayList<String> ids, String id) {
		int pos = ids.indexOf(id);
		// A missing id maps to 0, so the caller gets the first entry rather than -1.
		return pos < 0 ? 0 : pos;
	}

	private static Date parseTime(String time) {
		if (time == null || time.length() == 0)
			return null;
		// All digits means unix seconds, converted to milliseconds; other text is parsed with the
		// long Graph format, and parse with a ParsePosition returns null instead of throwing on a
		// mismatch.
		if (time.matches("\\d+"))
			return new Date(Long.parseLong(time) * 1000);
		return new SimpleDateFormat(FacebookConstants.FACEBOOK_LONG_DATE_FORMAT, Locale.US)
				.parse(time, new ParsePosition(0));
	}

	/**
	 * Relative text such as "5 minutes ago" for FQL unix seconds or a Graph time; "" when the time
	 * can't be read.
	 */
	public static String getTimeStamp(String time, boolean isFqlUnixTime) {
		Date t = parseTime(time);
		if (t == null)
			return "";
		// Each unit is the floor of the one below, and the largest nonzero unit wins. For example,
		// 5400 seconds gives 90 minutes, 1 hour and 0 days, so "1 hour ago"; the plural s is added
		// only when that unit exceeds 1.
		long seconds = (new Date().getTime() - t.getTime()) / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;
		String displayValue;
		long diff;
		if (days > 0) {
			displayValue = days + " day";
			diff = days;
		} else if (hours > 0) {
			displayValue = hours + " hour";
			diff = hours;
		} else if (minutes > 0) {
			displayValue = minutes + " minute";
			diff = minutes;
		} else {
			displayValue = seconds + " second";
			diff = seconds;
		}
		if (diff > 1)
			displayValue += "s";
		return displayValue + " ago";
	}

	/**
	 * Date text (MM/dd/yyyy) of unix seconds or a Graph time; "" when it can't be read.
	 */
	public static String getCreatedTime(String time) {
		Date t = parseTime(time);
		if (t == null)
			return "";
		SimpleDateFormat ft = new SimpleDateFormat(Constants.FACEBOOK_SHORT_DATE_FORMAT, Locale.US);
		// Formatting in UTC keeps the date independent of the device time zone.
		ft.setTimeZone(TimeZone.getTimeZone("UTC"));
		return ft.format(t);
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// exp picks the prefix: 1536 bytes with si false gives unit 1024, exp 1 and prefix "Ki",
		// and 1536/1024 = 1.5, so "1.5 KiB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static File getCacheDir(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "thumbnails");
		// mkdirs runs on every call so callers can write into the directory at once.
		dir.mkdirs();
		return dir;
	}

	public static void deleteCacheFiles(Context ctx) {
		File[] files = getCacheDir(ctx).listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	public static String readRawTextFile(Context ctx, int rawResId) {
		try {
			return readStream(ctx.getResources().openRawResource(rawResId));
		} catch (Exception e) {
			// An unreadable resource gives an empty string rather than null, unlike loadJSON.
			return "";
		}
	}

	/**
	 * A 50x50 thumbnail of a local photo, kept in the cache dir under the path's hash; the stub
	 * image when the photo can't be read.
	 */
	public static Bitmap getThumbnailBitmap(Context ctx, String path) {
		// The cache name is the path's hashCode with any minus sign removed.
		File cached = new File(getCacheDir(ctx), String.valueOf(path.hashCode()).replace("-", ""));
		Bitmap thumb = BitmapFactory.decodeFile(cached.getPath());
		if (thumb != null)
			return thumb;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		// Doubles the sample size while the halved image stays at least 50 on both sides. A
		// 400x300 photo gives 200x150, then 100x75, and stops at 50x37, so scale is 4 and about
		// 100x75 is decoded before scaling to 50x50.
		while (options.outWidth / scale / 2 >= 50 && options.outHeight / scale / 2 >= 50)
			scale *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null)
			return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.stub_missing_photo);
		thumb = Bitmap.createScaledBitmap(bm, 50, 50, true);
		// A failed cache write is ignored; the thumbnail is still returned, and it is rebuilt on
		// the next call because no cached file exists.
		try {
			FileOutputStream out = new FileOutputStream(cached);
			thumb.compress(Bitmap.CompressFormat.JPEG, 65, out);
			out.close();
		} catch (Exception e) {
		}
		return thumb;
	}

	public static String readHttpResponse(HttpResponse response) throws Exception {
		return readStream(response.getEntity().getContent());
	}

	/**
	 * A unique file-name stem, without directory or extension.
	 */
	public static String getTempFilename() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * A new file name under Constants.APP_SD_PATH for a photo that is kept.
	 */
	public static String quickUploadFilename() {
		return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
	}

	private static String readStream(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		// Lines are rejoined with the platform separator, so non-empty text always ends with one
		// and the original line endings are replaced.
		String NL = System.getProperty("line.separator");
		while ((line = reader.readLine()) != null)
			sb.append(line).append(NL);
		reader.close();
		return sb.toString();
	}
}
