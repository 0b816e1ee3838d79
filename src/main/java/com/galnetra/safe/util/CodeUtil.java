/*
 * Keeps one shared instance, created on first use, so the code checked later is the one drawn
 * last. Each createBitmap call replaces that code.
 */
package com.galnetra.safe.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Picture captcha: createBitmap draws a new random code (digits and letters) with noise lines;
 * getCode returns the code last drawn, for the caller to compare with what the user typed.
 */
public class CodeUtil {

    private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static final int LENGTH = 4, WIDTH = 200, HEIGHT = 80, LINES = 4;

    private static CodeUtil instance;
    private final Random random = new Random();
    /**
     * Starts as "", so getCode returns "" until the first bitmap is drawn.
     */
    private String code = "";

    public static CodeUtil getInstance() {
        if (instance == null) {
            instance = new CodeUtil();
        }
        return instance;
    }

    public Bitmap createBitmap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            sb.append(CHARS[random.nextInt(CHARS.length)]);
        }
        code = sb.toString();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(HEIGHT * 0.6f);
        paint.setFakeBoldText(true);
        // 200 / 4 gives 50-pixel cells. Character i starts at i * 50 plus 6 to 21 pixels, so the
        // third character lands between 106 and 121.
        int step = WIDTH / LENGTH;
        for (int i = 0; i < LENGTH; i++) {
            paint.setColor(randomColor());
            // Gives a slant from -0.5 to 0.5 in tenths.
            paint.setTextSkewX((random.nextInt(11) - 5) / 10f);
            canvas.drawText(String.valueOf(code.charAt(i)), i * step + random.nextInt(step / 3) + 6,
                    HEIGHT * 0.65f + random.nextInt(HEIGHT / 4), paint);
        }
        paint.setStrokeWidth(2);
        // The noise lines are drawn after the text, so they cross the characters.
        for (int i = 0; i < LINES; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }

    private int randomColor() {
        // Each channel stays below 160, so every colour is darker than the white background.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
