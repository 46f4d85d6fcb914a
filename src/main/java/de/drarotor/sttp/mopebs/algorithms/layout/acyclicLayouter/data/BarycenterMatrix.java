package de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data;

import java.util.LinkedList;

/**
 * Interconnection matrix of two neighbouring layers (Sugiyama, Tagawa and Toda): row i stands for
 * the i-th vertex of the left layer, column j for the j-th vertex of the right layer, both
 * 1-based, and holds 1 where an edge joins them. The layer lists are the graph's own, so a new
 * order of rows or columns is a new order of the layer.
 */
public class BarycenterMatrix {

	private final int[][] matrix;
	private final LinkedList<VertexAcyclic> layerLeft;
	private final LinkedList<VertexAcyclic> layerRight;

	public BarycenterMatrix(final int rows, final int columns, final LinkedList<VertexAcyclic> layerLeft,
			final LinkedList<VertexAcyclic> layerRight) {
		// Index 0 is unused, so rows and columns must be at least the layer sizes plus one.
		this.matrix = new int[rows][columns];
		this.layerLeft = layerLeft;
		this.layerRight = layerRight;
	}

	public void fillMatrix() {
		for (int i = 1; i <= layerLeft.size(); i++) {
			for (int j = 1; j <= layerRight.size(); j++) {
				// contains uses equals, which VertexAcyclic does not override, so a match means
				// the same vertex object.
				matrix[i][j] = layerLeft.get(i - 1).getAdjacencyList().contains(layerRight.get(j - 1)) ? 1 : 0;
			}
		}
	}

	/**
	 * Two edges cross when one leaves an upper row for a lower column than the other.
	 */
	public int calculateCrossings() {
		int crossings = 0;
		for (int i1 = 1; i1 <= layerLeft.size(); i1++) {
			for (int i2 = i1 + 1; i2 <= layerLeft.size(); i2++) {
				for (int j1 = 2; j1 <= layerRight.size(); j1++) {
					for (int j2 = 1; j2 < j1; j2++) {
						// Pairs are rows i1 < i2 with columns j2 < j1. Example: edges (1,2) and
						// (2,1) add one crossing.
						crossings += matrix[i1][j1] * matrix[i2][j2];
					}
				}
			}
		}
		return crossings;
	}

	/**
	 * Appends the barycenter of each column: the mean position of the rows it is joined to, or
	 * its own position when it is joined to none.
	 */
	public void calculateColumnBarycenter(final LinkedList<Barycenter> barycenters) {
		for (int j = 1; j <= layerRight.size(); j++) {
			int sum = 0;
			int count = 0;
			for (int i = 1; i <= layerLeft.size(); i++) {
				sum += i * matrix[i][j];
				count += matrix[i][j];
			}
			// Example: a column joined to rows 1 and 4 gets 2.5. An unjoined column keeps its own
			// index, so sorting tends to leave it in place.
			barycenters.add(new Barycenter(j, count == 0 ? j : (float) sum / count));
		}
	}

	public void calculateRowBarycenter(final LinkedList<Barycenter> barycenters) {
		for (int i = 1; i <= layerLeft.size(); i++) {
			int sum = 0;
			int count = 0;
			for (int j = 1; j <= layerRight.size(); j++) {
				sum += j * matrix[i][j];
				count += matrix[i][j];
			}
			barycenters.add(new Barycenter(i, count == 0 ? i : (float) sum / count));
		}
	}

	/**
	 * Puts the columns ("column") or rows ("row") into the order of the sorted barycenters. With
	 * reorderLayer the layer itself is reordered; without, the layer was already reordered by the
	 * neighbouring matrix that shares it, and this matrix only follows.
	 */
	public void resortMatrix(final LinkedList<Barycenter> sorted, final String kind, final boolean reorderLayer) {
		if (reorderLayer) {
			LinkedList<VertexAcyclic> layer = kind.equals("column") ? layerRight : layerLeft;
			// This copy is needed because the positions in sorted refer to the order before the
			// layer is cleared.
			LinkedList<VertexAcyclic> old = new LinkedList<VertexAcyclic>(layer);
			layer.clear();
			for (Barycenter b : sorted) {
				// Position 0 is the placeholder and stands for no vertex.
				if (b.getPosition() > 0) {
					VertexAcyclic v = old.get(b.getPosition() - 1);
					// The stored position is 0-based, taken before the vertex is added.
					v.setCurrentRelativePositionOnLayer(layer.size());
					layer.add(v);
				}
			}
		}
		// The matrix is refilled in both cases, because the layer order changed either way.
		fillMatrix();
	}
}
