/*
 * Holds app-wide constants: the device model and OS release read from Build when the class loads,
 * a fixed app id, question type codes as strings and practice mode codes as ints.
 */
package cn.dranora.commonlibrary.utils;

import android.os.Build;

public class AppPublicUtil {
    /**
     * These three fields are not final, so any code can reassign them.
     */
    public static  String modelname= Build.MODEL;
    public static  String modelversion= Build.VERSION.RELEASE;
    public static  String AppId="1";
    private int subClass;
    /**
     * 常量类：
     * 判断题 1  || 选择题 2  || 读文题 3
     */
    public static final String TYPE_Judge="1";
    public static final String TYPE_CHOICE="2";
    public static final String TYPE_RW="3";
    /**正序练习*/
    public static final int MODE_SEQUENCE = 1;
    /**随机练习*/
    public static final int MODE_RANDOM = 2;
    /**章节练习*/
    public static final int MODE_CHAPTER = 3;
    /**真题模拟*/
    public static final int MODE_TEST = 4;
    /**错题练习*/
    public static final int MODE_WRONG = 5;
    /**收藏练习*/
    public static final int MODE_COLLECT = 6;
}
