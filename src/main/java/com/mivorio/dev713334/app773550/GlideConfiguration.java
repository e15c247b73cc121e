package com.mivorio.dev713334.app773550;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public void a(f_2 builder) {
        // ARGB_8888 uses 4 bytes per pixel, so a 1080×1920 image decodes to about 8.3 MB.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
