/*
 * Integer axis-aligned rectangle given by origin and size; Ghost uses one as its screen-space box.
 */
package unnamed;

public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;
	/**
	 * The shift rounds down for odd sizes; for example, x 18 with width 13 gives 24.
	 */
	public final int getCenterX() {
		return this.x + (this.width >> 1);
	}
	public final int getCenterY() {
		return this.y + (this.height >> 1);
	}
	public Rect(final int x, final int y, final int width, final int height) {
		this.setBounds(x, y, width, height);
	}
	public Rect() {
	}
	public final void setBounds(final int x, final int y, final int width, final int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	public final void clear() {
		this.height = 0;
		this.width = 0;
		this.y = 0;
		this.x = 0;
	}
	/**
	 * Grows to the smallest box covering both; a cleared box at 0,0 still pulls the result toward
	 * the origin.
	 */
	public final void union(final Rect rect) {
		final int min = Math.min(this.x, rect.x);
		final int max = Math.max(this.x + this.width, rect.x + rect.width);
		final int min2 = Math.min(this.y, rect.y);
		final int max2 = Math.max(this.y + this.height, rect.y + rect.height);
		this.x = min;
		this.y = min2;
		this.width = max - min;
		this.height = max2 - min2;
	}
	/**
	 * Boxes that only touch count as intersecting because of >=; for example, x 0 width 12 against
	 * x 12 gives 12 >= 12.
	 */
	public final boolean intersects(final Rect rect) {
		final int max = Math.max(this.x, rect.x);
		final int min = Math.min(this.x + this.width, rect.x + rect.width);
		final int max2 = Math.max(this.y, rect.y);
		final int min2 = Math.min(this.y + this.height, rect.y + rect.height);
		return min >= max && min2 >= max2;
	}
}
