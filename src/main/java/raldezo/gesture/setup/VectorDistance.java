package raldezo.gesture.setup;

/**
 * The minimum cosine distance between two gesture feature vectors, as android.gesture scores
 * ORIENTATION_SENSITIVE instances (two orientations). The cosine is kept within [-1, 1], so
 * rounding cannot turn the arc cosine into NaN.
 */
final class VectorDistance {
    static double compute(float[] vector1, float[] vector2) {
        float a = 0;
        float b = 0;
        for (int i = 0; i < vector1.length; i += 2) {
            a += vector1[i] * vector2[i] + vector1[i + 1] * vector2[i + 1];
            b += vector1[i] * vector2[i + 1] - vector1[i + 1] * vector2[i];
        }
        if (a == 0) {
            return Math.PI / 2;
        }
        // Rotating one vector by the best angle gives the smallest distance.
        double tan = b / a;
        double cosine = Math.cos(Math.atan(tan));
        double similarity = a * cosine + b * cosine * tan;
        return Math.acos(Math.max(-1.0, Math.min(1.0, similarity)));
    }
}
