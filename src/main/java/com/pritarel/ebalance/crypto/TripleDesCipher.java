/*
 * Encrypts and decrypts strings with a key given as text. Both directions build a fresh cipher
 * through the shared helper, so no state carries over between calls.
 */
package com.pritarel.ebalance.crypto;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES (DESede/ECB/PKCS5Padding) over UTF-8 text; the cipher text travels as Base64.
 */
public final class TripleDesCipher {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private TripleDesCipher() {
    }

    public static String encrypt(String text, String key) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(UTF_8));
        // NO_WRAP keeps the output on one line, and decrypt decodes with the same flag.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String text, String key) throws Exception {
        byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(out, UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // The key's first 24 UTF-8 bytes form the key; a key shorter than 24 bytes makes the spec
        // throw InvalidKeyException.
        DESedeKeySpec spec = new DESedeKeySpec(key.getBytes(UTF_8));
        // ECB uses no IV, so the key alone is enough to decrypt.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(spec));
        return cipher;
    }
}
