/*
 * Byte-level crypto helpers: uppercase hex encoding and decoding, MD5 digests, 3DES in ECB mode
 * with PKCS5 padding, PKCS1 RSA encryption with a BouncyCastle public key, and random bytes. The
 * login-password encrypt turns a text key into a 24-byte 3DES key through MD5 and returns the
 * ciphertext as hex, while the checksum hashes text plus key into MD5 hex.
 */
package com.torterio.androidcore.util;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * 加解密工具: hex, MD5, 3DES(DESede/ECB/PKCS5Padding), RSA(PKCS1)
 */
public class ZJEncryptionUtil {

	private static final String HEX = "0123456789ABCDEF";
	private static final String DESEDE = "DESede/ECB/PKCS5Padding";

	/** 字节转大写hex */
	public static String hexEncode(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		// Each byte gives two characters, high nibble first; masking with 0xF keeps the shifted
		// value of a negative byte in 0..15, so (byte) 0xA5 gives "A5".
		for (byte b : data)
			sb.append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
		return sb.toString();
	}

	/** hex(大小写均可)转字节 */
	public static byte[] hexDecode(String hex) {
		// Integer halving drops an odd trailing character; a pair that is not hex makes parseInt
		// throw NumberFormatException.
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			// Wrapped as unchecked so callers need not catch the checked lookup exception.
			throw new RuntimeException(e);
		}
	}

	/** MD5摘要的hex */
	public static String encryptMD5(byte[] data) {
		return hexEncode(md5(data));
	}

	private static byte[] desede(int mode, byte[] key, byte[] data) throws Exception {
		Cipher v_cipher = Cipher.getInstance(DESEDE);
		v_cipher.init(mode, new SecretKeySpec(key, "DESede"));
		return v_cipher.doFinal(data);
	}

	/** 3DES加密, key为24字节 */
	public static byte[] encryptDESede(byte[] key, byte[] data) throws Exception {
		return desede(Cipher.ENCRYPT_MODE, key, data);
	}

	/** 3DES解密, key为24字节 */
	public static byte[] decryptDESede(byte[] key, byte[] data) throws Exception {
		return desede(Cipher.DECRYPT_MODE, key, data);
	}

	/** 随机字节 */
	public static byte[] getRandomByte(int len) {
		byte[] ret = new byte[len];
		new SecureRandom().nextBytes(ret);
		return ret;
	}

	/** RSA公钥(PKCS1填充)加密明文的字节 */
	public static byte[] RSAEncrypt(String plain, RSAKeyParameters key) throws Exception {
		AsymmetricBlockCipher v_engine = new PKCS1Encoding(new RSAEngine());
		v_engine.init(true, key);
		byte[] v_data = plain.getBytes(StandardCharsets.UTF_8);
		return v_engine.processBlock(v_data, 0, v_data.length);
	}

	/** 防篡改特征串: MD5(textInfo + hexKey) */
	public static String getClientChecksum(Context context, String hexKey, String textInfo) {
		return encryptMD5((textInfo + hexKey).getBytes(StandardCharsets.UTF_8));
	}

	/** 登录密码加密: 3DES(key=MD5(key)+其前8字节)后hex, 出错返回"" */
	public static String encrypt(String plain, String key) {
		// Any failure, including a null plain or key, gives "" instead of an exception.
		try {
			byte[] v_md5 = md5(key.getBytes(StandardCharsets.UTF_8));
			// The 16-byte MD5 fills bytes 0..15 and its first 8 bytes repeat at 16..23, giving the
			// 24-byte two-key form K1, K2, K1.
			byte[] v_key = new byte[24];
			System.arraycopy(v_md5, 0, v_key, 0, 16);
			System.arraycopy(v_md5, 0, v_key, 16, 8);
			return hexEncode(encryptDESede(v_key, plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
