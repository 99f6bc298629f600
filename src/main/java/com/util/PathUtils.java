package com.util;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Value helpers and the key shape paths. Each shape fits a square given by its top-left corner
 * and size, or a rectangle; every path is built into the Path passed in, which is returned.
 */
public final class PathUtils {
    public static <T extends Comparable<T>> T clamp(T value, T min, T max) {
        if (value.compareTo(min) < 0) {
            return min;
        }
        return value.compareTo(max) > 0 ? max : value;
    }

    /** Maps value linearly from [inMin, inMax] to [outMin, outMax]. */
    public static float map(float value, float inMin, float inMax, float outMin, float outMax) {
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
    }

    /** The "02" shape: a leaf, with the top-left and bottom-right corners fully rounded. */
    public static Path createShapePath(float left, float top, float width, float height, Path path) {
        path.reset();
        float rx = width * 0.5f;
        float ry = height * 0.5f;
        path.addRoundRect(new RectF(left, top, left + width, top + height),
                new float[] {rx, ry, 0, 0, rx, ry, 0, 0}, Path.Direction.CW);
        return path;
    }

    /** A regular polygon with a corner at the top, inscribed in the square. */
    public static Path createPolygonPath(int sides, float left, float top, float size, Path path) {
        return polygonInRect(sides, new RectF(left, top, left + size, top + size), path);
    }

    public static Path polygonInRect(int sides, RectF rect, Path path) {
        return star(sides, rect.centerX(), rect.centerY(), rect.width() * 0.5f,
                rect.height() * 0.5f, 1f, path);
    }

    /** The "43", "52", "62" and "10" shapes: a star with n points, inscribed in the square. */
    public static Path variantPolygonAt(int points, float left, float top, float size, Path path) {
        return variantPolygonInRect(points, new RectF(left, top, left + size, top + size), path);
    }

    public static Path variantPolygonInRect(int points, RectF rect, Path path) {
        return star(points * 2, rect.centerX(), rect.centerY(), rect.width() * 0.5f,
                rect.height() * 0.5f, 0.5f, path);
    }

    /**
     * A closed path through n corners around the centre, the first at the top. Odd corners lie
     * at ratio times the outer radius.
     */
    private static Path star(int corners, float centerX, float centerY, float radiusX,
            float radiusY, float ratio, Path path) {
        path.reset();
        for (int i = 0; i < corners; i++) {
            double angle = -Math.PI / 2 + 2 * Math.PI * i / corners;
            float scale = i % 2 == 0 ? 1f : ratio;
            float x = centerX + (float) Math.cos(angle) * radiusX * scale;
            float y = centerY + (float) Math.sin(angle) * radiusY * scale;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }
}
