/*
 * Draws the source through a BitmapShader into a new bitmap of the same size as one anti-aliased
 * rounded rectangle, so everything outside that rectangle stays transparent; key includes both
 * parameters.
 */
package com.quavivia.mobile.rehau.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that gives an image rounded corners of the given radius, inset by
 * margin on every side (the margin is left transparent).
 */
public class RoundedTransformation implements Transformation {
	private final int radius;
	private final int margin;

	public RoundedTransformation(final int radius, final int margin) {
		this.radius = radius;
		this.margin = margin;
	}

	/**
	 * Returns a rounded copy and recycles the source, as Picasso requires of a transformation
	 * that returns a new bitmap.
	 */
	@Override
	public Bitmap transform(final Bitmap source) {
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The shader maps each source pixel to the same spot in the output, so the image is cut,
		// not scaled.
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// Example: a 200x100 source with margin 10 and radius 8 fills the rectangle from 10,10 to
		// 190,90 with 8 px corners.
		canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin,
				source.getHeight() - margin), radius, radius, paint);

		if (source != output) {
			source.recycle();
		}
		return output;
	}

	/**
	 * Picasso's cache key: images rounded with different values are cached apart.
	 */
	@Override
	public String key() {
		return "rounded(radius=" + radius + ", margin=" + margin + ")";
	}
}
