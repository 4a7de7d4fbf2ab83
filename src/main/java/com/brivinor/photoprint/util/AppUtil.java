/*
 * Gathers helpers for photo printing. It reads the phone's photos from MediaStore, rates each by
 * the largest print size its pixels allow, and publishes the list to shared state. It also scales,
 * rotates and saves bitmaps, and handles files, refresh times, the clipboard and links. In
 * initPhoneImages, readPhoneImages builds fresh models, then selected and printed marks are merged
 * in before both shared lists are set.
 */
package com.brivinor.photoprint.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.brivinor.photoprint.base.App;
import com.brivinor.photoprint.po.MediaModel;
import com.brivinor.photoprint.ui.fragment.ImageFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtil {
	private static final String TAG = "AppUtil";
	/** 可冲印的尺寸(寸)及其最低像素：长边、短边，从大到小 */
	private static final int[][] PRINT_SIZES = { { 12, 2048, 1536 }, { 10, 1600, 1200 }, { 8, 1536, 1024 },
			{ 7, 1280, 960 }, { 6, 1024, 768 }, { 5, 800, 600 }, { 4, 640, 480 } };
	/**
	 * Last id handed out by getID, read and written only inside that synchronized method.
	 */
	private static long lastId;

	/**
	 * 标题中的数量，如 (12)，最多显示三位
	 */
	public static String get3Num(int num) {
		// e.g. 12 gives "(12)" and 1000 gives "(999+)"; negatives are not clamped.
		return "(" + (num > 999 ? "999+" : String.valueOf(num)) + ")";
	}

	/**
	 * 本地购物车 id：递增的毫秒时间
	 */
	public static synchronized String getID() {
		// Makes ids strictly rise even within one millisecond: if the clock reads 5000 and lastId
		// is already 5000, the id is 5001.
		lastId = Math.max(System.currentTimeMillis(), lastId + 1);
		return String.valueOf(lastId);
	}

	/**
	 * 照片中能冲印的最大尺寸里最小的那个
	 */
	public static int getMinSize(List<MediaModel> list) {
		// An empty list leaves this at Integer.MAX_VALUE.
		int min = Integer.MAX_VALUE;
		for (MediaModel m : list) {
			// dimension is the value set by readPhoneImages, 0 when the photo is too small to
			// print.
			min = Math.min(min, m.dimension);
		}
		return min;
	}

	/**
	 * 像素能冲印的最大尺寸(寸)，不够冲印时为 0
	 */
	public static int getDimension(Bitmap bitmap) {
		return getDimension(bitmap.getWidth(), bitmap.getHeight());
	}

	private static int getDimension(int width, int height) {
		int longSide = Math.max(width, height);
		int shortSide = Math.min(width, height);
		// Rows run from the largest size down, so the first one both sides meet wins. E.g.
		// 1300x1000 fails 12, 10 and 8 (8 needs a long side of 1536) but meets 7 (1280 and 960),
		// giving 7.
		for (int[] size : PRINT_SIZES) {
			if (longSide >= size[1] && shortSide >= size[2]) {
				return size[0];
			}
		}
		// Below 640x480 nothing fits.
		return 0;
	}

	/**
	 * 删除文件或整个目录
	 */
	public static void deleteFile(String path) {
		if (path != null) {
			delete(new File(path));
		}
	}

	/**
	 * Depth-first: children are removed before their directory, since File.delete fails on a
	 * non-empty directory.
	 */
	private static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Looks only at the directory's direct entries and matches the extension case-insensitively,
	 * e.g. "IMG.JPG" matches; a missing directory gives false.
	 */
	public static boolean hasImageInFile(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().toLowerCase(Locale.US).matches(".+\\.(jpe?g|png|bmp|gif|webp)")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 压缩图是否已保存
	 */
	public static boolean isSaved(MediaModel mm) {
		// A null new_url means no compressed copy has been made.
		return mm.new_url != null && new File(mm.new_url).exists();
	}

	public static Bitmap getImage(String path) {
		// The default target is the 12-inch row of PRINT_SIZES.
		return getImage(path, 2048f, 1536f);
	}

	/**
	 * 按 2 的倍数缩小读取，结果不小于 width x height（长边 x 短边）
	 */
	public static Bitmap getImage(String path, float width, float height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int longSide = Math.max(opts.outWidth, opts.outHeight);
		int shortSide = Math.min(opts.outWidth, opts.outHeight);
		float maxLong = Math.max(width, height);
		float maxShort = Math.min(width, height);
		int sample = 1;
		// Doubles the sample while the result still covers the target on both sides, using integer
		// division. E.g. 4096x3072 against 2048x1536 gives 2, but 4000x3000 stays at 1 because
		// 2000 is under 2048. For an unreadable file the sizes are -1, so the sample stays 1 and
		// decodeFile returns null.
		while (longSide / (sample * 2) >= maxLong && shortSide / (sample * 2) >= maxShort) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static void saveFile(Bitmap bitmap, String dir, String name) throws IOException {
		File dirFile = new File(dir);
		// If the folder can't be created, opening the stream below throws FileNotFoundException.
		dirFile.mkdirs();
		OutputStream out = new FileOutputStream(new File(dirFile, name));
		try {
			// Writes JPEG at quality 90 whatever the name's extension; the finally block closes
			// the stream even if compress throws.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		// Multiples of 360, including 0 and -360, return the same bitmap object; other angles make
		// a new filtered bitmap and leave the input as it was.
		if (degrees % 360 == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/**
	 * 照片 EXIF 中的旋转角度：0、90、180、270
	 */
	public static int getExifOrientation(String path) throws IOException {
		switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		// Flipped and transposed orientations also give 0.
		default:
			return 0;
		}
	}

	/**
	 * 横图返回 1（裁剪时需转 90 度），竖图返回 0
	 */
	public static int getSeeView(MediaModel mm) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mm.old_url, opts);
		// Reads only the bounds: a square photo counts as upright, and an unreadable file gives -1
		// for both sides, hence 0.
		return opts.outWidth > opts.outHeight ? 1 : 0;
	}

	/**
	 * 手机里最新的一张照片，没有时为 null
	 */
	public static String getPhoto(Activity activity) {
		// Builds the full filtered list and takes the first entry, which is the newest since rows
		// are sorted by date taken.
		List<MediaModel> list = readPhoneImages(activity);
		return list.isEmpty() ? null : list.get(0).old_url;
	}

	public static int getPhotosSize(Context context) {
		// Uses the same filters as readPhoneImages, so missing files and temp albums are not
		// counted.
		return readPhoneImages(context).size();
	}

	/**
	 * 读取手机照片到 ImageFragment.mGalleryModelList 和 App.mAllModelList，
	 * 已选的照片沿用已选列表里的对象，已冲印的从数据库标记
	 */
	public static void initPhoneImages(Activity activity) {
		ArrayList<MediaModel> list = readPhoneImages(activity);
		for (int i = 0; i < list.size(); i++) {
			// indexOf relies on MediaModel.equals; a match swaps in the selected object, so its
			// selection state is shared by both lists.
			int selected = App.selectedMediaModelList.indexOf(list.get(i));
			if (selected >= 0) {
				list.set(i, App.selectedMediaModelList.get(selected));
			}
		}
		try {
			// Printed flags come from stored MediaModel rows. A database error is only printed,
			// and the list is still published without those flags.
			List<MediaModel> printed = App.dbUtils.findAll(Selector.from(MediaModel.class).where("is_print", "=", true));
			if (printed != null) {
				for (MediaModel p : printed) {
					int i = list.indexOf(p);
					if (i >= 0) {
						list.get(i).setPrint(true);
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		L.v(TAG, "手机照片：" + list.size());
		// Both fields get the same list object, so a change through one is seen through the other.
		ImageFragment.mGalleryModelList = list;
		App.mAllModelList = list;
	}

	/**
	 * MediaStore 中的照片，新的在前；不含压缩目录(*_temp)和已不存在的文件
	 */
	private static ArrayList<MediaModel> readPhoneImages(Context context) {
		ArrayList<MediaModel> list = new ArrayList<MediaModel>();
		String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };
		Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null,
				null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		if (c == null) {
			return list;
		}
		try {
			while (c.moveToNext()) {
				String path = c.getString(0);
				String bucket = c.getString(1);
				// Unlike loadBuckets in BucketImageFragment, a null album name is allowed here;
				// only names containing "temp" are skipped.
				if (path == null || (bucket != null && bucket.contains("temp")) || !new File(path).exists()) {
					continue;
				}
				MediaModel m = new MediaModel(path, false);
				long date = c.getLong(2);
				m.time = DateUtil.formatTimeString2(date);
				// An eight-digit yyyyMMdd number, so photos taken on the same day share a time_id.
				m.time_id = Long.parseLong(DateUtil.long2Str(date, "yyyyMMdd"));
				int width = c.getInt(3);
				int height = c.getInt(4);
				// MediaStore may hold 0 for the size; the bounds are then read from the file
				// itself.
				if (width <= 0 || height <= 0) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, opts);
					width = opts.outWidth;
					height = opts.outHeight;
				}
				m.dimension = getDimension(width, height);
				// canUpload is true only when some print size fits.
				m.setCanUpload(m.dimension > 0);
				list.add(m);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public static ArrayList<MediaModel> getPhotosByIsPrint(boolean isPrint, ArrayList<MediaModel> list) {
		ArrayList<MediaModel> result = new ArrayList<MediaModel>();
		for (MediaModel m : list) {
			// Keeps the input order.
			if (m.isPrint() == isPrint) {
				result.add(m);
			}
		}
		return result;
	}

	public static String getRefreashTime(Context context, String tab) {
		// Returns "" for a tab that was never refreshed.
		return context.getSharedPreferences("refresh_time", Context.MODE_PRIVATE).getString(tab, "");
	}

	public static void setRefreashTime(Context context, String tab) {
		// Saved as text in the pattern yyyy-MM-dd HH:mm in local time; commit writes
		// synchronously.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
		context.getSharedPreferences("refresh_time", Context.MODE_PRIVATE).edit().putString(tab, now).commit();
	}

	public static void insertClipboard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Replaces any current clipboard content.
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
		T.showShort(context, "已复制到剪贴板");
	}

	public static void gotoWeb(Context context, String url) {
		// ACTION_VIEW lets the system pick an app for the URL; it throws ActivityNotFoundException
		// if none can handle it.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
