package com.pelvedex.unofficial;

/**
 * Largest bitmap sizes the hardware canvas accepts, filled in by MaxTextureSizeLinearLayout on its
 * first hardware-accelerated draw. 0 until then.
 */
public final class TextureLimits {

    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
