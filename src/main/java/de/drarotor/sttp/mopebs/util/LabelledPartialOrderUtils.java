/*
 * Copies a labelled partial order into a new one bound to the given file. Events are rebuilt field
 * by field first, and then each order is rebuilt and connected to the copies of its endpoints, so
 * the copy shares no Event or Order objects with the source.
 */
package de.drarotor.sttp.mopebs.util;

import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;

import java.io.File;
import java.util.HashMap;

public class LabelledPartialOrderUtils {
	private LabelledPartialOrderUtils() {
		
	}
	
	public static LabelledPartialOrder clone(LabelledPartialOrder lpo, File file) {
		LabelledPartialOrder clone = new LabelledPartialOrder(file);
		
		// Maps each source event to its copy so the new orders point at copies, which is why the
		// events must be copied before the orders.
		HashMap<Event, Event> clonedEvents = new HashMap<>();
		for (Event e : lpo.getEvents()) {
			Event c = new Event();
			c.setLabel(e.getLabel());
			c.setX(e.getX());
			c.setY(e.getY());
			c.setWidth(e.getWidth());
			c.setHeigth(e.getHeight());
			c.setOffsetX(e.getOffsetX());
			c.setOffsetY(e.getOffsetY());
			clonedEvents.put(e, c);
			clone.getEvents().add(c);
		}
		
		for (Order o : lpo.getOrders()) {
			Order c = new Order();
			// An endpoint that is not among lpo's events gives null here.
			c.setStart(clonedEvents.get(o.getStart()));
			c.setEnd(clonedEvents.get(o.getEnd()));
			c.setInscription(o.getInscription());
			c.setOffsetX(o.getOffsetX());
			c.setOffsetY(o.getOffsetY());
			c.setSkeletton(o.isSkeletton());
			c.setUserDrawn(o.isUserDrawn());
			clone.getOrders().add(c);
		}
		
		return clone;
	}
}
