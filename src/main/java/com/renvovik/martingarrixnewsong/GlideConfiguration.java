/*
 * Glide module that makes Glide prefer 32-bit ARGB_8888 bitmaps when it is built, and registers no
 * extra components.
 */
package com.renvovik.martingarrixnewsong;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // ARGB_8888 takes four bytes per pixel, so a 100x100 image decodes to 40,000 bytes.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
