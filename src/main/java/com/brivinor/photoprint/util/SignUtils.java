/*
 * Decodes the key, rebuilds an RSA private key from it, signs the content's UTF-8 bytes and
 * encodes the result, turning any security failure into an unchecked exception.
 */
package com.brivinor.photoprint.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * 支付宝订单签名：SHA1withRSA，私钥为 Base64 的 PKCS#8，结果为 Base64
 */
public class SignUtils {
	public static String sign(String content, String privateKey) {
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// so a key body split over several lines still decodes.
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(spec));
			signature.update(content.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("签名失败", e);
		}
	}
}
