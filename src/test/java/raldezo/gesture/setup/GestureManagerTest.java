/*
 * Checks GestureManager's recognition rules against synthetic gestures built from polylines, whose
 * shapes and builder are public so the settings tests draw the same ones. One test saves a
 * gesture, checks it matches itself and not another, and checks that a NaN score is recorded once
 * over two calls. The other checks that the default library flags straight lines in several
 * directions, that the stroke count survives a cleared cache and must equal the drawn one, and
 * that a straight line is not accepted as a saved V.
 */
package raldezo.gesture.setup;

import android.app.Application;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

import raldezo.gesture.common.MainActivity;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GestureManagerTest {
    /**
     * Each array is a flat x,y list for one polyline: Z has four corners and so three segments, V
     * three corners and two segments, LINE one segment, and PLUS two separate one-segment strokes.
     */
    public static final float[] Z = {100, 100, 400, 100, 100, 400, 400, 400};
    public static final float[] V = {100, 100, 250, 400, 400, 100};
    public static final float[] LINE = {100, 100, 400, 400};
    public static final float[][] PLUS = {{250, 100, 250, 400}, {100, 250, 400, 250}};

    /** One stroke per polyline, 15 points a segment, 16 ms apart. */
    public static Gesture gesture(float[]... strokes) {
        // Each segment adds 15 points at fractions 0/15 to 14/15 of its length and the end point
        // is added once at the close, so LINE gives (100,100), (120,120) up to (380,380), then
        // (400,400): 16 points timed 16 to 256.
        Gesture gesture = new Gesture();
        // Time carries on across strokes, so a second stroke's first point comes 16 ms after the
        // first stroke's last.
        long t = 0;
        for (float[] s : strokes) {
            ArrayList<GesturePoint> points = new ArrayList<>();
            // The bound i + 3 < s.length keeps a whole next pair in range; an array of one pair
            // yields only its end point, and an empty array fails on s[s.length - 2].
            for (int i = 0; i + 3 < s.length; i += 2)
                for (int j = 0; j < 15; j++)
                    points.add(new GesturePoint(s[i] + (s[i + 2] - s[i]) * j / 15f, s[i + 1] + (s[i + 3] - s[i + 1]) * j / 15f, t += 16));
            points.add(new GesturePoint(s[s.length - 2], s[s.length - 1], t += 16));
            gesture.addStroke(new GestureStroke(points));
        }
        return gesture;
    }

    Application app = RuntimeEnvironment.getApplication();

    @Before public void clear() {
        // Saved gestures are wiped before each test so one test's enableGesture cannot carry into
        // another.
        GestureManager.clearGestures(app);
    }

    /** Job 7: the saved gesture matches itself and refuses another; a NaN score goes through VectorDistance, logged once. */
    @Test public void recognizesSavedGestureAndScoresNaNOnce() {
        MainActivity.enableGesture(app, gesture(Z));
        GestureLibrary library = GestureManager.getLibrary(app);
        int strokes = GestureManager.getStrokeCount(app);
        assertTrue(GestureManager.matchesGesture(library, strokes, gesture(Z), app));
        assertFalse(GestureManager.matchesGesture(library, strokes, gesture(V), app));

        // Two equal corners make a zero-length segment, so all 16 points sit at (200,200), and
        // recognize scores that gesture as NaN.
        float[] dot = {200, 200, 200, 200};
        assertTrue(Double.isNaN(library.recognize(gesture(dot)).get(0).score));
        assertFalse(GestureManager.matchesGesture(library, strokes, gesture(dot), app));
        assertFalse(GestureManager.matchesGesture(library, strokes, gesture(dot), app));
        // Two refusals of the dot but a nan counter of 1 in the misc preferences, so the count is
        // taken on the first NaN only.
        assertEquals(1L, app.getSharedPreferences("misc", 0).getLong("nan", 0));
        assertEquals(1, ShadowLog.getLogsForTag("EventReporter").stream().filter(l -> l.msg.startsWith("nan ")).count());
    }

    /** Straight lines are refused whatever their direction; the stroke count is kept across a cold cache and must match. */
    @Test public void straightLinesAndStrokeCount() {
        GestureLibrary samples = GestureManager.loadDefaultLibrary(app);
        assertTrue(GestureManager.isStrongMatch(samples, gesture(LINE), app));
        // A downward vertical line and a right-to-left horizontal one are flagged as well, while
        // the bent Z and V are not.
        assertTrue(GestureManager.isStrongMatch(samples, gesture(new float[]{300, 50, 300, 450}), app));
        assertTrue(GestureManager.isStrongMatch(samples, gesture(new float[]{400, 250, 50, 250}), app));
        assertFalse(GestureManager.isStrongMatch(samples, gesture(Z), app));
        assertFalse(GestureManager.isStrongMatch(samples, gesture(V), app));

        MainActivity.enableGesture(app, gesture(PLUS));
        GestureLibrary library = GestureManager.getLibrary(app);
        // Zeroing the private static cache forces getStrokeCount past it, and it still returns
        // PLUS's 2.
        org.robolectric.util.ReflectionHelpers.setStaticField(GestureManager.class, "cachedStrokeCount", 0);
        assertEquals(2, GestureManager.getStrokeCount(app));
        assertTrue(GestureManager.matchesGesture(library, 2, gesture(PLUS), app));
        // The same path in one stroke has the wrong count.
        assertFalse(GestureManager.matchesGesture(library, 2, gesture(new float[]{250, 100, 250, 400, 100, 250, 400, 250}), app));
        // A straight line scored against the library (sample lines included) is never the gesture.
        MainActivity.enableGesture(app, gesture(V));
        // V is one stroke, so the count of 1 fits LINE too and the stroke check alone cannot be
        // what refuses it.
        assertFalse(GestureManager.matchesGesture(GestureManager.getLibrary(app), 1, gesture(LINE), app));
    }
}
