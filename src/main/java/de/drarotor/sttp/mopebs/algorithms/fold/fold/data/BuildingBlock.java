package de.drarotor.sttp.mopebs.algorithms.fold.fold.data;

import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * data object for the folding algorithm
 * each event label gets mapped into a diamond shaped (and a like) structure which can later be merged with others on equal event labels
 */
public class BuildingBlock {

    /**
     * the center transition
     */
    private String label;

    /**
     * all transitions within this block
     */
    private ArrayList<Transition> transitions;
    /**
     * all places within this block
     */
    private ArrayList<Place> places;
    /**
     * all edges within this bloxk
     */
    private ArrayList<Edge> edges;

    /**
     * transitions for predecessor blocks to be added to a predecessor block - use the label to connect
     */
    private HashMap<String, Transition> preConnectionPoints;
    /**
     * transitions for following blocks to be added to a following block - use the label to connect
     */
    private HashMap<String, Transition> postConnectionPoints;

    /**
     * as long as no module of another lpo has the same preset, new and old transitions of the diamond shape must be duplicated
     */
    private ArrayList<ArrayList<String>> presets;
    /**
     * same as for presets (algorithm works on presets and postsets)
     */
    private ArrayList<ArrayList<String>> postsets;

    /**
     * default Cstr
     * @param label label of the center transition
     */
    public BuildingBlock(String label) {
        // One block per distinct event label. Presets and postsets start empty and are filled in
        // by addPreset and addPostset before createBlock runs.
        this.label = label;
        this.transitions = new ArrayList<>();
        this.places = new ArrayList<>();
        this.edges = new ArrayList<>();
        this.preConnectionPoints = new HashMap<>();
        this.postConnectionPoints = new HashMap<>();
        this.presets = new ArrayList<>();
        this.postsets = new ArrayList<>();
    }

    /**
     * adds a preset - only if this preset is not known already we bother to add it
     *
     * @param preset given preset
     */
    public void addPreset(ArrayList<String> preset) {
        // This is a set comparison of labels. An equal size plus containment counts as equal,
        // assuming a list holds no duplicate labels, which createBuildingBlocks ensures.
        for (ArrayList<String> pre : presets) {
            if (pre.size() == preset.size()) {
                boolean equal = true;
                for (String label : preset) {
                    if (!pre.contains(label)) {
                        equal = false;
                        break;
                    }
                }
                if (equal) {
                    return;
                }
            }
        }
        // The list is stored by reference, not copied, so later changes by the caller would show
        // up here.
        presets.add(preset);
    }

    /**
     * same as for presets
     *
     * @param postset given postset
     */
    public void addPostset(ArrayList<String> postset) {
        for (ArrayList<String> post : postsets) {
            if (post.size() == postset.size()) {
                boolean equal = true;
                for (String label : postset) {
                    if (!post.contains(label)) {
                        equal = false;
                        break;
                    }
                }
                if (equal) {
                    return;
                }
            }
        }
        postsets.add(postset);
    }

    public ArrayList<ArrayList<String>> getPresets() {
        return presets;
    }

    public ArrayList<ArrayList<String>> getPostsets() {
        return postsets;
    }

    public String getLabel() {
        return label;
    }

    public ArrayList<Transition> getTransitions() {
        return transitions;
    }

    public ArrayList<Place> getPlaces() {
        return places;
    }

    public ArrayList<Edge> getEdges() {
        return edges;
    }

    public HashMap<String, Transition> getPreConnections() {
        return preConnectionPoints;
    }

    public HashMap<String, Transition> getPostConnections() {
        return postConnectionPoints;
    }

    /**
     * once all presets and postsets were added a block can be created by the first algorithm step
     */
    public void createBlock() {
        // Clearing first lets createBlock be called again without duplicating elements.
        this.transitions.clear();
        this.places.clear();
        this.edges.clear();
        this.preConnectionPoints.clear();
        this.postConnectionPoints.clear();

        // start with a transition for this label
        Transition t = new Transition();
        t.setLabel(this.label);
        t.setTransitionType(Transition.TRANSITION_TYPE.TRANSITION);
        this.transitions.add(t);
        // create xor transition which handles alternative presets (and-gate together with transition)
        Transition prX = new Transition();
        prX.setTransitionType(Transition.TRANSITION_TYPE.XOR);
        prX.setLabel("XOR");
        this.transitions.add(prX);
        // connect xor gate to central transition
        Edge e = new Edge();
        e.setStart(prX);
        e.setEnd(t);
        this.edges.add(e);
        // create connection point for following chunks and connect those with central transition
        Transition poX = new Transition();
        poX.setTransitionType(Transition.TRANSITION_TYPE.XOR);
        poX.setLabel("XOR");
        this.transitions.add(poX);
        e = new Edge();
        e.setStart(t);
        e.setEnd(poX);
        this.edges.add(e);

        // create preset and connect with connection point of this chunk
        for (ArrayList<String> pre : this.presets) {
            // An empty preset adds no AND gate, leaving the pre-XOR without input;
            // BuildingBlocks.filterConnectors later removes such dangling gates.
            if (pre.isEmpty()) {
                continue; // is dealt with later
            }
            // add and-gate to connect labels to
            Transition and = new Transition();
            and.setTransitionType(Transition.TRANSITION_TYPE.AND);
            and.setLabel("AND");
            this.transitions.add(and);
            // connect new and gate to xor gate within this chunk
            e = new Edge();
            e.setStart(and);
            e.setEnd(prX);
            this.edges.add(e);
            // incoming connection points of tasks (creates new if necessary)
            for (String l : pre) {
                Transition xor = null;
                // There is one connection point per neighbour label, shared by every preset that
                // contains that label. It is the point BuildingBlocks.mergeBlocks connects to.
                if (!this.preConnectionPoints.containsKey(l)) {
                    xor = new Transition();
                    xor.setTransitionType(Transition.TRANSITION_TYPE.XOR);
                    xor.setLabel("XOR");
                    this.transitions.add(xor);
                    this.preConnectionPoints.put(l, xor);
                } else {
                    xor = this.preConnectionPoints.get(l);
                }
                // connect label with and gate
                e = new Edge();
                e.setStart(xor);
                e.setEnd(and);
                this.edges.add(e);
            }
        }

        // create postset and connect with connection point of this chunk
        for (ArrayList<String> post : postsets) {
            if (post.isEmpty()) {
                continue; // is dealt with later
            }
            // add and-gate to connect labels to
            Transition and = new Transition();
            and.setTransitionType(Transition.TRANSITION_TYPE.AND);
            and.setLabel("AND");
            this.transitions.add(and);
            // connect xor gate within this chunk to new and gate
            e = new Edge();
            e.setStart(poX);
            e.setEnd(and);
            this.edges.add(e);
            // outgoing connection points of tasks (creates new if necessary)
            for (String l : post) {
                Transition xor = null;
                // This mirrors the preset connection points. The key is the successor's label, and
                // that successor block must hold a pre connection point keyed by this block's
                // label.
                if (!this.postConnectionPoints.containsKey(l)) {
                    xor = new Transition();
                    xor.setTransitionType(Transition.TRANSITION_TYPE.XOR);
                    xor.setLabel("XOR");
                    this.transitions.add(xor);
                    this.postConnectionPoints.put(l, xor);
                } else {
                    xor = this.postConnectionPoints.get(l);
                }
                // connect and gate with label
                e = new Edge();
                e.setStart(and);
                e.setEnd(xor);
                this.edges.add(e);
            }
        }

    }

}
