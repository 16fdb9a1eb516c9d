package br.com.cyrorel.TriunfoConcebra.SGO.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom and one-finger pan. The zoom is a matrix of scale and translation over
 * the image as the scale type shows it; getMatrix() hands it to subclasses that draw on top.
 */
public class TouchImageView extends ImageView {

	/**
	 * Upper limit of the zoom, relative to the image as the scale type fits it. The lower limit is
	 * 1, where there is no zoom.
	 */
	private static final float MAX_ZOOM = 5f;

	private final Matrix zoomMatrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private boolean zoomEnabled = true;
	private float lastX, lastY;

	public TouchImageView(Context context) {
		super(context);
		sharedConstructing(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructing(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sharedConstructing(context);
	}

	private void sharedConstructing(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// For example, at zoom 4 a pinch factor of 2 is cut to 1.25, which reaches 5. At
				// zoom 1 a factor of 0.5 is raised to 1.
				float zoom = getZoom();
				// Keeps the zoom between the whole image and MAX_ZOOM times it
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
				// Scaling about the focus keeps the point between the fingers fixed on screen.
				zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				invalidate();
				return true;
			}
		});
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}

	public void resetZoom() {
		zoomMatrix.reset();
		invalidate();
	}

	/**
	 * The zoom and pan matrix, in view coordinates.
	 */
	@Override
	public Matrix getMatrix() {
		// This overrides View.getMatrix, so any caller gets the zoom matrix instead of the view's
		// own transform.
		return zoomMatrix;
	}

	/**
	 * Reading MSCALE_X is enough because only equal X/Y scales and translations are ever applied
	 * to zoomMatrix.
	 */
	private float getZoom() {
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Width of the image as it is shown, zoom included.
	 */
	public float getImageWidth() {
		Drawable d = getDrawable();
		// This is the scale-type scale times the zoom. For example, a 200 px drawable fitted at
		// 0.5 and zoomed 2x is 200 px wide.
		return d == null ? 0 : d.getIntrinsicWidth() * shownScale(Matrix.MSCALE_X);
	}

	public float getImageHeight() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicHeight() * shownScale(Matrix.MSCALE_Y);
	}

	/**
	 * Only the scale of the image matrix is used; its translation is ignored.
	 */
	private float shownScale(int axis) {
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		return values[axis] * getZoom();
	}

	/**
	 * Zoom is read here, before any OnTouchListener a subclass sets, so it works alongside one.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When zoom is disabled, events pass straight through and lastX/lastY go stale.
		if (zoomEnabled) {
			// Every event reaches the detector first so it can track pointers going down and up.
			scaleDetector.onTouchEvent(event);
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// Panning needs a single finger and no pinch, so a pinch does not also drag the
				// image.
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					invalidate();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The pan goes on from the finger that stays down
				int stays = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(stays);
				lastY = event.getY(stays);
				// This returns early so getX() of index 0 below, which may be the lifted finger,
				// does not overwrite the kept position.
				return super.dispatchTouchEvent(event);
			}
			// This is updated on DOWN and on pinch moves too, so the next one-finger MOVE pans
			// only by its own delta.
			lastX = event.getX();
			lastY = event.getY();
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// save/restore limits the zoom to what super.onDraw draws; anything drawn after this
		// returns is in plain view coordinates.
		canvas.save();
		canvas.concat(zoomMatrix);
		super.onDraw(canvas);
		canvas.restore();
	}
}
