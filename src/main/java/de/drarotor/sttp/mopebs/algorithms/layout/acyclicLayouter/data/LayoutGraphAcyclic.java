package de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The graph the layered layout works on: its vertices, the ids of its start vertices, and the
 * layers and dummy paths the algorithm finds.
 */
public class LayoutGraphAcyclic {

	/**
	 * addVertices only appends to this list; it is never replaced.
	 */
	private final ArrayList<VertexAcyclic> vertices = new ArrayList<VertexAcyclic>();
	private ArrayList<String> idsOfStartVertices = new ArrayList<String>();
	private HashMap<Integer, LinkedList<VertexAcyclic>> layers = new HashMap<Integer, LinkedList<VertexAcyclic>>();
	private HashMap<String, LinkedList<VertexAcyclic>> pathToTarget = new HashMap<String, LinkedList<VertexAcyclic>>();

	public void addVertices(final ArrayList<VertexAcyclic> vertices) {
		this.vertices.addAll(vertices);
	}

	public ArrayList<VertexAcyclic> getVertices() {
		return vertices;
	}

	public void setListIdOfStartVertices(final ArrayList<String> ids) {
		// The setters store the caller's list or map itself, so later changes made by the caller
		// show here.
		this.idsOfStartVertices = ids;
	}

	public ArrayList<String> getIdsOfStartVertices() {
		return idsOfStartVertices;
	}

	/**
	 * Layer number to the vertices of that layer, top to bottom.
	 */
	public void setLayers(final HashMap<Integer, LinkedList<VertexAcyclic>> layers) {
		this.layers = layers;
	}

	public HashMap<Integer, LinkedList<VertexAcyclic>> getLayers() {
		return layers;
	}

	public void setPathToTarget(final HashMap<String, LinkedList<VertexAcyclic>> pathToTarget) {
		this.pathToTarget = pathToTarget;
	}
}
