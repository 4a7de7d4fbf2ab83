// Stand-in for xUtils 2 (com.lidroid.xutils): BitmapUtils, decodes a file path or http(s) URL off the main thread into a view
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * No memory or disk cache backs this class, unlike xUtils: every display decodes again and
 * downloads an http(s) uri again, so callbacks always get BitmapLoadFrom.URI.
 */
public class BitmapUtils {
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xUtils-bitmap");
			t.setDaemon(true);
			return t;
		}
	});
	private final Context context;
	private final BitmapDisplayConfig config = new BitmapDisplayConfig();
	private final Handler main = new Handler(Looper.getMainLooper());
	/** The uri each view waits for; an older load finishing late is dropped. Main thread only. */
	private final Map<View, String> pending = new WeakHashMap<View, String>();

	public BitmapUtils(Context context) {
		this.context = context;
		config.bitmapMaxSize = BitmapCommonUtils.getScreenSize(context);
	}

	public void configDefaultLoadingImage(int resId) {
		config.loadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		config.loadFailedImage = resId;
	}

	public void configDefaultBitmapConfig(Bitmap.Config bitmapConfig) {
		config.bitmapConfig = bitmapConfig;
	}

	public void configDefaultAutoRotation(boolean autoRotation) {
		config.autoRotation = autoRotation;
	}

	public void configDefaultBitmapMaxSize(BitmapSize maxSize) {
		config.bitmapMaxSize = maxSize;
	}

	public <T extends View> void display(T container, String uri) {
		display(container, uri, new DefaultBitmapLoadCallBack<T>());
	}

	public <T extends View> void display(final T container, final String uri, final DefaultBitmapLoadCallBack<T> callBack) {
		pending.put(container, uri);
		if (config.loadingImage != 0 && container instanceof ImageView) {
			((ImageView) container).setImageResource(config.loadingImage);
		}
		EXECUTOR.execute(new Runnable() {
			public void run() {
				Bitmap b;
				try {
					b = decode(uri);
				} catch (IOException | RuntimeException e) {
					b = null;
				}
				final Bitmap bitmap = b;
				main.post(new Runnable() {
					public void run() {
						if (pending.get(container) != uri) {
							return;
						}
						pending.remove(container);
						if (bitmap != null) {
							callBack.onLoadCompleted(container, uri, bitmap, config, BitmapLoadFrom.URI);
						} else {
							callBack.onLoadFailed(container, uri, config.loadFailedImage == 0 ? null
									: context.getResources().getDrawable(config.loadFailedImage, null));
						}
					}
				});
			}
		});
	}

	private Bitmap decode(String uri) throws IOException {
		byte[] data = null;
		String path = uri.startsWith("file://") ? uri.substring(7) : uri;
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			InputStream in = new URL(uri).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			data = out.toByteArray();
		} else if (!new File(path).isFile()) {
			throw new FileNotFoundException(path);
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		decode(data, path, o);
		BitmapSize max = config.bitmapMaxSize;
		o.inSampleSize = 1;
		while (o.outWidth / o.inSampleSize > max.getWidth() * 2 || o.outHeight / o.inSampleSize > max.getHeight() * 2) {
			o.inSampleSize *= 2;
		}
		o.inJustDecodeBounds = false;
		o.inPreferredConfig = config.bitmapConfig;
		Bitmap b = decode(data, path, o);
		if (b == null || data != null || !config.autoRotation) {
			return b;
		}
		int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
						: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		if (degrees == 0) {
			return b;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}

	private static Bitmap decode(byte[] data, String path, BitmapFactory.Options o) {
		return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, o) : BitmapFactory.decodeFile(path, o);
	}
}
