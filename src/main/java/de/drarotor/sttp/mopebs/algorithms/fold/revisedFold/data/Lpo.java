/*
 * Wraps a labelled partial order in index-based lists: event i is events.get(i), and every order
 * becomes integer entries at its endpoints' positions, so predecessors and successors can be
 * walked by index.
 */
package de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data;

import de.drarotor.sttp.mopebs.algorithms.fold.fold.FoldWorkflowNet;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;

import java.util.ArrayList;

// intelligent LPO
public class Lpo 
{
	public ArrayList<Event> events;
	
	/**
	 * Entry i lists the successors of event i over skeleton orders only; transitivePre and
	 * transitivePost take every order, skeleton or not.
	 */
	public ArrayList<ArrayList<Integer>> incidenceList;
	public ArrayList<ArrayList<Integer>> transitivePre;
	public ArrayList<ArrayList<Integer>> transitivePost;
	
	public Event start;
	
	public LabelledPartialOrder lpo;
	
	public Lpo(LabelledPartialOrder lpo)
	{
		this.lpo = lpo;
		
		events = new ArrayList<Event>();
		events.addAll(lpo.getEvents());

		// generate incidence list 
		incidenceList = new ArrayList<ArrayList<Integer>>();
		transitivePre = new ArrayList<ArrayList<Integer>>();
		transitivePost = new ArrayList<ArrayList<Integer>>();
		for (int i=0;i<events.size();i++)
		{
			incidenceList.add(new ArrayList<Integer>());
			transitivePre.add(new ArrayList<Integer>());
			transitivePost.add(new ArrayList<Integer>());
			
			// If several events carry the start label, the last one wins; with none, start stays
			// null.
			if(events.get(i).getLabel().equals(FoldWorkflowNet.START_LABEL))
				start = events.get(i);
		}
			
		for (Order o : lpo.getOrders())
		{
			// Both endpoints must be among the events, otherwise indexOf gives -1 and the get
			// below fails.
			int s = events.indexOf(o.getStart());
			int e = events.indexOf(o.getEnd());
			
			if (o.isSkeletton())
				incidenceList.get(s).add(e);
				
			transitivePre.get(e).add(s);
			transitivePost.get(s).add(e);
		}
	}
}
