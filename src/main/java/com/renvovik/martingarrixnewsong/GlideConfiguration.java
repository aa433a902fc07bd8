package com.renvovik.martingarrixnewsong;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
  @Override
  public final void a(GlideBuilder builder) {
    // Decode images as full 32-bit ARGB rather than a lower-quality format.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
