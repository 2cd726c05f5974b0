/*
 * Hands out one shared ColorLookup, a ColorUtils made on the first request and returned to every
 * later caller.
 */
package com.pelreRix.selroTra.pelreRix;

import com.pelreRix.selroTra.selroTra.ColorLookup;
import com.pelreRix.selroTra.selroTra.ColorUtils;

public class BlendHolder {

    private static ColorLookup blender;

    public static ColorLookup getBlender() {
        if (blender == null) {
            blender = new ColorUtils();
        }
        return blender;
    }
}
