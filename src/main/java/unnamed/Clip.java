/*
 * Bounding box that grows to cover every rectangle passed to include. The edges start inverted, so
 * the first call sets all four, and containsRegion records whether any rectangle was added.
 */
package unnamed;

public final class Clip {

	int left;
	int top;
	int right;
	int bottom;
	boolean containsRegion;

	public Clip() {
		top = left = Integer.MAX_VALUE;
		right = bottom = Integer.MIN_VALUE;
	}

	public final void include(int x, int y, int w, int h) {
		if (x < left) {
			left = x;
		}
		if (y < top) {
			top = y;
		}
		// Right and bottom are exclusive edges: x + w and y + h.
		if (x + w > right) {
			right = x + w;
		}
		if (y + h > bottom) {
			bottom = y + h;
		}
		containsRegion = true;
	}

	public final String toString() {
		return "ClippingRegion [leftX : " + left + "," + "topY : " + top + "," + "rightX : " + right + "," + "bottomY : " + bottom + "containsRegion : " + containsRegion + "]";
	}
}
