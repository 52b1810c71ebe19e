/*
 * Static dp to pixel conversion at a density the caller passes.
 */
package net.dx.utils;

/**
 * Converts between dp and pixels.
 */
public class DensityUtil {

	/**
	 * dp to px at the given density, rounded: 30dp at 3.0 gives 90px.
	 */
	public static int dip2px(float dpValue, float scale) {
		// Adding 0.5 before truncating rounds halves up: 1dp at 1.5 gives 2px.
		return (int) (dpValue * scale + 0.5f);
	}
}
