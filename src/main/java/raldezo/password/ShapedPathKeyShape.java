/*
 * Builds each keypad key's outline by passing the point count, the key origin and the key size to
 * PathUtils.variantPolygonAt, reusing the caller's path.
 */
package raldezo.password;

import android.graphics.Path;

import com.util.PathUtils;

final class ShapedPathKeyShape extends PolygonDrawer {
	
	public ShapedPathKeyShape(KeypadView container, int points) {
		super(container, points);
	}

	@Override
	protected final Path createPolygonPath(int points, float keyStartX, float keyStartY, float keySize, Path path) {
		return PathUtils.variantPolygonAt(points, keyStartX, keyStartY, keySize, path);
	}
}
