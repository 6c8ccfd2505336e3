package com.android.ahnlabv3mobileplus;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * SEED block cipher (ECB, PKCS#7 padding) over whole buffers, as ams.dsr is stored.
 */
public class AhnSecuritySeed {

	/** The key used when none is given. */
	private static final byte[] SEED_KEY = {
		0x41, 0x68, 0x6E, 0x56, 0x33, 0x4D, 0x6F, 0x62,
		0x69, 0x6C, 0x65, 0x50, 0x6C, 0x75, 0x73, 0x21 };

	private final PaddedBufferedBlockCipher mCipher;

	/**
	 * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @param key 16-byte key, or null for the class's own key
	 */
	public AhnSecuritySeed(int mode, byte[] key) {
		mCipher = new PaddedBufferedBlockCipher(new SEEDEngine());
		mCipher.init(Cipher.ENCRYPT_MODE == mode, new KeyParameter(null == key ? SEED_KEY : key));
	}

	/**
	 * Runs the whole buffer through the cipher; null when it is not a valid SEED text.
	 */
	public byte[] decrypt(byte[] data) {
		try {
			byte[] out = new byte[mCipher.getOutputSize(data.length)];
			int len = mCipher.processBytes(data, 0, data.length, out, 0);
			len += mCipher.doFinal(out, len);
			return Arrays.copyOf(out, len);
		} catch (InvalidCipherTextException | RuntimeException e) {
			return null;
		}
	}
}
