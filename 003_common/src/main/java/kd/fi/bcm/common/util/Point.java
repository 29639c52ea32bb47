package kd.fi.bcm.common.util;

import java.util.Objects;

/**
 * A cell of a sheet by its zero-based column (x) and row (y): "A1" is (0, 0), "C5" is (2, 4).
 */
public class Point {

	public final int x;
	public final int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Point)) {
			return false;
		}
		Point p = (Point) o;
		return p.x == x && p.y == y;
	}

	@Override
	public int hashCode() {
		// Hashes both fields that equals compares, so points work as map keys.
		return Objects.hash(x, y);
	}

	@Override
	public String toString() {
		// Throws for a negative x or y, as xy2Pos refuses them.
		return ExcelUtils.xy2Pos(x, y);
	}
}
