/*
 * Creates a graph arc for Petri nets whose constructor sets the weight to 1 once more.
 */
package de.drarotor.sttp.mopebs.data.pnml;

import de.drarotor.sttp.mopebs.data.graph.Arc;

public class Edge extends Arc {

    public Edge() {
        super();
        setWeight(1);
    }

}
