// Stand-in for xUtils 2 (com.lidroid.xutils): how BitmapUtils decodes and shows a bitmap
package com.lidroid.xutils.bitmap;

import android.graphics.Bitmap;

import com.lidroid.xutils.bitmap.core.BitmapSize;

public class BitmapDisplayConfig {
	/** Drawable resources shown while loading and after a failure (0: none). */
	public int loadingImage;
	public int loadFailedImage;
	public Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	/** Turn a photo as its EXIF orientation says. */
	public boolean autoRotation;
	/** Bitmaps are sampled down to fit in this size. */
	public BitmapSize bitmapMaxSize;
}
