/*
 * Paints an overlay on top of the normal frame-layout drawing: a grid of a dot bitmap, then a
 * radial gradient that darkens toward the edges. Each constructor decodes the bitmap once through
 * loadBitmap, and draw tries again if it is still null. Any exception while painting the overlay
 * is logged and swallowed, so the children have already been drawn by then.
 */
package com.selrovik.wdremote.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.selrovik.wdremote.R;
import com.selrovik.wdremote.util.Log;

public class GestureFrameLayout extends FrameLayout {

	private static final String tag = "GestureFrameLayout";
	private Bitmap dot = null;
	private Paint paint = null;

	public GestureFrameLayout(Context context) {
		super(context);

		this.loadBitmap();
	}

	public GestureFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.loadBitmap();
	}

	public GestureFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.loadBitmap();
	}

	private void loadBitmap() {

		// Decodes only while dot is null, so repeated calls reuse the bitmap; the shared paint is
		// created with it.
		if (null == this.dot) {
			this.dot = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.dot);
			this.paint = new Paint();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Called first so the children are drawn before the dots and gradient, which end up on top
		// of them.
		super.draw(canvas);
		/**
		 * Ignores exception
		 */
		try {

			if (null == this.dot) {
				this.loadBitmap();
			}

			if (null != this.dot) {
				int bottom = this.getHeight();
				int right = this.getWidth();

				// Tiles the dot every 18 pixels from the top-left corner; for example, a width of
				// 100 gives columns at x = 0, 18, 36, 54, 72 and 90.
				for (int x = 0; x < right; x += 18) {
					for (int y = 0; y < bottom; y += 18) {
						canvas.drawBitmap(dot, x, y, paint);
					}
				}
			}

			// Centred in the view with a radius equal to the full height, fading from transparent
			// at the centre to half-opaque black; CLAMP keeps the corners beyond the radius at the
			// edge colour, and drawPaint fills the whole canvas.
			RadialGradient shader = new RadialGradient(getWidth() / 2,
					getHeight() / 2, getHeight(), 0, 0x88000000,
					Shader.TileMode.CLAMP);
			Paint paint = new Paint();
			paint.setDither(true);
			paint.setShader(shader);
			canvas.drawPaint(paint);

		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}

}
