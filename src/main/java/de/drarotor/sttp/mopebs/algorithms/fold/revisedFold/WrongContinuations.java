/*
 * Searches the runs of a result net for a step that no specification LPO allows after the same
 * events. Unfoldings wait in a queue held by wc; each is replayed without choices, and a stopped
 * run is replaced by one copy per XOR alternative. Every step is compared with each specification
 * from its start event downward, and a mismatch stores the pair of predecessor label and
 * unexpected label in wc.
 */
package de.drarotor.sttp.mopebs.algorithms.fold.revisedFold;

import de.drarotor.sttp.mopebs.algorithms.fold.fold.FoldWorkflowNet;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data.Lpo;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data.WFNet;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data.WrongContinuation;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;

import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class WrongContinuations {
    private WrongContinuations() {}
    
    /**
     * Explores breadth first, as choices go to the end of the queue. A null wc starts a new
     * search; otherwise the remaining queue is resumed. Returns wc once a kept pair matches the
     * wrong label, or null when the queue empties.
     */
    public static WrongContinuation findWrongContinuation(PetriNet result, Vector<LabelledPartialOrder> spec, WrongContinuation wc) {
        ArrayList<Lpo> lpos = new ArrayList<>();
        for(LabelledPartialOrder lpo : spec)
            lpos.add(new Lpo(lpo));

        if(wc == null) {
            wc = new WrongContinuation(lpos);
            wc.getUnfoldings().add(new Unfolding(new WFNet(result)));
        } else
            wc.getUnfoldings().remove(wc.getUnfolding());

        while(!wc.getUnfoldings().isEmpty()) {
            Unfolding u = wc.getUnfoldings().get(0);
            wc.getUnfoldings().remove(0);

            // Must be set before replaying, because the prefix check reads the run from
            // wc.getUnfolding().
            wc.setUnfolding(u);
            String wrongLabel = null;
            // An autoconcurrency conflict aborts the whole search with an exception after dumping
            // the skeleton arcs.
            try {
                wrongLabel = u.fireChoiceFree(wc);
            } catch (InvalidAlgorithmParameterException e1) {
                e1.printStackTrace();
                LabelledPartialOrder l = u.toLabelledPartialOrder();
                System.err.println("Unfolding:");
                for(Order o : l.getOrders())
                    if(o.isSkeletton())
                        System.err.println(o.getStart() + " --> " + o.getEnd());
                throw new IllegalStateException(e1);
            }

            if(wrongLabel != null){
                // Keeps pairs whose unexpected label equals the label that broke the run, except
                // the final label; with none left, this run is dropped unexplored.
                ArrayList<Lpo> toRemove = new ArrayList<>();
                for(Lpo key : wc.getWrongContinuations().keySet()) {
                    if(!wc.getWrongContinuation(key)[1].equals(wrongLabel))
                        toRemove.add(key);
                    else if(wc.getWrongContinuation(key)[1].equals(FoldWorkflowNet.FINAL_LABEL))
                        toRemove.add(key);
                }
                for(Lpo l : toRemove)
                    wc.getWrongContinuations().remove(l);

                if(!wc.getWrongContinuations().isEmpty())
                    return wc;
            } else {
                // With no enabled XOR, getChoices is empty and this run ends.
                wc.getUnfoldings().addAll(u.getChoices());
            }
        }
        return null;
    }
    
    protected static boolean isPrefixOfLpo(WrongContinuation wc) throws InvalidAlgorithmParameterException  {
        for (Lpo lpo : wc.getSpecification()) {
            if(isPrefix(wc, lpo))
                return true;
        }
        return false;
    }
    
    private static boolean isPrefix(WrongContinuation wc, Lpo lpo) throws InvalidAlgorithmParameterException {
        // Rebuilds the run's LPO on every call, replacing the unfolding's cached one.
        Lpo unfLpo = new Lpo(wc.getUnfolding().toLabelledPartialOrder());
        return recursiveIsPrefix(unfLpo, unfLpo.start, lpo, lpo.start, wc);
    }
    
    /**
     * Pairs successors by label and allows the run fewer successors, since it is only a prefix. A
     * run successor missing from the specification records [current label, that label] and returns
     * false: spec {b, c} against run {b, d} from a records [a, d].
     */
    private static boolean recursiveIsPrefix(Lpo unfolding, Event unfoldingStart, Lpo lpo, Event event, WrongContinuation wc) throws InvalidAlgorithmParameterException {
        if(!unfoldingStart.getLabel().equals(event.getLabel()))
            return false;
        
        ArrayList<String> lpoLabels = new ArrayList();
        HashMap<String, Event> lpoEventsByLabel = new HashMap();
        
        int eventIndex = lpo.events.indexOf(event);
        for(int index : lpo.incidenceList.get(eventIndex))
        {
            Event post = lpo.events.get(index);
            
            lpoLabels.add(post.getLabel());
            assert !lpoEventsByLabel.containsKey(post.getLabel()):"Autoconcurrent label " + post.getLabel();
            lpoEventsByLabel.put(post.getLabel(), post);
        }
        
        ArrayList<String> unfoldingLabels = new ArrayList<>();
        int eidx = unfolding.events.indexOf(unfoldingStart);
        for(int index : unfolding.incidenceList.get(eidx)) {
            Event post = unfolding.events.get(index);
            if(unfoldingLabels.contains(post.getLabel()))
                throw new InvalidAlgorithmParameterException("No autoconcurreny! (Autoconcurrent label: " + post.getLabel() + ", " + unfoldingLabels + ", postset of " + unfoldingStart.getLabel() + ", unf:" + unfolding.events + ")");
            unfoldingLabels.add(post.getLabel());
        }
        // Run labels are distinct, so with more of them than spec labels one must be missing and
        // wcl[1] is set.
        if(lpoLabels.size() < unfoldingLabels.size()) {
            String wcl[] = new String[2];
            wcl[0] = unfolding.events.get(eidx).getLabel();
            for(String label : unfoldingLabels) {
                if(!lpoLabels.contains(label)) {
                    wcl[1] = label;
                    break;
                }
            }
            wc.setWrongContinuation(lpo, wcl);
            return false;
        } for(String label: unfoldingLabels) {
            if(!lpoLabels.contains(label)) {
                wc.setWrongContinuation(lpo, new String[]{unfolding.events.get(eidx).getLabel(), label});
                return false;
            }
        }

        boolean recusive = true;
        // Stops at the first mismatch; an event reached along several paths is checked once per
        // path.
        for(int idx : unfolding.incidenceList.get(eidx)) {
            String label = unfolding.events.get(idx).getLabel();
            recusive = recursiveIsPrefix(unfolding, unfolding.events.get(idx), lpo, lpoEventsByLabel.get(label), wc);
            if(!recusive)
                return recusive;
        }
        return recusive;
    }
}
