/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lower-case hex characters.
 * It returns an empty string if MD5 or UTF-8 is unavailable, and a null string throws.
 */
package cn.dranora.commonlibrary.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * 对字符串进行MD5加密
     * @param str
     * @return MD5密文
     */
    public static String MD5Encode(String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bt = md5.digest(str.getBytes("UTF-8"));
            StringBuffer buffer = new StringBuffer(32);
            for (int offset = 0; offset < bt.length; offset++) {
                int i = bt[offset];
                // Adding 256 maps a signed byte to 0 to 255, so -1 becomes 255, written "ff".
                // Values below 16 get a leading "0" so that each byte takes exactly two
                // characters.
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buffer.append("0");
                buffer.append(Integer.toHexString(i));
            }
            return buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

}
