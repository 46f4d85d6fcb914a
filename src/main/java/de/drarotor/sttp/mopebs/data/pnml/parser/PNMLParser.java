/*
 * Builds PetriNet objects from the StAX events of a PNML file. It keeps a stack of open element
 * names, so that attributes and text are routed by their enclosing elements. startElement creates
 * nets, places, transitions and arcs and adds them to the current net. attribute and characters
 * fill the current node or edge from ids, position, dimension, offsets, name, marking,
 * tool-specific type and inscription. endElement pops the stack, applies a transition's type and
 * size, and at the end of a net resolves each edge's source and target ids against that net's
 * places and transitions.
 */
package de.drarotor.sttp.mopebs.data.pnml.parser;

import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;
import de.drarotor.sttp.mopebs.data.pnml.Transition.TRANSITION_TYPE;
import de.drarotor.sttp.mopebs.util.StAXParser;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;

/**
 * This reads the place/transition nets of a PNML file, one PetriNet per net element. Edges are
 * linked to their nodes by id when the net element ends.
 */
public class PNMLParser extends StAXParser {

	/**
	 * This is the stack of open element names, lower-cased. Its last element is the element whose
	 * attributes or text are being reported.
	 */
	private Vector<String> path;
	/**
	 * Every net read, in file order.
	 */
	private Vector<PetriNet> nets;

	/**
	 * The net, node and edge currently open. node and edge are cleared when their element ends,
	 * and net when the net ends.
	 */
	private PetriNet net = null;
	private Node node = null;
	private Edge edge = null;

	/**
	 * The type and size of a transition are set when it ends, the size after the type, because
	 * setTransitionType shrinks AND and XOR.
	 */
	private TRANSITION_TYPE type = null;
	/**
	 * -1 means no dimension was read for the current transition, so its size is then left as
	 * setTransitionType sets it.
	 */
	private int width = -1;
	private int height = -1;

	public PNMLParser(File pnmlfile) {
		super(pnmlfile);
		path = new Vector<>();
		nets = new Vector<>();
	}

	public Vector<PetriNet> getNets() {
		return nets;
	}

	@Override
	public void startElement(StartElement start) {
		String name = start.getName().getLocalPart().toLowerCase();
		// The name is pushed first, so attribute and characters see this element on top of the
		// stack.
		path.addElement(name);
		if (name.equals("net")) {
			net = new PetriNet(file);
			nets.add(net);
		} else if (name.equals("place") && net != null) {
			node = new Place();
			net.addPlace((Place) node);
		} else if (name.equals("transition") && net != null) {
			node = new Transition();
			net.addTransition((Transition) node);
			// Resets what the previous transition left, so a transition without a type or
			// dimension does not take them over.
			type = null;
			width = -1;
			height = -1;
		} else if (name.equals("arc") && net != null) {
			edge = new Edge();
			net.addEdge(edge);
		}
	}

	/**
	 * Reports whether the open elements end with the given names, in that order. Example: with the
	 * path pnml, net, page, place, graphics, position, in("graphics", "position") compares
	 * positions 4 and 5 and returns true. in("place") returns false, because place is not on top.
	 */
	private boolean in(String... names) {
		int p = path.size() - names.length;
		if (p < 0) {
			return false;
		}
		for (String name : names) {
			if (!path.get(p++).equals(name)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void attribute(Attribute attribute) {
		String name = attribute.getName().getLocalPart().toLowerCase();
		String value = attribute.getValue();
		// Only an id on the net element itself sets the net id; an id on page matches no branch.
		if (in("net") && name.equals("id")) {
			net.setId(value);
		} else if ((in("place") || in("transition")) && name.equals("id")) {
			node.setId(value);
		} else if (in("arc") && edge != null) {
			if (name.equals("id")) {
				edge.getIdProperty().set(value);
			} else if (name.equals("source")) {
				edge.startid = value;
			} else if (name.equals("target")) {
				edge.endid = value;
			}
		} else if (node != null && in("name", "graphics", "offset")) {
			if (name.equals("x")) {
				node.setOffsetX(toInt(value));
			} else if (name.equals("y")) {
				node.setOffsetY(toInt(value));
			}
		} else if (node != null && in("graphics", "position")) {
			if (name.equals("x")) {
				node.setX(toInt(value));
			} else if (name.equals("y")) {
				node.setY(toInt(value));
			}
		} else if (node != null && in("graphics", "dimension")) {
			if (name.equals("x")) {
				// The size is set now and also kept, so it can be set again after the transition
				// type is applied.
				width = toInt(value);
				node.setWidth(width);
			} else if (name.equals("y")) {
				height = toInt(value);
				node.setHeigth(height);
			}
		} else if (edge != null && in("inscription", "graphics", "offset")) {
			if (name.equals("x")) {
				edge.setOffsetX(toInt(value));
			} else if (name.equals("y")) {
				edge.setOffsetY(toInt(value));
			}
		}
	}

	/**
	 * PNML coordinates may be decimals; they are rounded to whole pixels.
	 */
	private int toInt(String value) {
		// Example: " 12.5 " is trimmed and becomes 13, and -2.5 becomes -2, since Math.round
		// rounds halves up.
		return (int) Math.round(Double.parseDouble(value.trim()));
	}

	@Override
	public void characters(Characters characters) {
		// Text is trimmed before use. Text outside the matched paths, such as indentation, is
		// ignored.
		String text = characters.getData().trim();
		// The net name is tested first, because name/text would also match it. The label branch
		// further requires an open node.
		if (in("net", "name", "text")) {
			net.setName(text);
		} else if (node != null && in("name", "text")) {
			node.setLabel(text);
		} else if (node instanceof Place && in("initialmarking", "text")) {
			((Place) node).setMarking(Integer.parseInt(text));
		} else if (node instanceof Transition && in("toolspecific", "type")) {
			// valueOf needs the exact constant name, so the text must match a TRANSITION_TYPE
			// name, case included.
			type = TRANSITION_TYPE.valueOf(text);
		} else if (edge != null && in("inscription", "text")) {
			// An arc without an inscription keeps the weight a new Edge has, which the tests
			// expect to be 1.
			edge.setWeight(Integer.parseInt(text));
		}
	}

	@Override
	public void endElement(EndElement end) {
		// Pops for every end element, matching the push in startElement.
		path.remove(path.size() - 1);
		String name = end.getName().getLocalPart().toLowerCase();
		if (name.equals("place")) {
			node = null;
		} else if (name.equals("transition")) {
			// Without a type, the size read from dimension stays as it was set. With a type,
			// setTransitionType runs first, and then the read size is restored over any change it
			// made.
			if (type != null) {
				((Transition) node).setTransitionType(type);
				if (width >= 0) {
					node.setWidth(width);
				}
				if (height >= 0) {
					node.setHeigth(height);
				}
			}
			node = null;
		} else if (name.equals("arc")) {
			edge = null;
		} else if (name.equals("net") && net != null) {
			// Places and transitions share one id map, so a transition with the same id as a place
			// replaces it there.
			HashMap<String, Node> nodes = new HashMap<>();
			net.getPlaces().forEach(p -> nodes.put(p.getId(), p));
			net.getTransitions().forEach(t -> nodes.put(t.getId(), t));
			for (Edge e : net.getEdges()) {
				e.setStart(nodes.get(e.startid));
				e.setEnd(nodes.get(e.endid));
			}
			// An edge whose ends are not nodes of this net cannot be drawn and is dropped.
			net.getEdges().removeIf(e -> e.getStart() == null || e.getEnd() == null);
			// Clearing net makes elements after this net ignored until the next net starts.
			net = null;
		}
	}
}
