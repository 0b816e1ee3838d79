/*
 * Holds one mutable static integer and a static getter that returns its current value.
 */
package com.talmerex.arcvideoview;

class MagicValues {
	static int magic = 28961;

    public static final int getMagic() {
        return magic;
    }

}
