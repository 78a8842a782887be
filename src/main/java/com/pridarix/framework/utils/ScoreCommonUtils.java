package com.pridarix.framework.utils;

/**
 *
 * class ScoreCommonUtils
 *
 * A repository of common score calculations.
 *
 *
 *
 */
public class ScoreCommonUtils {

	public static int calculatePercent(Integer part, Integer whole) {
		// Integer division truncates: 2 of 3 gives 66. Any positive part gives at least 1, so 1 of
		// 500 gives 1. Null arguments throw on unboxing.
		int percent = whole == 0 ? 0 : (part * 100) / whole;

		// Force a min of 1 percent
		return part > 0 ? Math.max(percent, 1) : percent;
	}
	
}
