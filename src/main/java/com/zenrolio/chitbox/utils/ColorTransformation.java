/*
 * Recolours each bitmap Picasso hands it. key gives Picasso a cache key built from the colour, so
 * the same image in two colours is cached twice.
 */
package com.zenrolio.chitbox.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that paints the image's visible pixels in one colour.
 */
public class ColorTransformation implements Transformation {
	private int color;

	public ColorTransformation(int color) {
		this.color = color;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
				Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		// SRC_IN keeps each source pixel's alpha and replaces its colour, so transparent areas
		// stay transparent and edges keep their smoothing.
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(result).drawBitmap(source, 0, 0, paint);
		// Picasso expects the source to be recycled when a new bitmap is returned, so source
		// cannot be used after this line.
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		// For example, opaque red 0xFFFF0000 is the int -65536, which gives "color-65536".
		return "color" + color;
	}
}
