/*
 * Holds one vertex of the layered graph: its id, a coordinate that starts at the origin unless one
 * is given, its layer, its successors, a dummy flag and its index on its layer. BarycenterMatrix
 * reads the adjacency list to fill its matrix and sets the index, counting from 0, as it reorders
 * a layer.
 */
package de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data;

import java.awt.Point;
import java.util.LinkedList;

/**
 * Vertex of the layered graph: a node of the laid out graph or a dummy vertex on a long edge.
 */
public class VertexAcyclic {

	private final String id;
	private final Point coordinate;
	private int layer = 0;
	private LinkedList<VertexAcyclic> adjacencyList = new LinkedList<VertexAcyclic>();
	private boolean dummy = false;
	private int currentRelativePositionOnLayer = 0;

	public VertexAcyclic(final String id) {
		this(id, new Point(0, 0));
	}

	public VertexAcyclic(final String id, final Point coordinate) {
		this.id = id;
		this.coordinate = coordinate;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the Point itself, so changing it moves the vertex.
	 */
	public Point getCoordinate() {
		return coordinate;
	}

	public int getLayer() {
		return layer;
	}

	public void setLayer(final int layer) {
		this.layer = layer;
	}

	public LinkedList<VertexAcyclic> getAdjacencyList() {
		return adjacencyList;
	}

	public void setAdjacencyList(final LinkedList<VertexAcyclic> adjacencyList) {
		this.adjacencyList = adjacencyList;
	}

	public void setDummy(final boolean dummy) {
		this.dummy = dummy;
	}

	public int getCurrentRelativePositionOnLayer() {
		return currentRelativePositionOnLayer;
	}

	public void setCurrentRelativePositionOnLayer(final int position) {
		this.currentRelativePositionOnLayer = position;
	}
}
