/*
 * Encrypts and decrypts text with AES in ECB mode with PKCS5 padding, and carries the ciphertext
 * as Base64. Both directions first pass the key through PadRight, which fills a short key with '#'
 * and cuts a long one to 16 characters, then use its UTF-8 bytes as the AES key. Decryption
 * therefore needs the same key string that encryption used. A null input or any exception gives
 * null.
 */
package cn.dranora.commonlibrary.utils;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding Base64
 */
public class AesBase64 {
    /**
     * 将字符串截断或补齐为指定长度（超过16位时截为16位）
     *
     * @param str
     * @param totalLength
     * @param paddingChar
     * @return
     */
    public static String PadRight(String str, int totalLength, char paddingChar) {
        // Over 16 characters the text is cut to its first 16 and totalLength is not consulted, so
        // a 20-character key keeps characters 1 to 16.
        if(str.length()>16){
            StringBuffer s =new StringBuffer(16);
            s.append(str);
            s.setLength(16);
            Log.e("16大于", String.valueOf(s.length()));
            return s.toString();
        }else{
            // Otherwise the result has totalLength characters, e.g. "abc" with 16 and '#' gives
            // "abc" followed by 13 '#'. Text longer than totalLength in this branch makes
            // arraycopy throw.
            char[] chars = new char[totalLength];
            System.arraycopy(str.toCharArray(), 0, chars, 0, str.length());
            for (int i = str.length(); i < totalLength; i++) {
                chars[i] = paddingChar;
            }
            Log.e("16小于", String.valueOf(chars.length));
            return new String(chars);
        }

    }
    /**
     * 加密
     *
     * @param content（加密的字符串）
     * @param key（加密的key）
     * @return
     */
    public static String aesEncrypt(String content, String key) {
        if (content == null || key == null) {
            return null;
        }
        try {
            String k = PadRight(key, 16, '#');
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // AES takes only 16, 24 or 32 key bytes, so a key with multibyte characters makes init
            // throw and the method returns null.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k.getBytes("utf-8"), "AES"));
            byte[] byteEncode = content.getBytes("utf-8");
            byte[] byteAES = cipher.doFinal(byteEncode);
            return Base64.encodeToString(byteAES, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 解密
     *
     * @param content（去密的字符串）
     * @param key（加密的key）
     * @return
     */
    public static String aesDecrypt(String content, String key) {
        if (content == null || key == null) {
            return null;
        }
        try {
            String k = PadRight(key, 16, '#');
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k.getBytes("utf-8"), "AES"));
            byte[] byteContent = Base64.decode(content, Base64.DEFAULT);
            byte[] byteDecode = cipher.doFinal(byteContent);
            return new String(byteDecode, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
