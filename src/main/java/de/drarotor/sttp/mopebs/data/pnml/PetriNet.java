/*
 * Keeps a Petri net's transitions, places and edges in observable lists, along with its backing
 * PNML file and a name and an id held in properties. Each set method clears its list and adds the
 * given items, so the list object returned by the getter stays the same and bound views keep
 * working. createTempPetriNet returns a net that already has a file on disk.
 */
package de.drarotor.sttp.mopebs.data.pnml;

import de.drarotor.sttp.mopebs.data.pnml.writer.PNMLWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Holds the transitions, places and edges of a Petri net.
 */
public class PetriNet {

    private final StringProperty name;
    private final StringProperty id;

    private final File pnmlFile;

    private final ObservableList<Transition> transitions;
    private final ObservableList<Place> places;
    private final ObservableList<Edge> edges;

    /**
     * The name comes from the file name and the id from a fixed prefix plus the current
     * millisecond time; the file itself is not read here.
     */
    public PetriNet(File pnmlFile) {
        this.pnmlFile = pnmlFile;
        this.name = new SimpleStringProperty(pnmlFile.getName());
        this.id = new SimpleStringProperty("vipToolPetriNet" + System.currentTimeMillis());
        transitions = FXCollections.observableArrayList();
        places = FXCollections.observableArrayList();
        edges = FXCollections.observableArrayList();
    }

    public File getPnmlFile() {
        return pnmlFile;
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

    public ObservableList<Transition> getTransitions() {
        return transitions;
    }

    public void setTransitions(List<Transition> transitions) {
        this.transitions.clear();
        this.transitions.addAll(transitions);
    }

    public void addTransition(Transition transition) {
        transitions.add(transition);
    }

    public ObservableList<Place> getPlaces() {
        return places;
    }

    public void setPlaces(List<Place> places) {
        this.places.clear();
        this.places.addAll(places);
    }

    public void addPlace(Place place) {
        places.add(place);
    }

    public ObservableList<Edge> getEdges() {
        return edges;
    }

    public void setEdges(List<Edge> edges) {
        this.edges.clear();
        this.edges.addAll(edges);
    }

    public void addEdge(Edge edge) {
        edges.add(edge);
    }

    /**
     * Creates an empty temp file ending in .pnml, writes the still empty net to it through
     * PNMLWriter and returns the net; an IOException is printed and yields null, so callers must
     * check for null.
     */
    public static PetriNet createTempPetriNet() {
        try {
            PetriNet net = new PetriNet(File.createTempFile("mopebsPetriNet", ".pnml"));
            PNMLWriter writer = new PNMLWriter(net);
            writer.save();
            return net;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
