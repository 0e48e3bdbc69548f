/*
 * Indexes points by bounding box in a tree whose nodes hold up to four children, with PointNode
 * leaves carrying an integer index. insert descends by least area growth, adds the point, splits a
 * full node and walks back up, growing a new root when the old root splits. search keeps its box,
 * limit and results in fields that collectPoints reads while recursing. clear must be called
 * before the first insert, since a null root cannot be descended.
 */
package app.rtree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RTree {
	public RtreeNode root = null;
	public int limit = 1;

	public BoundingBox searchBox = null;
	public List<Integer> results = null;

	public RTree() {

	}

	public void clear() {
		root = new RtreeNode();
	}

	/**
	 * Called only when node already has four children. The child whose union with the new point
	 * grows least is moved out, with ties going to the earlier child, and paired with the point in
	 * a new node. node keeps three children, and the new node is returned for the caller to
	 * attach.
	 */
	public final RtreeNode splitNode(RtreeNode node, RtreeNode newnode) {
		RtreeNode c1 = node.firstChild;
		RtreeNode c2 = node.secondChild;
		RtreeNode c3 = node.thirdChild;
		RtreeNode c4 = node.fourthChild;
		RtreeNode leftNode = new RtreeNode();
		
		BoundingBox b1 = c1.bounds.union(newnode.bounds);
		BoundingBox b2 = c2.bounds.union(newnode.bounds);
		BoundingBox b3 = c3.bounds.union(newnode.bounds);
		BoundingBox b4 = c4.bounds.union(newnode.bounds);

		if (b1.area() <= b2.area() && b1.area() <= b3.area() && b1.area() <= b4.area()) {
			node.firstChild = null;
			node.updateBounds();
			leftNode.addChild(c1);
			leftNode.addChild(newnode);
		} else if (b2.area() <= b1.area() && b2.area() <= b3.area() && b2.area() <= b4.area()) {
			node.secondChild = null;
			node.updateBounds();
			leftNode.addChild(c2);
			leftNode.addChild(newnode);
		} else if (b3.area() <= b1.area() && b3.area() <= b2.area() && b3.area() <= b4.area()) {
			node.thirdChild = null;
			node.updateBounds();
			leftNode.addChild(c3);
			leftNode.addChild(newnode);
		} else {
			node.fourthChild = null;
			node.updateBounds();
			leftNode.addChild(c4);
			leftNode.addChild(newnode);
		}

		return leftNode;

	}

	/**
	 * At a node holding points, adds each point child whose box meets the search box; otherwise
	 * recurses into intersecting children. The limit is checked before a node's children are
	 * added, so one node can push the list up to three past it.
	 */
	public final void collectPoints(RtreeNode node) {
		if (results.size() >= limit) {
			return;
		}
		if (node.containsPoint() && searchBox.intersects(node.bounds)) {
			if (results.size() < limit) {
				if (node.firstChild != null && node.firstChild.isPoint()
						&& node.firstChild.bounds.intersects(searchBox)) {
					results.add(((PointNode) node.firstChild).index);
				}
				if (node.secondChild != null && node.secondChild.isPoint()
						&& node.secondChild.bounds.intersects(searchBox)) {
					results.add(((PointNode) node.secondChild).index);
				}
				if (node.thirdChild != null && node.thirdChild.isPoint()
						&& node.thirdChild.bounds.intersects(searchBox)) {
					results.add(((PointNode) node.thirdChild).index);
				}
				if (node.fourthChild != null && node.fourthChild.isPoint()
						&& node.fourthChild.bounds.intersects(searchBox)) {
					results.add(((PointNode) node.fourthChild).index);
				}
			}
		} else if (!node.containsPoint()) {
			if (node.firstChild != null && searchBox.intersects(node.firstChild.bounds)) {
				collectPoints(node.firstChild);
			}

			if (node.secondChild != null && searchBox.intersects(node.secondChild.bounds)) {
				collectPoints(node.secondChild);
			}
			if (node.thirdChild != null && searchBox.intersects(node.thirdChild.bounds)) {
				collectPoints(node.thirdChild);
			}
			if (node.fourthChild != null && searchBox.intersects(node.fourthChild.bounds)) {
				collectPoints(node.fourthChild);
			}
		}
	}

	public List<Integer> search(BoundingBox bounds, int max) throws EmptyResultException {
		searchBox = bounds;
		limit = max;
		results = new ArrayList<Integer>(max);
		collectPoints(root);
		// Results come back in reverse of traversal order.
		Collections.reverse(results);
		if (results.isEmpty()) {
			throw new EmptyResultException();
		} else {
			return results;
		}
	}

	/**
	 * Example: adding to a leaf with four points leaves it with three and creates a sibling
	 * holding the displaced point and the new one, which adjustTree then adds to the parent.
	 */
	public void insert(BoundingBox bounds, int index) {
		RtreeNode leaf = chooseLeaf(root, bounds);
		PointNode newnode = new PointNode();
		newnode.index = index;
		newnode.bounds = bounds;
		RtreeNode splitpropagate = null;
		if (!leaf.addChild(newnode)) {
			splitpropagate = splitNode(leaf, newnode);
		}
		adjustTree(leaf, splitpropagate);
	}

	public final RtreeNode chooseLeaf(RtreeNode node, BoundingBox bounds) {

		// An empty root is the first leaf; any node with a point child is a leaf as well.
		if (node.equals(root) && node.firstChild == null && node.secondChild == null && node.thirdChild == null
				&& node.fourthChild == null) {
			return node;
		} else if (node.containsPoint()) {
			return node;
		} else {
			// Missing children count as infinite so they never win; ties go to the earlier child.
			double areab1 = Double.POSITIVE_INFINITY;
			if (node.firstChild != null) {
				BoundingBox b1 = node.firstChild.bounds.union(bounds);
				areab1 = b1.area();
			}
			double areab2 = Double.POSITIVE_INFINITY;
			if (node.secondChild != null) {
				BoundingBox b2 = node.secondChild.bounds.union(bounds);
				areab2 = b2.area();
			}
			double areab3 = Double.POSITIVE_INFINITY;
			if (node.thirdChild != null) {
				BoundingBox b3 = node.thirdChild.bounds.union(bounds);
				areab3 = b3.area();
			}
			double areab4 = Double.POSITIVE_INFINITY;
			if (node.fourthChild != null) {
				BoundingBox b4 = node.fourthChild.bounds.union(bounds);
				areab4 = b4.area();
			}
			if ((areab1 <= areab2) && (areab1 <= areab3) && (areab1 <= areab4)) {
				return chooseLeaf(node.firstChild, bounds);
			} else if (areab2 <= areab1 && areab2 <= areab3 && areab2 <= areab4) {
				return chooseLeaf(node.secondChild, bounds);
			} else if (areab3 <= areab1 && areab3 <= areab2 && areab3 <= areab4) {
				return chooseLeaf(node.thirdChild, bounds);
			} else  {
				return chooseLeaf(node.fourthChild, bounds);
			}	

		}
	}

	/**
	 * Without a split, only bounds are refreshed on the way up. A split is added to the parent,
	 * which may itself split, until a split at the root creates a new root one level higher.
	 */
	public final void adjustTree(RtreeNode node, RtreeNode split) {
		if (node.equals(root)) {
			if (split != null) {
				root = new RtreeNode();
				root.addChild(node);
				root.addChild(split);
			}
		} else {
			RtreeNode parent = node.parent;
			RtreeNode splitpropagate = null;
			if (split != null) {
				if (!parent.addChild(split)) {
					splitpropagate = splitNode(parent, split);
				}
			} else {
				// propagate bbox update up
				parent.updateBounds();
			}
			adjustTree(parent, splitpropagate);
		}
	}
}
