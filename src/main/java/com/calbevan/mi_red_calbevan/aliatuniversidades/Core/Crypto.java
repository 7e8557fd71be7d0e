/*
 * Symmetric text encryption using AES in CBC mode with PKCS5 padding. The same IV serves both
 * directions, and the ciphertext is carried as Base64 so it can travel as a string. AES_Encode and
 * AES_Decode mirror each other, so text encoded with a key string decodes back only with that same
 * key string.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    // Fixed all-zero IV shared by encode and decode
    public static byte[] ivBytes = new byte[] {0, 0, 0, 0, 0, 0, 0, 0 , 0, 0, 0, 0, 0, 0, 0, 0};


    /**
     * The key is the UTF-8 bytes of aesKey, so it must be 16, 24 or 32 bytes long or init throws
     * InvalidKeyException. Padding rounds up to whole 16-byte blocks: a 5-byte text gives 16 bytes
     * of ciphertext, which is 24 Base64 characters.
     */
    public static String AES_Encode(String plainText, String aesKey) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] plainTextbytes = plainText.getBytes(StandardCharsets.UTF_8);
        //Get Cipher Instance

        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

        byte[] encodeResult = cipher.doFinal(plainTextbytes);
        String encoded = Base64.encodeToString(encodeResult, Base64.DEFAULT);

        // Base64.DEFAULT breaks its output into lines ending in newlines. Stripping them leaves a
        // single line, and decoding still accepts the joined form.
        if (encoded.contains("\n"))
            encoded = encoded.replace("\n", "");

        return encoded;
    }

    // Decrypt ASE encoded text
    public static String AES_Decode(String base64AeText, String aesKey) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        //Decode Base64 encoding
        byte[] cipherTextbytes = Base64.decode(base64AeText, Base64.DEFAULT);

        //Convert Encryption Key to espec
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        // Decoding needs the same key bytes that were used to encode. doFinal throws
        // BadPaddingException when the last block's padding does not check out, as typically
        // happens with a wrong key or damaged text.
        SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes("UTF-8"), "AES");

        //Create Cipher Instance and setting the mode for Decryption
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

        //Decrypt the data
        byte[] decryptResult = cipher.doFinal(cipherTextbytes);
        // The bytes are read as UTF-8 to mirror the getBytes call in AES_Encode, so non-ASCII text
        // round-trips intact.
        return new String(decryptResult, "UTF-8");
    }
}
