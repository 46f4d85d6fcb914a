package de.drarotor.sttp.mopebs.data.graph;

import java.util.concurrent.atomic.AtomicLong;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Graph node with a label, a position, a size and an offset of its inscription, every attribute
 * held in a JavaFX property so views can bind to it and react to changes. Nodes are compared by
 * identity.
 */
public class Node {

    /**
     * Counts the nodes made so far, so every default id is unique, also for nodes made within the
     * same millisecond; the time keeps ids of nodes made in another run of the program apart.
     */
    private static final AtomicLong COUNT = new AtomicLong();

    /**
     * Default ids look like "Node" + milliseconds + "_" + count; the third node gets a suffix of
     * "_3". setId replaces the id, for example with one read from a file, so uniqueness holds only
     * for default ids.
     */
    private final StringProperty id = new SimpleStringProperty("Node" + System.currentTimeMillis() + "_" + COUNT.incrementAndGet());

    /**
     * The label starts empty rather than null.
     */
    private final StringProperty label = new SimpleStringProperty("");

    /**
     * All geometry starts at 0 until it is set.
     */
    private final IntegerProperty x = new SimpleIntegerProperty(0);
    private final IntegerProperty y = new SimpleIntegerProperty(0);
    private final IntegerProperty width = new SimpleIntegerProperty(0);
    private final IntegerProperty height = new SimpleIntegerProperty(0);
    private final IntegerProperty offsetx = new SimpleIntegerProperty(0);
    private final IntegerProperty offsety = new SimpleIntegerProperty(0);

    public String getId() {
        return id.get();
    }

    public void setId(String id) {
        this.id.set(id);
    }

    public String getLabel() {
        return label.get();
    }

    public void setLabel(String label) {
        this.label.set(label);
    }

    public int getX() {
        return x.get();
    }

    public void setX(int x) {
        this.x.set(x);
    }

    /**
     * This returns the live property, so a binding on it follows later setX calls. The other
     * property getters behave the same way.
     */
    public IntegerProperty getXProperty() {
        return x;
    }

    public int getY() {
        return y.get();
    }

    public void setY(int y) {
        this.y.set(y);
    }

    public IntegerProperty getYProperty() {
        return y;
    }

    public int getWidth() {
        return width.get();
    }

    public void setWidth(int width) {
        this.width.set(width);
    }

    public IntegerProperty getWidthProperty() {
        return width;
    }

    public int getHeight() {
        return height.get();
    }

    public void setHeigth(int height) {
        this.height.set(height);
    }

    public IntegerProperty getHeightProperty() {
        return height;
    }

    public int getOffsetX() {
        return offsetx.get();
    }

    public void setOffsetX(int offsetx) {
        this.offsetx.set(offsetx);
    }

    public IntegerProperty getOffsetXProperty() {
        return offsetx;
    }

    public int getOffsetY() {
        return offsety.get();
    }

    public void setOffsetY(int offsety) {
        this.offsety.set(offsety);
    }

    public IntegerProperty getOffsetYProperty() {
        return offsety;
    }

}
