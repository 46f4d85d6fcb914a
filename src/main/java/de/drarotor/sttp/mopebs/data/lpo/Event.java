/*
 * Describes an event node of a labelled partial order: a 16 by 16 node at zero offset labelled
 * Event, whose text form adds the label and the hex hash code.
 */
package de.drarotor.sttp.mopebs.data.lpo;

import de.drarotor.sttp.mopebs.data.graph.Node;

public class Event extends Node {

    public static final int EVENT_SIZE = 16;

    public Event() {
        super();
        setWidth(EVENT_SIZE);
        setHeigth(EVENT_SIZE);
        setOffsetX(0);
        setOffsetY(0);
        setLabel("Event");
    }

    @Override
    public String toString() {
        return "Event(" + getLabel() + ")@" + Integer.toHexString(hashCode());
    }

}
