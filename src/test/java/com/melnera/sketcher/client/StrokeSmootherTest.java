package com.melnera.sketcher.client;

import static org.junit.jupiter.api.Assertions.*;

import com.melnera.sketcher.common.StrokePoint;

import java.util.List;

import org.junit.jupiter.api.Test;

class StrokeSmootherTest {
	/** The curve of a stroke that goes 20 units at heading - 10 degrees, then 20 at heading + 10. */
	static List<StrokePoint> turn(double heading) {
		// Each leg starts from the smoother's point 2, so both 20-unit legs are measured from
		// where the curve is rather than from the raw input.
		StrokeSmoother smoother = new StrokeSmoother();
		float x = 0, y = 0;
		for (double degrees : new double[] { heading - 10, heading + 10 }) {
			// Input 21.5 units on, which the smoother follows 1.5 units behind
			smoother.addPoint(new StrokePoint(x + (float) (21.5 * Math.cos(Math.toRadians(degrees))),
					y + (float) (21.5 * Math.sin(Math.toRadians(degrees))), 255));
			x = smoother.getPoint(2).x;
			y = smoother.getPoint(2).y;
		}
		return smoother.getCurve();
	}

	@Test
	void aTurnAcrossTheLeftIsSmoothedLikeTheSameTurnAcrossTheRight() {
		// Headings 0 and 180 give the same 20 degree turn mirrored, so the two curves should be
		// subdivided into the same number of points.
		List<StrokePoint> right = turn(0), left = turn(180);
		assertTrue(right.size() > 1, "a 20 degree turn is subdivided");
		assertEquals(right.size(), left.size());
	}
}
