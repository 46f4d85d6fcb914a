package de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.algorithm;

import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.VertexAcyclic;

import java.util.Comparator;

/**
 * Der VertexPositionComparator ist ein Comparator fuer VertexAcyclic-Objekte,
 * um diese unter Berücksichtigung ihrer relativen Schichtpositionen vergleichen
 * zu können.
 */

public class VertexPositionComparator implements Comparator<VertexAcyclic> {

	@Override
	public int compare(final VertexAcyclic v1, final VertexAcyclic v2) {
		final int positionV1 = v1.getCurrentRelativePositionOnLayer();
		final int positionV2 = v2.getCurrentRelativePositionOnLayer();

		// Never returns 0; equal positions both compare as smaller, so positions are expected to
		// be unique within a layer.
		if (positionV1 > positionV2) {
			return 1;
		} else {
			return -1;
		}
	}

}
