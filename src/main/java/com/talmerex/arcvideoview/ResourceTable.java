/*
 * Groups static integer resource identifiers into nested classes by kind: layouts, drawables and
 * attributes, plus one empty group. The fields are not final, so they can be reassigned.
 */
package com.talmerex.arcvideoview;

public final class ResourceTable {
    public static final class LayoutIds {
        public static int layoutPlayer=0x7f040000;
        public static int layoutAd=0x7f040001;
    }

    public static final class DrawableIds {
        public static int drawableIcon=0x7f020000;
    }

    public static final class ResourceIds {
    }
    public static final class AttrIds {
       public static int attrStyle=0x7f030000;
    }
}
