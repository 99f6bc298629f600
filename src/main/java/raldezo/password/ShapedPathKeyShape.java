package raldezo.password;

import android.graphics.Path;

import com.util.PathUtils;

final class ShapedPathKeyShape extends PolygonDrawer {
	
	public ShapedPathKeyShape(KeypadView container, int edge) {
		super(container, edge);
	}

	@Override
	protected final Path createPolygonPath(int edge, float centerX, float centerY, float radius, Path path) {
		return PathUtils.variantPolygonAt(edge, centerX, centerY, radius, path);
	}
}
