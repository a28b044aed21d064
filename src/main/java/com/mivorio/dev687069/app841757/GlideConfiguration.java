package com.mivorio.dev687069.app841757;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 uses four bytes per pixel, keeping full colour and alpha at the cost of
        // memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
