/*
 * Encrypts and decrypts strings with AES-128 in CBC mode with PKCS5 padding, using a key derived
 * from a seed string. simpleEncrypt and simpleDecrypt turn the seed into a key with getRawKey,
 * which uses sha256, then run encrypt or decrypt with the shared ivBytes and carry the ciphertext
 * as Base64 text. The same seed must be passed to both.
 */
package com.ixnenor.gameflux;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ObjectCrypter {
	/**
	 * Sixteen bytes, the AES block length that CBC requires for its IV; both simple methods pass
	 * this same array.
	 */
	static final byte[] ivBytes = { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };
	
	/**
	 * The UTF-8 bytes are encrypted and the Base64 text is trimmed, which drops the trailing
	 * newline that Base64.DEFAULT appends; decoding with DEFAULT accepts the trimmed form.
	 */
	public static String simpleEncrypt(String seed, String cleartext) throws Exception {		
        byte[] rawKey = getRawKey(seed);
        byte[] result = encrypt(ivBytes,rawKey, cleartext.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(result, Base64.DEFAULT).trim();
    }
 
    /**
     * Reverses simpleEncrypt; a wrong seed or altered text typically fails in doFinal with
     * BadPaddingException.
     */
    public static String simpleDecrypt(String seed, String encodedStr) throws Exception {
		byte[] rawKey = getRawKey(seed);
        byte[] encrypted = Base64.decode(encodedStr, Base64.DEFAULT);
        byte[] result = decrypt(ivBytes, rawKey, encrypted);        
        return new String(result, StandardCharsets.UTF_8);
    }
 
    /**
     * Each call gets a fresh Cipher and returns the whole ciphertext from one doFinal. PKCS5
     * padding rounds up to the next multiple of 16, so 16 input bytes give 32.
     */
    public static byte[] encrypt(byte[] ivBytes, byte[] key, byte[] clear) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, NoSuchProviderException 
    {
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // init cipher
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        return cipher.doFinal(clear);
    }
 
    public static byte[] decrypt(byte[] ivBytes, byte[] key, byte[] encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, ClassNotFoundException, NoSuchProviderException 
    {
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");  
        // init cipher
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        return cipher.doFinal(encrypted);
    }
	
	public static String sha256(String text) throws NoSuchAlgorithmException,	UnsupportedEncodingException  {
        StringBuilder sb = new StringBuilder();
        // %02X prints each byte as two uppercase hex digits and treats negative bytes as unsigned,
        // so -1 becomes FF and the result is always 64 characters.
        for(byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) 
            sb.append(String.format("%02X", b));
        return sb.toString();
    }
	
	private static byte[] getRawKey(String seed) throws Exception {
        // The hex digest is cut to its first 16 characters, which as ASCII in UTF-8 are 16 bytes,
        // the size of an AES-128 key.
        return sha256(seed).substring(0,16).getBytes(StandardCharsets.UTF_8);
    }
}
