package de.drarotor.sttp.mopebs.algorithms.fold.fold.data;

import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * data object for the folding algorithm
 * handles alle diamond blocks (one for each event label) and gives access to them
 * it also handles the merging of the blocks into one wf-net
 */
public class BuildingBlocks {

    /**
     * Keyed by event label; each label maps to exactly one block.
     */
    private HashMap<String, BuildingBlock> blocks;

    /**
     * cstr.
     */
    public BuildingBlocks() {
        this.blocks = new HashMap<>();
    }

    /**
     * building a building block is necessary at least once before the algorithm can be run
     *
     * @param label of the center activity
     * @return new or existing block object
     */
    public BuildingBlock getBlock(String label) {
        // Blocks are created lazily, so any label reaching getBlock gets a block even if it has no
        // presets or postsets.
        if (!this.blocks.containsKey(label)) {
            this.blocks.put(label, new BuildingBlock(label));
        }
        return this.blocks.get(label);
    }

    /**
     * after the presets and postsets of each building block were calculated the diamond block can be created
     */
    public void createBlocks() {
        for (BuildingBlock block : this.blocks.values()) {
            block.createBlock();
        }
    }

    /**
     * adds all building blocks to the result net and connects them with each other respecting merge operation for equal events
     *
     * @param net the petri net to work on
     */
    public void foldToNet(PetriNet net) {
        final ArrayList<Transition> transitions = new ArrayList<>();
        final ArrayList<Place> places = new ArrayList<>();
        final ArrayList<Edge> edges = new ArrayList<>();
        for (BuildingBlock block : this.blocks.values()) {
            // Only the references are collected. The elements are those owned by the blocks, so
            // later rewiring of edges changes them too.
            transitions.addAll(block.getTransitions());
            places.addAll(block.getPlaces());
            edges.addAll(block.getEdges());
        }
        // The order matters. Merging must come before filtering, because filtering judges a
        // connector by its edge count. Places must come last, because every remaining edge gets
        // exactly one place.
        mergeBlocks(transitions, edges);
        filterConnectors(transitions, edges);
        addPlaces(places, edges);
        net.getTransitions().addAll(transitions);
        net.getPlaces().addAll(places);
        net.getEdges().addAll(edges);
    }

    /**
     * add places bewteen post-transitions and pre-transitions
     *
     * @param places new places
     * @param edges  new edges - these already contain the edges connecting places with the net
     */
    private void addPlaces(ArrayList<Place> places, ArrayList<Edge> edges) {
        // Every edge is split into edge → new place → original target. Since all edges so far run
        // between transitions, the result alternates transitions and places.
        ArrayList<Edge> newEdges = new ArrayList<>();
        for (Edge e : edges) {
            Place p = new Place();
            places.add(p);
            Edge postE = new Edge();
            postE.setStart(p);
            postE.setEnd(e.getEnd());
            newEdges.add(postE);
            e.setEnd(p);
        }
        edges.addAll(newEdges);
    }

    /**
     * connects the diamond blocks with each other (post- and preset connection points!)
     *
     * @param transitions where all relevant transitions are stored in
     * @param edges       where all edges are stored in
     */
    private void mergeBlocks(ArrayList<Transition> transitions, ArrayList<Edge> edges) {
        for (BuildingBlock block : this.blocks.values()) {
            for (String post : block.getPostConnections().keySet()) {
                Transition postX = block.getPostConnections().get(post);
                // This relies on the successor block holding a pre point for this label. That
                // holds because the order which put the successor in this block's postset also put
                // this label into the successor's preset.
                Transition preX = this.blocks.get(post).getPreConnections().get(block.getLabel());
                assert postX != null;
                assert preX != null;

                Edge e = new Edge();
                e.setStart(postX);
                e.setEnd(preX);
                edges.add(e);
            }
        }
    }

    /**
     * removes unnecessary connection points
     *
     * @param transitions where all relevant transitions are stored in
     * @param edges       where all edges are stored in
     */
    private void filterConnectors(ArrayList<Transition> transitions, ArrayList<Edge> edges) {
        ArrayList<Transition> toRemove = new ArrayList<>();
        for (Transition t : transitions) {
            // Only gate and connector transitions are candidates; labelled task transitions are
            // never removed.
            if (t.getTransitionType() != Transition.TRANSITION_TYPE.TRANSITION) {
                ArrayList<Edge> pre = new ArrayList<>();
                ArrayList<Edge> post = new ArrayList<>();
                for (Edge e : edges) {
                    if (e.getStart().equals(t)) {
                        post.add(e);
                    } else if (e.getEnd().equals(t)) {
                        pre.add(e);
                    }
                }
                // A gate with no incoming edges is dropped along with its first outgoing edge
                // only. Any further outgoing edges stay and keep pointing at the removed
                // transition.
                if (pre.size() == 0) {
                    toRemove.add(t);
                    edges.remove(post.get(0));
                } else if (post.size() == 0) {
                    toRemove.add(t);
                    edges.remove(pre.get(0));
                } else if (pre.size() == 1 && post.size() == 1) {
                    // connection through connection point is not alternative and therefore not necessary!
                    toRemove.add(t);
                    edges.remove(pre.get(0));
                    edges.remove(post.get(0));
                    Edge ne = new Edge();
                    ne.setStart(pre.get(0).getStart());
                    ne.setEnd(post.get(0).getEnd());
                    edges.add(ne);
                }
            }
        }
        // Removal is deferred until after the loop, because removing from the list being iterated
        // would throw ConcurrentModificationException.
        transitions.removeAll(toRemove);
    }

}
