/*
 * Encrypts and decrypts byte arrays with Blowfish through one shared padded block cipher held in
 * static state. init stores the session password, which encrypt and decrypt use, while the perform
 * methods take an explicit key. The cipher is created lazily and re-keyed only when the direction
 * or the key changes. Each direction clears the other direction's cached key, so switching between
 * encrypting and decrypting always re-initialises the cipher.
 */
package safe.safestore;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.CryptoException;
import unnamed.Logger;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import unnamed.Profiler;

public final class CryptoEngine
{
	public  static void init(final String password)
	{
		Logger.debug("CryptoEngine.init");
		// The password is replaced only when none is held or it differs; the stored bytes are
		// decoded with the default charset for the comparison.
		if (CryptoEngine.password == null || new String(CryptoEngine.password).equals(password) == false)
		{
			CryptoEngine.password = password.getBytes();
		}
		if (CryptoEngine.cipher == null)
		{
			CryptoEngine.createCipher();
		}
		Logger.debug("CryptoEngine.init.exit");
	}

	private static void createCipher()
	{
		Logger.debug("CryptoEngine.init - PaddedBufferedBlockCipher prima");
		CryptoEngine.cipher = new PaddedBufferedBlockCipher( new BlowfishEngine() );
		Logger.debug("CryptoEngine.init - PaddedBufferedBlockCipher dopo");
		// Clearing both cached keys makes the next call in either direction key the new cipher.
		lastEncryptKey = null;
		lastDecryptKey = null;
	}

	public static final byte[] encrypt( final byte transformIn[] ) throws CryptoException
	{
		return performEncrypt(password, transformIn);
	}

	public static final byte[] performEncrypt( final byte password[], final byte transformIn[] ) throws CryptoException
	{
		if (password==null)
		{
			throw new CryptoException("password==null");
		}
		if (m_active == false)
		{
			return transformIn;
		}
		// The cipher is shared, and this call leaves it in encrypt mode, so the cached decrypt key
		// is dropped to force the next decrypt to re-key it.
		lastDecryptKey = null;
		if (CryptoEngine.cipher==null)
		{
			CryptoEngine.createCipher();
		}
		// The key is copied so that later changes to the caller's array cannot make the cache
		// match a key the cipher does not hold.
		if (lastEncryptKey==null || !Arrays.areEqual(lastEncryptKey, password))
		{
			CryptoEngine.cipher.init(true, new KeyParameter(password) );
			lastEncryptKey = new byte[password.length];
			System.arraycopy(password, 0 , lastEncryptKey , 0 , password.length);
		}
		// With padding, the output size is the input rounded up to whole 8-byte blocks, so 10
		// bytes give 16; doFinal then writes the padded last block after the bytes already
		// produced.
		final byte[] cipherText = new byte[cipher.getOutputSize(transformIn.length)];

		final int outputLen = cipher.processBytes(transformIn, 0, transformIn.length, cipherText, 0);
		cipher.doFinal(cipherText, outputLen);
		return cipherText;
	}

	public  static final byte[] decrypt( final byte encryptedInput[] ) throws CryptoException
	{
		// The text comes back through a String, so the returned bytes are re-encoded with the
		// platform default charset.
		return CryptoEngine.performDecrypt(CryptoEngine.password, encryptedInput).getBytes();
	}

	public static final String performDecrypt( final byte password[], final byte encryptedInput[] ) throws CryptoException
	{
		if (password==null)
		{
			Logger.debug("performDecrypt password==null");
			throw new CryptoException("password==null");
		}
		if (m_active == false)
		{
			Logger.debug("performDecrypt m_active==false");
			// Pass-through mode returns the input decoded as text, so encrypt and decrypt stay
			// symmetric.
			return new String(encryptedInput);
		}
		lastEncryptKey = null;
		if (cipher==null)
		{
			CryptoEngine.createCipher();
		}
		if (lastDecryptKey==null || !Arrays.areEqual(lastDecryptKey, password))
		{
			Profiler.start("inizializzo password di decifratura");
			final KeyParameter key = new KeyParameter(password);
			CryptoEngine.cipher.init(false,key);
			Profiler.stop("inizializzo password di decifratura");
			lastDecryptKey = new byte[password.length];
			System.arraycopy(password, 0 , lastDecryptKey , 0 , password.length);
		}
		// The buffer is sized from the whole input, so it can be longer than the unpadded text;
		// trim drops the unused zero bytes at the end, along with any edge whitespace of the text
		// itself.
		final byte[] plainText = new byte[cipher.getOutputSize(encryptedInput.length)];

		final int outputLen = cipher.processBytes(encryptedInput, 0, encryptedInput.length, plainText, 0);
		cipher.doFinal(plainText, outputLen);
		return new String(plainText).trim();
	}

	private static BufferedBlockCipher cipher     = null;
	private static byte[]         password   = null;
	/**
	 * When false, both perform methods return their input without touching the cipher.
	 */
	private static boolean        m_active   = true;
	private static byte[]	      lastEncryptKey = null;
	private static byte[]	      lastDecryptKey = null;
}
