/*
 * Represents a Petri net transition as a 32 by 32 node labelled Transition, with a type that is
 * plain, AND or XOR; changing the type also resizes the node.
 */
package de.drarotor.sttp.mopebs.data.pnml;

import de.drarotor.sttp.mopebs.data.graph.Node;

public class Transition extends Node {

    public static final int TRANSITION_SIZE = 32;

    /**
     * Each constant carries display text, and toString returns that text, so lists and labels show
     * Transition, AND or XOR.
     */
    public static enum TRANSITION_TYPE {

        TRANSITION("Transition"), AND("AND"), XOR("XOR");

        private final String text;

        private TRANSITION_TYPE(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

    }

    /**
     * New transitions are plain; this field changes only through setTransitionType, which keeps
     * the size in step.
     */
    private TRANSITION_TYPE transition_type = TRANSITION_TYPE.TRANSITION;

    public Transition() {
        super();
        setWidth(TRANSITION_SIZE);
        setHeigth(TRANSITION_SIZE);
        setOffsetX(0);
        setOffsetY(0);
        setLabel("Transition");
    }

    public TRANSITION_TYPE getTransitionType() {
        return transition_type;
    }

    /**
     * AND and XOR shrink the node to 32 - 7 = 25 pixels. Switching back to TRANSITION restores 32.
     */
    public void setTransitionType(TRANSITION_TYPE type) {
        transition_type = type;
        if (type != TRANSITION_TYPE.TRANSITION) {
            setWidth(Transition.TRANSITION_SIZE - 7);
            setHeigth(Transition.TRANSITION_SIZE - 7);
        } else {
            setWidth(TRANSITION_SIZE);
            setHeigth(TRANSITION_SIZE);
        }
    }

}
