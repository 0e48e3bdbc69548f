/*
 * Tree node with four child slots, a parent link and bounds covering its children.
 */
package app.rtree;

public class RtreeNode {
	public RtreeNode parent = null;
	public RtreeNode firstChild = null;
	public RtreeNode secondChild = null;
	public RtreeNode thirdChild = null;
	public RtreeNode fourthChild = null;
	public BoundingBox bounds;

	/**
	 * Fills the first free slot, links the child's parent and recomputes bounds; returns false
	 * without change when all four slots are taken.
	 */
	public boolean addChild(RtreeNode node) {
		if (firstChild == null) {
			firstChild = node;
		} else if (secondChild == null) {
			secondChild = node;
		} else if (thirdChild == null) {
			thirdChild = node;
		} else if (fourthChild == null) {
			fourthChild = node;
		} else {
			return false;
		}
		node.parent = this;
		updateBounds();
		return true;
	}

	/**
	 * True when any child is a point node, which makes this node a leaf for search and insert.
	 */
	public boolean containsPoint() {

		if (firstChild != null  && firstChild.isPoint()) {
			return true;
		}

		if (secondChild != null && secondChild.isPoint()) {
			return true;
		}

		if (thirdChild != null && thirdChild.isPoint()) {
			return true;
		}

		if (fourthChild != null && fourthChild.isPoint()) {
			return true;
		}
		return false;
	}

	/**
	 * Starts from an empty box, so a node without children ends with an all-zero box.
	 */
	public void updateBounds() {
		BoundingBox localBounds = new BoundingBox();

		if (firstChild != null) {
			localBounds = localBounds.union(firstChild.bounds);
		}

		if (secondChild != null) {
			localBounds = localBounds.union(secondChild.bounds);
		}

		if (thirdChild != null) {
			localBounds = localBounds.union(thirdChild.bounds);
		}

		if (fourthChild != null) {
			localBounds = localBounds.union(fourthChild.bounds);
		}

		bounds = localBounds;
	}

	public boolean isPoint() {
		return false;
	}
}
