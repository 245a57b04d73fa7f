// Stand-in for Glide's module interface (GlideModule) under its shrunk name; only what
// GlideConfiguration implements. Glide itself is not used by the app.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    /** applyOptions: sets options on the builder. */
    void a(f_2 builder);
}
