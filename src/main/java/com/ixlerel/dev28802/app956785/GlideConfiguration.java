package com.ixlerel.dev28802.app956785;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Asks Glide for ARGB_8888 decoding, which uses four bytes per pixel and keeps full alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
