// Stand-in for Glide's GlideBuilder under its shrunk name; only the decode format field
// GlideConfiguration sets.
package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

public class f_2 {
    /** The decode format. */
    public a_2 g;
}
