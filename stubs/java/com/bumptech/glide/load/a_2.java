// Stand-in for Glide's DecodeFormat under its shrunk name; only the value GlideConfiguration uses.
package com.bumptech.glide.load;

public enum a_2 {
    PREFER_ARGB_8888
}
