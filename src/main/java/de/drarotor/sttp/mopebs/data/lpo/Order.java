/*
 * Extends Arc with two boolean flags, both false at first, each exposed as a value and as a
 * bindable property.
 */
package de.drarotor.sttp.mopebs.data.lpo;

import de.drarotor.sttp.mopebs.data.graph.Arc;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class Order extends Arc {

    /**
     * LabelledPartialOrder.getUserDrawnOrders reads this flag to choose which orders it returns.
     */
    private final BooleanProperty userDrawn = new SimpleBooleanProperty(false);

    /**
     * Changed only through setSkeletton or the property; nothing in this class computes it.
     */
    private final BooleanProperty skeletton = new SimpleBooleanProperty(false);

    public boolean isUserDrawn() {
        return userDrawn.get();
    }

    public void setUserDrawn(boolean userDrawn) {
        this.userDrawn.set(userDrawn);
    }

    public BooleanProperty getUserDrawnProperty() {
        return userDrawn;
    }

    public boolean isSkeletton() {
        return skeletton.get();
    }

    public void setSkeletton(boolean skeletton) {
        this.skeletton.set(skeletton);
    }

    public BooleanProperty getSkelettonProperty() {
        return skeletton;
    }

}
