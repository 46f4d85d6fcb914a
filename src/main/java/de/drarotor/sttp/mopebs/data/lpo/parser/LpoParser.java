/*
 * Builds LabelledPartialOrder objects from the StAX events of an lpo file. startElement creates an
 * order, event or order relation and adds it to the current lpo. attribute fills the object last
 * started, chosen by the name of the element last opened. endElement clears the current event or
 * relation; at the end of an lpo it resolves each relation's start and end ids against the events
 * read in that lpo. Events and relations outside an lpo element are ignored, because the current
 * lpo is null there.
 */
package de.drarotor.sttp.mopebs.data.lpo.parser;

import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.util.StAXParser;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;

/**
 * This reads the labelled partial orders that LpoWriter writes, one per lpo element. The orders
 * are linked to their events by id when the lpo element ends.
 */
public class LpoParser extends StAXParser {

	/**
	 * Holds every lpo read, in file order. An lpo element adds an entry even if it has no events.
	 */
	private Vector<LabelledPartialOrder> lpos;

	/**
	 * This is the element whose attributes are being reported.
	 */
	private String element = null;
	/**
	 * The lpo, event and relation currently open. Each is null outside its element, so the
	 * attributes of stray elements are skipped.
	 */
	private LabelledPartialOrder lpo = null;
	private Event event = null;
	private Order order = null;

	public LpoParser(File lpofile) {
		super(lpofile);
		lpos = new Vector<>();
	}

	public Vector<LabelledPartialOrder> getLabelledPartialOrders() {
		return lpos;
	}

	@Override
	public void startElement(StartElement start) {
		// Names are lower-cased, so LPO, Event or ORDER match as well.
		element = start.getName().getLocalPart().toLowerCase();
		if (element.equals("lpo")) {
			// Each order read gets the parsed file as its own file.
			lpo = new LabelledPartialOrder(file);
			lpos.add(lpo);
		} else if (element.equals("event") && lpo != null) {
			event = new Event();
			lpo.addEvent(event);
		} else if (element.equals("order") && lpo != null) {
			order = new Order();
			lpo.addOrder(order);
		}
	}

	@Override
	public void attribute(Attribute attribute) {
		String name = attribute.getName().getLocalPart().toLowerCase();
		String value = attribute.getValue();
		// The branch is chosen by the name of the element last started, not by nesting.
		if (element.equals("lpo") && lpo != null) {
			if (name.equals("id")) {
				lpo.setId(value);
			} else if (name.equals("name")) {
				lpo.setName(value);
			}
		} else if (element.equals("event") && event != null) {
			if (name.equals("id")) {
				event.setId(value);
			} else if (name.equals("label")) {
				event.setLabel(value);
			} else if (name.equals("x")) {
				// Numeric attributes go through Integer.parseInt, so a decimal value such as 10.5
				// throws NumberFormatException.
				event.setX(Integer.parseInt(value));
			} else if (name.equals("y")) {
				event.setY(Integer.parseInt(value));
			} else if (name.equals("width")) {
				event.setWidth(Integer.parseInt(value));
			} else if (name.equals("height")) {
				event.setHeigth(Integer.parseInt(value));
			} else if (name.equals("offsetx")) {
				event.setOffsetX(Integer.parseInt(value));
			} else if (name.equals("offsety")) {
				event.setOffsetY(Integer.parseInt(value));
			}
		} else if (element.equals("order") && order != null) {
			if (name.equals("id")) {
				order.getIdProperty().set(value);
			} else if (name.equals("start")) {
				// Only the ids are kept here. The events may come later in the file, so the ends
				// are resolved when the lpo ends.
				order.startid = value;
			} else if (name.equals("end")) {
				order.endid = value;
			} else if (name.equals("userdrawn")) {
				// Boolean.parseBoolean yields true only for the text true in any case; any other
				// text reads as false.
				order.setUserDrawn(Boolean.parseBoolean(value));
			} else if (name.equals("skeletton")) {
				order.setSkeletton(Boolean.parseBoolean(value));
			} else if (name.equals("inscription")) {
				order.setInscription(value);
			} else if (name.equals("offsetx")) {
				order.setOffsetX(Integer.parseInt(value));
			} else if (name.equals("offsety")) {
				order.setOffsetY(Integer.parseInt(value));
			}
		}
	}

	@Override
	public void endElement(EndElement end) {
		String name = end.getName().getLocalPart().toLowerCase();
		if (name.equals("event")) {
			event = null;
		} else if (name.equals("order")) {
			order = null;
		} else if (name.equals("lpo") && lpo != null) {
			// Maps event id to event. If an id is duplicated, the later event wins.
			HashMap<String, Node> events = new HashMap<>();
			for (Event e : lpo.getEvents()) {
				events.put(e.getId(), e);
			}
			for (Order o : lpo.getOrders()) {
				// An id with no matching event maps to null, and such a relation is removed below.
				o.setStart(events.get(o.startid));
				o.setEnd(events.get(o.endid));
			}
			// An order whose ends are not events of this order cannot be drawn and is dropped.
			lpo.getOrders().removeIf(o -> o.getStart() == null || o.getEnd() == null);
			// Clearing lpo makes event and order elements after this lpo ignored until the next
			// lpo starts.
			lpo = null;
		}
	}
}
