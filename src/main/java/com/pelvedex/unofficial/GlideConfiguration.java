package com.pelvedex.unofficial;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Assigned on every call, replacing any earlier value of builder.g.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
