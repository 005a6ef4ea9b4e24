package com.ixlerel.dev5820.app754579;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(GlideBuilder builder) {
		// Prefer four-byte-per-pixel ARGB_8888 bitmaps over smaller decode formats.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
