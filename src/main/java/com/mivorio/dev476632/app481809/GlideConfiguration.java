package com.mivorio.dev476632.app481809;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    
    @Override
    public final void a(f_2 builder) {
        // Only field g is changed; every other builder setting stays as it was.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
