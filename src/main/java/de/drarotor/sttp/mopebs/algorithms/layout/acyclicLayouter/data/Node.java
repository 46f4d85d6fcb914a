package de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data;

import java.util.ArrayList;

/**
 * Node of the graph that is laid out: wraps a node of a Petri net or an LPO and holds its pre- and
 * postset and its layer (0 until set).
 */
public class Node {

	private final de.drarotor.sttp.mopebs.data.graph.Node graphNode;
	private final ArrayList<Node> preset = new ArrayList<Node>();
	private final ArrayList<Node> postset = new ArrayList<Node>();
	/**
	 * The layer stays 0 until setLayer is called.
	 */
	private int layer = 0;

	public Node(final de.drarotor.sttp.mopebs.data.graph.Node graphNode) {
		this.graphNode = graphNode;
	}

	public de.drarotor.sttp.mopebs.data.graph.Node getGraphNode() {
		return graphNode;
	}

	public String getId() {
		return graphNode.getId();
	}

	public ArrayList<Node> getPreset() {
		return preset;
	}

	public ArrayList<Node> getPostset() {
		return postset;
	}

	public void addPreNode(final Node pre) {
		preset.add(pre);
	}

	public void addPostNode(final Node post) {
		postset.add(post);
	}

	public int getLayer() {
		return layer;
	}

	public void setLayer(final int layer) {
		this.layer = layer;
	}

	/**
	 * Makes this node a start node by turning each incoming edge around on both ends.
	 */
	public void transformToMinNode() {
		// Each reversed edge is updated at both ends: the former predecessor gains this node in
		// its preset and loses it from its postset.
		for (Node pre : preset) {
			pre.getPostset().remove(this);
			pre.getPreset().add(this);
			postset.add(pre);
		}
		// The preset is cleared only after the loop, since removing inside the for-each would
		// break the iteration.
		preset.clear();
	}
}
