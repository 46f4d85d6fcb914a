package de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.algorithm;

import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.VertexAcyclic;

import java.util.Comparator;

/**
 * Der VertexCoordinateComparator ist ein Comparator fuer
 * VertexAcyclic-Objekte, um diese in einer Liste unter Berücksichtigung ihrer
 * Koordinaten sortieren zu können.
 */

public class VertexCoordinateComparator implements Comparator<VertexAcyclic> {

	@Override
	public int compare(final VertexAcyclic v1, final VertexAcyclic v2) {
		int v1X = v1.getCoordinate().x;
		int v1Y = v1.getCoordinate().y;
		int v2X = v2.getCoordinate().x;
		int v2Y = v2.getCoordinate().y;
		int result;

		// Orders by y first and by x only when y is equal.
		if (v1Y == v2Y) {
			result = v1X - v2X;
		} else {
			result = v1Y - v2Y;
		}

		// Equal coordinates give 0, so the sort keeps the order of such vertices.
		if (result > 0) {
			return 1;
		} else if (result == 0) {
			return 0;
		} else {
			return -1;
		}
	}

}
