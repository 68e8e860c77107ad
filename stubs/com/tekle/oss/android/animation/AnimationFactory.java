package com.tekle.oss.android.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

/**
 * Stand-in for the small open-source animation helper com.tekle.oss.android.animation
 * (AnimationFactory), which no registry serves; written from its one caller. flipTransition sets
 * a card flip as the flipper's out and in animations: the child shown turns edge-on about the
 * vertical axis, then the next child turns in from the other edge. The flip plays when the caller
 * then changes the displayed child.
 */
public class AnimationFactory {

	/** Which way the card turns: LEFT_RIGHT turns its left edge towards the viewer. */
	public enum FlipDirection {
		LEFT_RIGHT,
		RIGHT_LEFT
	}

	private static final long HALF_FLIP_DURATION = 250;

	public static void flipTransition(ViewFlipper viewFlipper, FlipDirection direction) {
		float sign = direction == FlipDirection.LEFT_RIGHT ? 1f : -1f;

		Animation out = new FlipAnimation(0f, 90f * sign);
		out.setDuration(HALF_FLIP_DURATION);
		out.setInterpolator(new AccelerateInterpolator());

		Animation in = new FlipAnimation(-90f * sign, 0f);
		in.setDuration(HALF_FLIP_DURATION);
		// The incoming child waits edge-on (hidden) until the outgoing one has turned away.
		in.setStartOffset(HALF_FLIP_DURATION);
		in.setInterpolator(new DecelerateInterpolator());

		// Only the animations are set. The library's flipTransition also moves on to the next
		// child.
		viewFlipper.setOutAnimation(out);
		viewFlipper.setInAnimation(in);
	}

	/**
	 * Turns a view about its vertical centre line from one angle to another, in perspective.
	 */
	private static class FlipAnimation extends Animation {
		private final float mFromDegrees;
		private final float mToDegrees;
		private final Camera mCamera = new Camera();
		private float mCenterX;
		private float mCenterY;

		FlipAnimation(float fromDegrees, float toDegrees) {
			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
			setFillBefore(true);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			mCenterX = width / 2f;
			mCenterY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			mCamera.save();
			mCamera.rotateY(degrees);
			mCamera.getMatrix(matrix);
			mCamera.restore();
			matrix.preTranslate(-mCenterX, -mCenterY);
			matrix.postTranslate(mCenterX, mCenterY);
		}
	}
}
