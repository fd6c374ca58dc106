package com.melnera.sketcher.client;

import com.melnera.sketcher.common.StrokePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for smoothing of input strokes. Input positions are followed at a
 * fixed trailing distance, and the curve through the three latest stroke
 * points is adaptively subdivided into line segments where it turns sharply.
 */
public final class StrokeSmoother
{
    /**
     * The latest three stroke points, oldest first; index 2 is the newest.
     */
    private StrokePoint[] points;

    /**
     * The distance by which the latest stroke point trails the input
     * position.
     */
    private static float segmentLength = 1.5f;

    /**
     * The subdivision threshold for the product of segment length and
     * turning angle between two consecutive segments.
     */
    private static float curvatureThreshold = 4.0f;

    /**
     * Flag indicating whether the stroke is to be smoothed or left unaltered.
     */
    private static boolean smoothingEnabled = true;

    /**
     * Constructs a new stroke smoother. The smoothing options are global to
     * all instances of this class.
     */
    public StrokeSmoother() {
        points = new StrokePoint[] {
            new StrokePoint(),
            new StrokePoint(),
            new StrokePoint()
        };
    }

    /**
     * Advances the current stroke point coordinates towards the next input
     * position, keeping the latest stroke point at the segment length
     * behind the input position.
     */
    public final void addPoint(StrokePoint point) {
        // Example: with segment length 1.5, newest point at (0, 0) and input at (3, 4), t = 5 and
        // a = 3.5. The new point is then (2.1, 2.8), which is 1.5 short of the input.
        final float x = point.x - points[2].x;
        final float y = point.y - points[2].y;
        final float p = point.pressure - points[2].pressure;
        final float t = (float) Math.hypot(x, y);
        final float a = t - segmentLength;
        // Input within the segment length of the newest point leaves all three points unchanged.
        if (a > 0.0f) {
            final float u = a * x / t;
            final float v = a * y / t;
            final float q = a * p / t;
            // Shifting the points drops the oldest one.
            points[0] = points[1];
            points[1] = points[2];
            // Pressure moves by the same fraction and is truncated to int.
            points[2] = new StrokePoint(points[2].x + u, points[2].y + v, (int) (points[2].pressure + q));
        }
    }

    /**
     * Returns the current curve through the three latest stroke locations as
     * a list of points. If the smoothing flag has been set to <i>false</i>,
     * the list holds only the latest stroke point.
     */
    public final List<StrokePoint> getCurve() {
        List<StrokePoint> curve = new ArrayList<StrokePoint>();
        if (smoothingEnabled) {
            // The list never includes points[0] and always ends with points[2].
            subdivide(curve, points[0], points[1], points[2]);
        } else {
            curve.add(points[2]);
        }
        return curve;
    }

    /**
     * Returns the stroke point at the specified index.
     *
     * @return the indexed stroke point
     */
    public final StrokePoint getPoint(int n) {
        return points[n];
    }

    /**
     * Approximates the curve formed by three stroke points and subdivides
     * it into multiple line segments while the curvature exceeds the
     * curvature threshold. The subdivision is implemented recursively.
     *
     * @param curve a list to hold the set of line segments
     * @param a     the first stroke point
     * @param b     the second stroke point
     * @param c     the third stroke point
     *
     * @see #getCurve
     */
    private void subdivide(List<StrokePoint> curve, StrokePoint a, StrokePoint b, StrokePoint c) {

        // Compute vectors p1 and p2 and their respective magnitudes and
        // angles relative to the x axis.
        StrokePoint p1 = a.delta(b);
        StrokePoint p2 = b.delta(c);
        float s1 = (float) Math.hypot(p1.x, p1.y);
        float s2 = (float) Math.hypot(p2.x, p2.y);
        // acos gives 0..π, and the sign of y extends the range to -π..π. A zero-length segment
        // gives 0/0 = NaN, which makes the test below false, so c is added without subdividing.
        float t1 = (float) Math.acos(p1.x / s1) * ((p1.y < 0.0f) ? -1 : 1);
        float t2 = (float) Math.acos(p2.x / s2) * ((p2.y < 0.0f) ? -1 : 1);

        // Compute angle between the vectors p1 and p2, bringing t2 within π of t1.
        if ((t2 - t1) > Math.PI || (t2 - t1) < -Math.PI) {
            t2 = (float) (t2 - Math.PI * 2 * Math.signum(t2 - t1));
        }
        float angle = Math.abs(t2 - t1);

        // Only turns below π/2 whose product with s2 exceeds the threshold are split. Sharper
        // turns stay a single segment.
        if (s2 * angle > curvatureThreshold && angle < Math.PI/2) {
            // Curvature is too high; subdivide.
            float t = (t1 + t2*3) / 4;
            // The new point lies at half of s2 from b, in a direction that weights t2 three to one
            // over t1. Its pressure is the mean of b and c.
            StrokePoint d = new StrokePoint(
                b.x + ((float) Math.cos(t)) * s2/2,
                b.y + ((float) Math.sin(t)) * s2/2,
                (b.pressure + c.pressure) / 2);

            // Subdivide curve in two parts and subdivide each part
            // recursively until the curvature is acceptable. The first part ends with d, so
            // the list stays in order along the curve.
            subdivide(curve, a, b, d);
            subdivide(curve, b, d, c);
        } else {
            // Curvature is acceptable; add line to curve list.
            curve.add(c);
        }
    }

    /**
     * Sets the distance by which the latest stroke point trails the input
     * position.
     */
    public static void setSegmentLength(float length) {
        segmentLength = length;
    }

    /**
     * Enables or disables stroke smoothing.
     */
    public static void setSmoothingEnabled(boolean flag) {
        smoothingEnabled = flag;
    }

}
/* end StrokeSmoother class */
