package de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data;

/**
 * The barycenter of one row or column of a BarycenterMatrix; position is 1-based, 0 marks the
 * placeholder at the head of a list.
 */
public class Barycenter {

	private final int position;
	/**
	 * The mean neighbour position, or the own position for a row or column with no edges.
	 */
	private final float value;

	public Barycenter(final int position, final float value) {
		this.position = position;
		this.value = value;
	}

	public int getPosition() {
		return position;
	}

	public float getValue() {
		return value;
	}
}
