/*
 * Builds a workflow net by folding a specification of labelled partial orders, then repeatedly
 * searches it for wrong continuations and tries to repair each one by marking extra orders in the
 * specification as user drawn and folding again. After each fold, a place holding one token with
 * an edge into the start transition is added; it stays while wrong continuations are searched and
 * is removed before the net is returned. Continuations that can't be repaired are recorded, added
 * to the project and skipped by later searches, and the loop ends when the search returns null.
 * Progress is printed to standard output.
 */
package de.drarotor.sttp.mopebs.algorithms.fold.revisedFold;

import de.drarotor.sttp.mopebs.algorithms.fold.fold.FoldWorkflowNet;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data.Lpo;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data.SolutionLabels;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data.WrongContinuation;
import de.drarotor.sttp.mopebs.algorithms.lpo.compare.LpoCompare;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;
import de.drarotor.sttp.mopebs.data.project.MetaLabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.project.Project;

import java.util.ArrayList;
import java.util.Vector;

public class RevisedFoldWorkflowNet {

    private RevisedFoldWorkflowNet() 
    {

    }

    /**
     * Folds the given LPOs and passes the net to FoldWorkflowNet.finishNetAndAddToProject to be
     * completed and stored in the project.
     */
    public static void revisedFoldAndUpdate(Vector<MetaLabelledPartialOrder> lpos, Project project)
    {
        PetriNet result = revisedFold(lpos, project);
        FoldWorkflowNet.finishNetAndAddToProject(result, project);
    }

    public static PetriNet revisedFold(Vector<MetaLabelledPartialOrder> lpos, Project project)
    {
        Vector<LabelledPartialOrder> spec = FoldWorkflowNet.getSpecification(lpos);
        return revisedFoldSpec(spec, project);
    }

    public static PetriNet revisedFoldSpec(Vector<LabelledPartialOrder> spec, Project project)
    {
        PetriNet result = FoldWorkflowNet.foldSpec(spec, project, "RevisedFold");

        Place minPlace = addMinPlace(result);
        WrongContinuation wc = WrongContinuations.findWrongContinuation(result, spec, null);
        // Unfoldings that could not be repaired; containsLpo compares against them so the same
        // continuation is not handled twice.
        ArrayList<LabelledPartialOrder> wrongContinuations = new ArrayList<>();

        while (wc != null)
        {
            System.out.print("---------------------------------------\nWrong continuation: ");
            for(String event : wc.getUnfolding().getEvents())
            System.out.print(event + ", ");
            System.out.println();
            for(Lpo lpo : wc.getWrongContinuations().keySet())
            System.out.println(lpo.lpo.getName() + ": " + wc.getWrongContinuations().get(lpo)[0] + " -> " + wc.getWrongContinuations().get(lpo)[1]);

            boolean solved = false;

            // Only the first entry of the wrong-continuation map is used; index 1 of its value is
            // the label printed after the arrow above.
            Lpo key = wc.getWrongContinuations().keySet().iterator().next();
            String wrongEventLabel = wc.getWrongContinuations().get(key)[1];

            // The solver returns the label sets D and E, or null when it finds none, which leaves
            // solved false.
            SolutionLabels labels = SolutionSet.calculateSolution(wc, wrongEventLabel);
            if(labels != null)
            {
            	System.out.print("Label sets: D={");
            	for(String d : labels.getD())
                    System.out.print(d + ", ");
	            System.out.print("}, E={");
	            for(String e : labels.getE())
                    System.out.print(e + ", ");
		        System.out.println("}");
		            
		        solved = true;

	            System.out.print("Enabling arcs: ");

                for(String d : labels.getD())
                {
                    for(String e : labels.getE())
                    {
                        System.out.println(d + "-->" + e + ", ");
                    }
                }
                System.out.println();

                // Each order whose start label is in D, whose end label is in E and which is not
                // yet user drawn gets marked. For example, with D={a} and E={c}, an unmarked order
                // a→c is marked and arccount becomes 1. Every LPO is then recreated from its
                // orders.
                long arccount = 0;
                for(LabelledPartialOrder lpo : spec)
                {
                	for(Order o : lpo.getOrders())
                	{
                		if(labels.getD().contains(o.getStart().getLabel()) && labels.getE().contains(o.getEnd().getLabel()) && !o.isUserDrawn())
                		{
                			arccount++;
                			o.setUserDrawn(true);
                		}
                	}
                	
                	lpo.recreate();
                }
                
                // If every matching order was already user drawn, the specification did not
                // change, so the case counts as unsolved.
                if(arccount == 0)
                	solved = false;
            }

            System.out.println("Solved? " + solved);
            System.out.println("Spec: " + spec.size() + " LPOs");
            System.out.println("---------------------------------------\n");

            if(solved)
            {
            	
                // The net is rebuilt from the changed specification, so a new min place is needed
                // and the search starts over on the new net.
                result = FoldWorkflowNet.foldSpec(spec, project, "RevisedFold");
                minPlace = addMinPlace(result);
                wc = WrongContinuations.findWrongContinuation(result, spec, null);

                // Continuations recorded earlier are skipped by passing the last one found back
                // into the search, until an unrecorded one or null comes back.
                while (containsLpo(wrongContinuations, wc))
                {
                    wc = WrongContinuations.findWrongContinuation(result, spec, wc);
                }
            }
            else
            {
            	// Unsolved: the continuation is recorded and added to the project, and the search
            	// goes on past it in the same net.
            	wrongContinuations.add(wc.getUnfolding().getLabelledPartialOrder());
                wc.getUnfolding().addToProject(project);

                System.out.println("\n----New Wrong Continuation-------------");
                System.out.println(wrongContinuations.size() + " wrong continuations.");
                System.out.println("---------------------------------------\n");

                wc = WrongContinuations.findWrongContinuation(result, spec, wc);

                while (containsLpo(wrongContinuations, wc))
                {
                    wc = WrongContinuations.findWrongContinuation(result, spec, wc);
                }
            }
        }

        System.out.println(wrongContinuations.size() + " wrong continuations.");

        // The min place and its outgoing edge are taken out of the final net.
        removeMinPlace(result, minPlace);
        return result;
    }

    /**
     * Returns true when LpoCompare.isSameAs finds the continuation's LPO among the recorded ones.
     * A null continuation or a null LPO gives false, which ends the skip loops.
     */
    private static boolean containsLpo(ArrayList<LabelledPartialOrder> lpos, WrongContinuation wc) 
    {
        if(wc == null || wc.getUnfolding().getLabelledPartialOrder() == null)
            return false;
        
        
        LabelledPartialOrder lpo = wc.getUnfolding().getLabelledPartialOrder();

        for (LabelledPartialOrder l : lpos) 
        {
            LpoCompare cmp = new LpoCompare(l);
            if (cmp.isSameAs(lpo))
                return true;
        }

        return false;
    }

    /**
     * Removes the first edge that starts at minPlace, then the place itself.
     */
    private static void removeMinPlace(PetriNet result, Place minPlace) {
        Edge edge = null;
        for (Edge e : result.getEdges()) {
            if (e.getStart().equals(minPlace)) {
                edge = e;
                break;
            }
        }
        result.getEdges().remove(edge);
        result.getPlaces().remove(minPlace);
    }

    /**
     * If no transition has the label FoldWorkflowNet.START_LABEL, the edge is created with a null end.
     */
    private static Place addMinPlace(PetriNet result) {
        // The first transition labelled START_LABEL becomes the target of the edge from the new
        // place, which gets a marking of 1.
        Transition min = null;
        for (Transition t : result.getTransitions()) {
            if (t.getLabel().equals(FoldWorkflowNet.START_LABEL)) {
                min = t;
                break;
            }
        }
        Place p = new Place();
        p.setMarking(1);
        result.addPlace(p);

        Edge e = new Edge();
        e.setStart(p);
        e.setEnd(min);
        result.addEdge(e);

        return p;
    }
}
