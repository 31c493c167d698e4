/*
 * Builds a two-stage card flip for a ViewAnimator. The outgoing child turns from flat to edge-on,
 * and the incoming child starts at the opposite edge-on angle after a half-duration offset. The
 * child is then switched, and the ViewAnimator runs both animations.
 */
package com.quavivia.mobile.rehau.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Card flip between the children of a ViewAnimator (ViewFlipper): the shown child turns edge-on
 * about its vertical axis in the first half of the duration, then the other child turns in from
 * edge-on in the second half.
 */
public class AnimationFactory {

	/**
	 * RIGHT_LEFT flips forward to the next child, LEFT_RIGHT back to the previous one.
	 */
	public enum FlipDirection {
		LEFT_RIGHT, RIGHT_LEFT
	}

	public static void flipTransition(final ViewAnimator viewAnimator, FlipDirection dir, long duration) {
		// RIGHT_LEFT turns the old child from 0 to -90 degrees and the new one from 90 to 0;
		// LEFT_RIGHT mirrors this.
		float edge = (dir == FlipDirection.RIGHT_LEFT) ? -90f : 90f;
		// Integer division: a 301 ms duration gives two 150 ms halves.
		long half = duration / 2;

		Animation outFlip = new FlipAnimation(0f, edge, half, 0);
		outFlip.setInterpolator(new AccelerateInterpolator());
		// The start offset holds this half back until the outgoing one ends, so only one face
		// shows at a time.
		Animation inFlip = new FlipAnimation(-edge, 0f, half, half);
		inFlip.setInterpolator(new DecelerateInterpolator());

		viewAnimator.setOutAnimation(outFlip);
		// Both animations must be set before showNext or showPrevious, because that is when the
		// ViewAnimator applies them.
		viewAnimator.setInAnimation(inFlip);

		if (dir == FlipDirection.RIGHT_LEFT) {
			viewAnimator.showNext();
		} else {
			viewAnimator.showPrevious();
		}
	}

	/**
	 * Rotates a view about the Y axis through its centre, from fromDegrees to toDegrees.
	 */
	private static class FlipAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private Camera camera;
		private float centerX;
		private float centerY;

		FlipAnimation(float fromDegrees, float toDegrees, long duration, long startOffset) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			setDuration(duration);
			setStartOffset(startOffset);
			setFillAfter(false);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			centerX = width / 2f;
			centerY = height / 2f;
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
			Matrix matrix = t.getMatrix();
			// save and restore keep each frame's rotation from adding to the last one.
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
			// Moves the view's centre to the origin before the rotation and back after it, so the
			// view turns about its centre, not its left edge.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
