package pl.com.galnolix.android.androbonownik.ui.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import pl.com.galnolix.android.androbonownik.R;

/**
 * A FrameLayout that shows its content at full height when expanded and folds it to no height
 * when collapsed, animating the height between the two. Layout attributes: el_expanded (the state
 * it starts in, collapsed by default) and el_duration (animation length in ms, 300 by default).
 */
public class ExpandableLayout extends FrameLayout {

	/** The fast-out-slow-in curve, sampled at every 1/20 of the animation time. */
	private static final float[] FAST_OUT_SLOW_IN = {
			0.0000f, 0.0058f, 0.0259f, 0.0660f, 0.1339f, 0.2366f, 0.3673f, 0.5000f, 0.6136f, 0.7043f, 0.7756f,
			0.8317f, 0.8760f, 0.9109f, 0.9382f, 0.9594f, 0.9753f, 0.9867f, 0.9944f, 0.9986f, 1.0000f
	};

	private final int duration;
	private boolean expanded;
	/** Shown part of the content height, from 0 (collapsed) to 1 (expanded). */
	private float expansion;
	private ValueAnimator animator;

	public ExpandableLayout(Context context) {
		this(context, null);
	}

	public ExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout);
		expanded = a.getBoolean(R.styleable.ExpandableLayout_el_expanded, false);
		duration = a.getInt(R.styleable.ExpandableLayout_el_duration, 300);
		a.recycle();
		expansion = expanded ? 1f : 0f;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void expand() {
		setExpanded(true);
	}

	public void collapse() {
		setExpanded(false);
	}

	private void setExpanded(boolean expand) {
		if (expand == expanded)
			return;
		expanded = expand;
		if (animator != null)
			animator.cancel();
		// A reversed move starts from the height shown at that moment.
		animator = ValueAnimator.ofFloat(expansion, expand ? 1f : 0f);
		animator.setInterpolator(new PiecewiseInterpolator(FAST_OUT_SLOW_IN) { });
		animator.setDuration(duration);
		animator.addUpdateListener(animation -> {
			expansion = (float) animation.getAnimatedValue();
			requestLayout();
		});
		animator.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * expansion));
	}
}
