/*
 * Converts between Bitmap and Base64 text. A bitmap is JPEG-compressed at quality 50 and then
 * encoded, and Base64 text is decoded back to bytes and handed to BitmapFactory.
 */
package cn.dranora.commonlibrary.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapToBase64Utils {

    public static String bitmapToBase64(Bitmap bitmap) {

        // Stays null for a null bitmap or an IOException.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // 将bitmap以JPEG格式压缩到字节输出流
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                baos.flush();
                baos.close();
                // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read
                // after close, and the repeated close in finally also changes nothing.
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

//  将base64转换为bitmap类型
    public static Bitmap base64ToBitmap(String base64String) {
        byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
