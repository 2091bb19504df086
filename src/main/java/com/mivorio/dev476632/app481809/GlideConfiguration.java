package com.mivorio.dev476632.app481809;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
    
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // Only the decode format is changed; every other builder setting stays as it was.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
