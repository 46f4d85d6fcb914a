/*
 * Represents a Petri net place: a 32 by 32 node at zero offset labelled Place, with an integer
 * token marking held in a bindable property.
 */
package de.drarotor.sttp.mopebs.data.pnml;

import de.drarotor.sttp.mopebs.data.graph.Node;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class Place extends Node {

    public static final int PLACE_SIZE = 32;

    private IntegerProperty marking;

    public Place() {
        super();
        setWidth(PLACE_SIZE);
        setHeigth(PLACE_SIZE);
        setOffsetX(0);
        setOffsetY(0);
        setLabel("Place");
        // A SimpleIntegerProperty built without a value starts at 0, so a new place holds no
        // tokens.
        marking = new SimpleIntegerProperty();

    }

    public void setMarking(int tokenCount) {
        this.marking.set(tokenCount);
    }

    public int getMarking() {
        return marking.get();
    }

    public IntegerProperty getMarkingProperty() {
        return marking;
    }

}
