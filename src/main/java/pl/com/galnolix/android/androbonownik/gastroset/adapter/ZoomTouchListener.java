/*
 * Turns a two-finger pinch on a RecyclerView into a LogAdapter text size kept between 9 and 13. It
 * claims touch events that carry more than one pointer, passes them to a ScaleGestureDetector, and
 * on each scale step multiplies the size left by the previous gesture by a smoothed span ratio.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ZoomTouchListener implements RecyclerView.OnItemTouchListener, ScaleGestureDetector.OnScaleGestureListener {
	float textSize;
	RecyclerView recyclerView;
	float baseSpan = 1;
	float smoothedSpan = 1;
	float lastScale = 0;

	ScaleGestureDetector scaleDetector;

	public ZoomTouchListener(int textSize) {
		this.textSize = textSize;
		this.lastScale = textSize;
	}

	@Override
	public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
		this.recyclerView = recyclerView;
		// A new detector is created on every intercept check, and the RecyclerView is kept here
		// for onScale to use.
		scaleDetector = new ScaleGestureDetector(recyclerView.getContext(), this);
		// Claiming only multi-pointer events leaves single-finger scrolling to the list.
		return motionEvent.getPointerCount() > 1;
	}

	@Override
	public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
		scaleDetector.onTouchEvent(motionEvent);
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

	}

	@Override
	public boolean onScale(@NonNull ScaleGestureDetector detector) {
		// The span is averaged with its previous value to damp jitter. With a base of 200, a
		// smoothed span of 200 and a current span of 300, the smoothed value becomes 250 and the
		// scale 1.25, so a last size of 10 gives 12.5.
		smoothedSpan = (smoothedSpan + detector.getCurrentSpan()) / 2;
		float scale = smoothedSpan / baseSpan;
		// lastScale starts at the saved size, so the first gesture scales from it too.
		textSize = lastScale != 0 ? scale * lastScale : scale;
		// The limits are tested on the truncated value, so 13.9 stays as it is and reaches the
		// adapter as 13, while 8.5 is raised to 9.
		if ((int) textSize < 9) textSize = 9;
		if ((int) textSize > 13) textSize = 13;

		((LogAdapter) recyclerView.getAdapter()).setTextSize((int)textSize);

		recyclerView.invalidate();
		return true;
	}

	@Override
	public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
		recyclerView.setPivotX(detector.getFocusX());
		recyclerView.setPivotY(detector.getFocusY());
		// The span at the start of the gesture becomes the reference for every later ratio.
		baseSpan = detector.getCurrentSpan();
		smoothedSpan = baseSpan;
		return true;
	}

	@Override
	public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
		// The float size is kept so the next gesture continues from it instead of from the saved
		// integer.
		lastScale = textSize;

	}
}
