/*
 * Measures a directory tree by recursively summing file lengths and formats the total in binary
 * units. It also empties the app's cache directory depth-first, keeping the directory itself.
 */
package com.brivinor.photoprint.util;

import android.content.Context;

import java.io.File;

/**
 * 缓存清理
 */
public class DataCleanManager {
	/** 目录的大小，如 12.5KB */
	public static String getCacheSize(File file) throws Exception {
		double size = getFolderSize(file);
		String[] units = { "B", "KB", "MB", "GB" };
		int i = 0;
		// Example: 1536 bytes divides once to 1.5, giving "1.50KB"; anything under 1024 stays
		// whole bytes, such as "512B".
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		return i == 0 ? (long) size + units[0] : String.format("%.2f%s", size, units[i]);
	}

	/** 清除本应用内部缓存 /data/data/包名/cache */
	public static void cleanInternalCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	private static long getFolderSize(File file) {
		File[] files = file.listFiles();
		if (files == null) {
			return file.length();
		}
		long size = 0;
		for (File f : files) {
			size += getFolderSize(f);
		}
		return size;
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Children are deleted first, so each directory is already empty when its own
				// delete runs.
				deleteContents(f);
				f.delete();
			}
		}
	}
}
