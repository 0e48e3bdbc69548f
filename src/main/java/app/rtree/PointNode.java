package app.rtree;

/**
 * Leaf entry for one stored point; index is what search returns for it.
 */
public class PointNode extends RtreeNode {
	public int index = 0;
		
	@Override
	public boolean containsPoint() {
		// it always contains the point
		return true;
	}

	@Override
	public boolean isPoint() {
		return true;
	}


}
