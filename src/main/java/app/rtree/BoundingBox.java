/*
 * Axis-aligned rectangle used for R-tree node and point bounds, with union, area and overlap
 * tests.
 */
package app.rtree;

public class BoundingBox {

	public double minX = 0;

	public double maxX = 0;

	public double minY = 0;

	public double maxY = 0;

	/**
	 * Set only by the no-argument constructor; union treats such a box as holding nothing.
	 */
	private boolean empty = false;

	public BoundingBox() {
		empty = true;
		minX = 0;
		maxX = 0;
		minY = 0;
		maxY = 0;
	}

	public BoundingBox(double iminX, double imaxX, double iminY, double imaxY) {
		minX = iminX;
		maxX = imaxX;
		minY = iminY;
		maxY = imaxY;
	}

	public BoundingBox union(BoundingBox box2) {
		double leastx = minX;
		double mostx = maxX;
		double leasty = minY;
		double mosty =  maxY;
		// A box from the no-argument constructor that still has all four values zero counts as
		// empty, so the union is box2 itself rather than a new box.
		if (empty && leastx == 0 && mostx == 0 && leasty == 0 && mosty == 0) {
			return box2;
		}

		if (box2.minX < leastx) {
			leastx = box2.minX;
		}
		if (box2.maxX > mostx) {
			mostx = box2.maxX;
		}
		if (box2.minY < leasty) {
			leasty = box2.minY;
		}
		if (box2.maxY > mosty) {
			mosty = box2.maxY;
		}
		BoundingBox b3 = new BoundingBox(leastx, mostx, leasty, mosty);
		return b3;
	}

	/**
	 * Uses absolute differences, so a box with min and max swapped still has positive area; a
	 * point box has area 0.
	 */
	public double area() {
		double width;
		double height;

		if (maxX > minX) {
			width = maxX - minX;
		} else {
			width = minX - maxX;
		}
		if (maxY > minY) {
			height = maxY - minY;
		} else {
			height = minY - maxY;
		}
		return height * width;
	}

	/**
	 * Edges are inclusive: boxes that only touch count as intersecting, so point boxes on a search
	 * box's edge are found.
	 */
	public boolean intersects(BoundingBox box2) {
		if (box2.minX <= maxX && box2.maxX >= minX && box2.minY <= maxY && box2.maxY >= minY) {
			return true;
		}
		return false;
	}
}
