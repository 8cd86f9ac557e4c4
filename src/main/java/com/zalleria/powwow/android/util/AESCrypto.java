/*
 * Encrypts text with one AES cipher in CBC mode with PKCS5 padding into hex ciphertext, and
 * decrypts such hex back to text. The constructor turns the key and IV strings into bytes with
 * getBytes, builds the key through generateKey, and creates the cipher. Encrypt and Decrypt both
 * re-initialise that one shared cipher in their own mode before doFinal. As a result, the cipher
 * is left in the mode of whichever call ran last. generateKey is also usable on its own to build
 * DES, DESede or raw-byte keys.
 */
package com.zalleria.powwow.android.util;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCrypto {
	
	Cipher 	   cipher;
	Key		   key;
	IvParameterSpec ivParameterSpec;
	
	byte[]      iv;
	
	/**
	 * The key bytes must have an AES length (16, 24 or 32 bytes) and the IV must be 16 bytes.
	 * Otherwise init throws, and the error surfaces here as IllegalArgumentException.
	 */
	public AESCrypto( String key , String iv)
	{
		try
		{
			this.key 			 = generateKey("AES", key.getBytes());
			
			this.iv				 = iv.getBytes();
			
			this.ivParameterSpec = new IvParameterSpec(this.iv);
			
			this.cipher          = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			// Initialising once here makes a bad key or IV fail at construction rather than on
			// first use.
			cipher.init(Cipher.ENCRYPT_MODE, this.key, ivParameterSpec);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Unable to initialise AES cipher", e);
		}
	}
	
	public String Encrypt(String text)
	{
		String sEncrypt = "";
		
		try
		{
			
			byte[] bText = text.getBytes();
			
			// Re-initialising is required because a previous Decrypt may have left the shared
			// cipher in decrypt mode.
			cipher.init(Cipher.ENCRYPT_MODE, this.key, ivParameterSpec);
			
			// PKCS5 padding always adds at least one byte, so a 16-byte input yields 32 bytes of
			// ciphertext.
			byte[] bEncrypt = cipher.doFinal(bText);
			
			sEncrypt = ByteUtils.toHexString(bEncrypt);
			
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Encryption failed", e);
		}
		
		return sEncrypt;
	}
	
	public String Decrypt(String encryptText)
	{
		String sText = "";
		
		try
		{	
			cipher.init(Cipher.DECRYPT_MODE, this.key, ivParameterSpec);
			
			// The hex must decode to a whole number of 16-byte blocks made with the same key and
			// IV. A wrong length, key or padding makes doFinal throw, which is rethrown as
			// IllegalStateException.
			byte[] bText = cipher.doFinal(ByteUtils.toBytesFromHexString(encryptText));
			
			sText = new String(bText);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Decryption failed", e);
		}
		
		return sText;
	}
		
	public static Key generateKey(String type) throws NoSuchAlgorithmException
	{
		// generate a random key for the given algorithm
		KeyGenerator generator = KeyGenerator.getInstance(type);
		return generator.generateKey();
	}
	
	/**
	 * The type is matched case-insensitively but passed unchanged to the factory. DESKeySpec needs
	 * at least 8 bytes and DESedeKeySpec at least 24, otherwise they throw InvalidKeyException.
	 * Any other type wraps the bytes as they are, so "AES" with 16 bytes gives an AES-128 key.
	 */
	public static Key generateKey(String type, byte[] key) 
	throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException
	{
		SecretKey secret;

		String lcType = type.toLowerCase();
			if ("des".equals(lcType))
			{
				DESKeySpec spec = new DESKeySpec(key);
				SecretKeyFactory skf = SecretKeyFactory.getInstance(type);
				secret =  skf.generateSecret(spec);
			}
			else if ("desede".equals(lcType) || "tripledes".equals(lcType))
			{
				DESedeKeySpec spec = new DESedeKeySpec(key);
				SecretKeyFactory skf = SecretKeyFactory.getInstance(type);
				secret =  skf.generateSecret(spec);
			}
			else
			{
				secret = new SecretKeySpec(key, type);
			}

		return secret;
	}
}
