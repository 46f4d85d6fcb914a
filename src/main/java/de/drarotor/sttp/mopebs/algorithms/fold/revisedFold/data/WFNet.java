/*
 * Turns a Petri net into position-indexed arrays: transition j is nodes.get(j), place i is
 * places.get(i), incidence[i][j] records the arc between them and marking[i] the tokens on place
 * i.
 */
package de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data;

import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;

import java.util.ArrayList;

public class WFNet 
{
	// all nodes (transitions respectively)
	public ArrayList<Transition> nodes;

	public ArrayList<Place> places;
	
	// incidencematrix places x transition
	public int[][] incidence;
	
	public int[] marking;
	
	public WFNet(PetriNet net)
	{
		nodes = new ArrayList<Transition>();
		nodes.addAll(net.getTransitions());
		
		places = new ArrayList<Place>();
		places.addAll(net.getPlaces());
		
		incidence = new int[places.size()][nodes.size()];
		
		for (Edge e : net.getEdges())
		{
			// An arc from a transition writes 1 at its output place; any other start is taken as a
			// place and writes -1. Arcs both ways between one pair leave the value of whichever
			// edge comes last.
			if (e.getStart() instanceof Transition)
			{
				int it = nodes.indexOf(e.getStart());
				int ip = places.indexOf(e.getEnd());
				incidence[ip][it] = 1;
			}
			else
			{
				int it = nodes.indexOf(e.getEnd());
				int ip = places.indexOf(e.getStart());
				incidence[ip][it] = -1;
			}
		}
		
		this.marking = new int[places.size()];
		for (int i=0;i<places.size();i++)
		{
			marking[i] = places.get(i).getMarking();
		}
	}
}
