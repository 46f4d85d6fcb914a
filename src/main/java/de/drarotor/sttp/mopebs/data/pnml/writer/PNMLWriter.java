/*
 * Streams a PetriNet into a PNML file with StAX. It writes places, then transitions, then arcs,
 * all inside one page of one net. save opens the file and sets the shared writer w. The private
 * helpers then append to that writer, and start and end keep depth and open in step for
 * indentation.
 */
package de.drarotor.sttp.mopebs.data.pnml.writer;

import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This writes a Petri net as a PNML place/transition net (ISO/IEC 15909-2). A transition's type
 * is kept in its toolspecific element.
 */
public class PNMLWriter {

	private static final String NAMESPACE = "http://www.pnml.org/version-2009/grammar/pnml";
	private static final String NET_TYPE = "http://www.pnml.org/version-2009/grammar/ptnet";
	private static final String TOOL = "Proofs and algorithms";

	private final PetriNet net;
	private final File file;
	private XMLStreamWriter w;
	/**
	 * Nesting level that sets how many tabs the next line gets; start raises it and end lowers it.
	 */
	private int depth = 0;
	/**
	 * Each element starts on a line of its own; an element holding only text closes on it.
	 */
	private boolean open = false;

	/**
	 * This writes to the net's own file.
	 */
	public PNMLWriter(PetriNet net) {
		this(net, net.getPnmlFile());
	}

	public PNMLWriter(PetriNet net, File file) {
		this.net = net;
		this.file = file;
	}

	/**
	 * Errors are printed, so the caller cannot tell a failed save.
	 */
	public void save() {
		try (OutputStream out = new FileOutputStream(file)) {
			w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			// Resetting depth lets a second save on the same writer object begin at column zero
			// again.
			depth = 0;
			w.writeStartDocument("UTF-8", "1.0");
			start("pnml");
			// A namespace or attribute must follow its start tag directly, before any child or
			// text, or StAX rejects it.
			w.writeDefaultNamespace(NAMESPACE);
			start("net");
			w.writeAttribute("id", net.getId());
			w.writeAttribute("type", NET_TYPE);
			text("name", net.getName());
			start("page");
			// The page id is the net id with "page" appended, so net n1 gets page n1page.
			w.writeAttribute("id", net.getId() + "page");
			for (Place p : net.getPlaces()) {
				start("place");
				writeNode(p);
				// Places with a marking of zero get no initialMarking element.
				if (p.getMarking() != 0) {
					text("initialMarking", String.valueOf(p.getMarking()));
				}
				end();
			}
			for (Transition t : net.getTransitions()) {
				start("transition");
				writeNode(t);
				start("toolspecific");
				w.writeAttribute("tool", TOOL);
				w.writeAttribute("version", "1.0");
				start("type");
				w.writeCharacters(t.getTransitionType().name());
				end();
				end();
				end();
			}
			for (Edge e : net.getEdges()) {
				start("arc");
				w.writeAttribute("id", e.getId());
				w.writeAttribute("source", e.getStart().getId());
				w.writeAttribute("target", e.getEnd().getId());
				start("inscription");
				start("text");
				w.writeCharacters(String.valueOf(e.getWeight()));
				end();
				offset(e.getOffsetX(), e.getOffsetY());
				end();
				end();
			}
			end();
			end();
			end();
			// The three end calls close page, net and pnml; this newline ends the file with a line
			// break.
			w.writeCharacters("\n");
			w.writeEndDocument();
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeNode(Node n) throws XMLStreamException {
		w.writeAttribute("id", n.getId());
		start("name");
		start("text");
		w.writeCharacters(n.getLabel());
		end();
		offset(n.getOffsetX(), n.getOffsetY());
		end();
		start("graphics");
		point("position", n.getX(), n.getY());
		point("dimension", n.getWidth(), n.getHeight());
		end();
	}

	private void offset(int x, int y) throws XMLStreamException {
		start("graphics");
		point("offset", x, y);
		end();
	}

	private void point(String element, int x, int y) throws XMLStreamException {
		indent();
		w.writeEmptyElement(element);
		w.writeAttribute("x", String.valueOf(x));
		w.writeAttribute("y", String.valueOf(y));
	}

	private void text(String element, String text) throws XMLStreamException {
		start(element);
		start("text");
		w.writeCharacters(text);
		end();
		end();
	}

	private void start(String element) throws XMLStreamException {
		indent();
		w.writeStartElement(element);
		depth++;
		open = true;
	}

	private void end() throws XMLStreamException {
		depth--;
		// Take start("text") at depth 3: it writes a newline, three tabs and <text, then depth
		// becomes 4 and open is true. writeCharacters leaves open set, so end drops depth to 3,
		// skips indent and writes </text> on the same line. A child start or point clears open
		// instead, so the closing tag then goes on its own line.
		if (!open) {
			indent();
		}
		w.writeEndElement();
		open = false;
	}

	private void indent() throws XMLStreamException {
		w.writeCharacters("\n" + "\t".repeat(depth));
		open = false;
	}
}
