package de.drarotor.sttp.mopebs.util;

import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;

import java.util.List;
import java.util.stream.Collectors;

/**
 * This class holds several static methods defining further functions of a Petri
 * net.
 *
 */
public class PetriNetTools {

	private PetriNetTools() {
	}

	/**
	 * Returns a list holding all nodes, that are in the preset of the given
	 * node in the given Petri net.
	 * 
	 * @param net
	 *            The Petri net
	 * @param node
	 *            The node
	 * @return The preset
	 */
	public static List<Node> getPreset(PetriNet net, Node node) {
		// The comparison is by identity, so a node equal only by equals is not matched. The result
		// is a list collected from a parallel stream in encounter order.
		return net.getEdges().parallelStream().filter(e -> e.getEnd() == node).map(e -> e.getStart())
				.collect(Collectors.toList());
	}

	/**
	 * Returns a list holding all nodes, that are in the postset of the given
	 * node in the given Petri net.
	 * 
	 * @param net
	 *            The Petri net
	 * @param node
	 *            The node
	 * @return The postset
	 */
	public static List<Node> getPostset(PetriNet net, Node node) {
		return net.getEdges().parallelStream().filter(e -> e.getStart() == node).map(e -> e.getEnd())
				.collect(Collectors.toList());
	}
}
