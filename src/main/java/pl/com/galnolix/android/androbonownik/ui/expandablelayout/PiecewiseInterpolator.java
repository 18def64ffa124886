package pl.com.galnolix.android.androbonownik.ui.expandablelayout;

import android.view.animation.Interpolator;

/**
 * Interpolator for animations.
 * This class is the one responsible for mapping the actual time of the animation being in progress
 * quantified between 0 and 1 to the corresponding value of a given interpolation curve, as specified
 * in the class property <code>val</code>, which is also quantified between its first and last
 * values.
 */
abstract class PiecewiseInterpolator implements Interpolator {

	/** The values defining the interpolation curve for the animation being run. */
	private final float[] val;

	/** Defines the spread of consecutive time quantum values as <code>1 / (val.length - 1)</code>.*/
	private final float step;

	/**
	 * <p>
	 *     Instantiates this interpolator.
	 * </p>
	 * 
	 * @param interpolationCurveValues The ordinates for an interpolation curve to assign to the inputs ranging between 0 and 1.
	 */
	public PiecewiseInterpolator(float[] interpolationCurveValues) {
		val = interpolationCurveValues;
		// Needs at least two values. With 5 values, step is 0.25.
		step = 1.0f / (val.length - 1);
	}

	@Override
	public float getInterpolation(float input) {
		// The ends are pinned to 0 and 1 whatever the first and last values are.
		if (input >= 1.0f) return 1.0f;
		if (input <= 0.0f) return 0.0f;

		// min keeps position + 1 in range. With 5 values and input 0.6: position 2, fraction (0.6
		// - 0.5) / 0.25 = 0.4, result val[2] + 0.4 * (val[3] - val[2]).
		int position = Math.min((int)(input * (val.length - 1)), val.length - 2);
		float quantized = (input - (position * step)) / step;
		return val[position] + quantized * (val[position + 1] - val[position]);
	}
}
