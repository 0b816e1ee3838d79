/*
 * Encrypts a string with DES in CBC mode with PKCS5 padding and returns Base64. The key string's
 * platform-default bytes supply both the DES key and the IV. Two private helpers convert bytes to
 * upper-case hex and hex characters back to bytes.
 */
package cn.dranora.commonlibrary.utils;

import android.util.Base64;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 数据加密类
 */
public class DESUtil {

    public static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";

    /**
     * DES加密字符串
     *
     * @param key 加密密钥，长度不能够小于8位
     * @param data 待加密字符串
     * @return 加密后内容，加密失败时为null
     */
    public static String encode(String key, String data) {
        if (data == null)
            return null;
        try {
            // DESKeySpec reads the first 8 key bytes. A shorter or null key throws here, and
            // encode returns null.
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // key的长度不能够小于8位字节
            SecretKey secretKey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            // The IV repeats the key bytes, so the same key and data always give the same
            // ciphertext.
            IvParameterSpec iv = new IvParameterSpec(dks.getKey());

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

            byte[] bytes = cipher.doFinal(data.getBytes());

            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 将字节流数组转换成字符串
     */
    private static String byte2String(byte[] mContent) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; mContent != null && i < mContent.length; i++) {
            // Masking with 0xFF maps a signed byte to 0 to 255, so -1 becomes "ff". A one-digit
            // value such as 10 gets a leading zero, giving "0A" after upper-casing.
            String s = Integer.toHexString(mContent[i] & 0xFF);
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString().toUpperCase(Locale.CHINA);
    }

    /**
     * 将十六进制字符的字节数组转换成字节数组
     */
    private static byte[] hex2byte(byte[] mContent) {
        if (mContent.length % 2 != 0) {
            throw new IllegalArgumentException();
        }

        byte[] bytes = new byte[mContent.length / 2];

        // Each pair of hex characters becomes one byte, so "0AFF" gives 10 and -1. An odd-length
        // input throws before this loop.
        for (int i = 0; i < mContent.length; i += 2) {
            String item = new String(mContent, i, 2);
            bytes[i / 2] = (byte)Integer.parseInt(item, 16);
        }
        return bytes;
    }

}
