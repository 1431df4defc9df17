package com.brirolia.meliavideoshot;

/**
 * The largest bitmap the hardware canvas takes; 0 until MaxTextureSizeLinearLayout has drawn.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
