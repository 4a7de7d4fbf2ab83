/*
 * Hashes a string's UTF-8 bytes with MD5.
 */
package com.brivinor.photoprint.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 通用工具
 */
public class GeneralUtil {
	/** 字符串的 MD5（32 位小写十六进制） */
	public static String getMD5Str(String str) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			// The digest becomes a non-negative BigInteger, and %032x restores any leading zeros
			// the number drops, so the result is always 32 characters.
			return String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
