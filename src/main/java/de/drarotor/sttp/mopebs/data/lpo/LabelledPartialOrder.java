/*
 * Holds the events and orders of a labelled partial order, together with its backing file, a name
 * and an id, all in JavaFX observable types for binding. The set methods replace list contents in
 * place rather than swapping the list objects, so listeners on the lists stay attached. recreate
 * hands this object to two algorithms in turn. createTempLabelledPartialOrder builds an instance
 * on a new temporary file and writes it out.
 */
package de.drarotor.sttp.mopebs.data.lpo;

import de.drarotor.sttp.mopebs.algorithms.lpo.skeleton.LpoSkeleton;
import de.drarotor.sttp.mopebs.algorithms.lpo.transitiveClosure.LpoTransitiveClosure;
import de.drarotor.sttp.mopebs.data.lpo.writer.LpoWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class LabelledPartialOrder {

    private final StringProperty name;
    private final StringProperty id;

    private final File lpoFile;

    private final ObservableList<Event> events;
    private final ObservableList<Order> orders;

    /**
     * The name starts as the file's name and the id as a fixed prefix plus the millisecond clock;
     * both lists start empty and the file is not read here.
     */
    public LabelledPartialOrder(File pnmlFile) {
        this.lpoFile = pnmlFile;
        this.name = new SimpleStringProperty(pnmlFile.getName());
        this.id = new SimpleStringProperty("vipToolLabelledPartialOrder" + System.currentTimeMillis());
        events = FXCollections.observableArrayList();
        orders = FXCollections.observableArrayList();
    }

    /**
     * Runs the transitive closure first and the skeleton second, each working directly on this
     * object.
     */
    public void recreate() {
        LpoTransitiveClosure algo = new LpoTransitiveClosure(this);
        algo.calculate();
        LpoSkeleton skeletonAlgo = new LpoSkeleton(this);
        skeletonAlgo.calculate();
    }

    public File getLpoFile() {
        return lpoFile;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public String getId() {
        return id.get();
    }

    public void setId(String id) {
        this.id.set(id);
    }

    public StringProperty getIdProperty() {
        return id;
    }

    public ObservableList<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events.clear();
        this.events.addAll(events);
    }

    public void addEvent(Event event) {
        events.add(event);
    }

    public ObservableList<Order> getOrders() {
        return orders;
    }

    public void setOrders(List<Order> orders) {
        this.orders.clear();
        this.orders.addAll(orders);
    }

    public void addOrder(Order order) {
        // Any exception from the add is caught and dropped, so callers get no sign of it.
        try {
            orders.add(order);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns a new list, not a live view; Collectors.toList keeps the list's order even though
     * the stream is parallel.
     */
    public List<Order> getUserDrawnOrders() {
        return orders.parallelStream().filter(o -> o.isUserDrawn()).collect(Collectors.toList());
    }

    /**
     * Creates an empty file with the suffix .lpo in the system temp directory, writes this still
     * empty order into it and returns the new object; on IOException the trace is printed and null
     * is returned.
     */
    public static LabelledPartialOrder createTempLabelledPartialOrder(boolean save) {
        try {
            LabelledPartialOrder lpo = new LabelledPartialOrder(File.createTempFile("mopebsLabelledPartialOrder", ".lpo"));
            LpoWriter writer = new LpoWriter(lpo);
            writer.save();
            return lpo;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
