/*
 * Models a directed connection between two graph nodes, keeping each attribute in a JavaFX
 * property so views can bind to it. Each attribute has a plain getter and setter and also a method
 * that returns the live property object, so a change made either way reaches every bound listener.
 */
package de.drarotor.sttp.mopebs.data.graph;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Arc {

    /**
     * Plain string fields that start as null; nothing in this class ties them to the start and end
     * properties, so they can differ from the nodes actually set.
     */
    public String startid = null;
    public String endid = null;
    
    /**
     * Starts as the text Node followed by the millisecond clock value at construction; there is no
     * setter, so only the returned property can change it.
     */
    private final StringProperty id = new SimpleStringProperty("Node" + System.currentTimeMillis());

    /**
     * Both ends stay null until setStart and setEnd are called.
     */
    private final SimpleObjectProperty<Node> start = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<Node> end = new SimpleObjectProperty<>();

    private final StringProperty inscription = new SimpleStringProperty("");

    /**
     * Both offsets start at 0; this class stores them but does not use them.
     */
    private final IntegerProperty offsetx = new SimpleIntegerProperty(0);
    private final IntegerProperty offsety = new SimpleIntegerProperty(0);

    /**
     * Starts at 1; the Edge constructor sets it to 1 again.
     */
    private final IntegerProperty weight = new SimpleIntegerProperty(1);

    public String getId() {
        return id.get();
    }

    public StringProperty getIdProperty() {
        return id;
    }

    public Node getStart() {
        return start.get();
    }

    public void setStart(Node startNode) {
        start.setValue(startNode);
    }

    public SimpleObjectProperty<Node> getStartProperty() {
        return start;
    }

    public Node getEnd() {
        return end.get();
    }

    public void setEnd(Node endNode) {
        end.setValue(endNode);
    }

    public SimpleObjectProperty<Node> getEndProperty() {
        return end;
    }

    public int getOffsetX() {
        return offsetx.getValue();
    }

    public void setOffsetX(int offsetx) {
        this.offsetx.set(offsetx);
    }

    public IntegerProperty getOffsetXProperty() {
        return offsetx;
    }

    public int getOffsetY() {
        return offsety.getValue();
    }

    public void setOffsetY(int offsety) {
        this.offsety.set(offsety);
    }

    public IntegerProperty getOffsetYProperty() {
        return offsety;
    }

    public String getInscription() {
        return inscription.get();
    }

    public void setInscription(String inscription) {
        this.inscription.set(inscription);
    }

    public StringProperty getInscriptionProperty() {
        return inscription;
    }

    public int getWeight() {
        return weight.getValue();
    }

    public void setWeight(int weight) {
        this.weight.set(weight);
    }

    public IntegerProperty getWeightProperty() {
        return weight;
    }

}
