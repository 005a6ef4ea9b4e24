/*
 * A Glide module that asks Glide to decode bitmaps as ARGB_8888 and registers no extra components.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// ARGB_8888 takes 4 bytes per pixel instead of the 2 of RGB_565.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
