/*
 * Thrown by RTree.search when no index lies in the search box.
 */
package app.rtree;

public class EmptyResultException extends Exception {
	public EmptyResultException() {
	}
}
