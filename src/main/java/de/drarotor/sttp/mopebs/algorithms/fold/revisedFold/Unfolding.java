/*
 * Replays a workflow net from its marking and records each fired labelled transition as an event,
 * with arcs from the events whose tokens it consumed. Every token may carry a list of origin
 * events, queued per place oldest first in sources, so a firing pops the oldest origin of each
 * input place and pushes new ones onto each output place. Unlabelled gateways only forward merged
 * origins, and XOR nodes are resolved in place when one input is marked or else by cloning one
 * unfolding per alternative. fireChoiceFree drives the replay and checks through
 * WrongContinuations, after each step, that the run is still a prefix of a specification.
 */
package de.drarotor.sttp.mopebs.algorithms.fold.revisedFold;

import de.drarotor.sttp.mopebs.algorithms.fold.fold.FoldWorkflowNet;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data.WFNet;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data.WrongContinuation;
import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.AcyclicEmbedder;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.data.lpo.writer.LpoWriter;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;
import de.drarotor.sttp.mopebs.data.project.MetaLabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.project.Project;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Unfolding {
    private WFNet net;
    /**
     * Token count per place, indexed like the rows of net.incidence; a copy, so firing never
     * changes the net's own marking array.
     */
    public int[] marking;
    private ArrayList<String> events;
    /**
     * Entry i holds the indices of events that directly consumed a token produced by event i;
     * indices match events.
     */
    private ArrayList<ArrayList<Integer>> incidenceList;
    private ArrayList<ArrayList<Integer>> transitivePre;
    private LabelledPartialOrder lpo = null;
    
    /**
     * Per place, one queue entry per token that has an origin, oldest first; each entry lists the
     * event indices that produced it. The starting tokens have no entry, so consuming them adds no
     * arc.
     */
    HashMap<Place, ArrayList<ArrayList<Integer>>> sources;
    
    public Unfolding(WFNet net)  {
        this.net = net;
        this.marking = Arrays.copyOf(net.marking, net.marking.length);
        events = new ArrayList<>();
        incidenceList = new ArrayList<>();
        transitivePre = new ArrayList<>();
        sources = new HashMap<>();
    }
    
    private Unfolding() {}
    
    public ArrayList<ArrayList<Integer>> getIncidenceList() {
        return incidenceList;
    }
    
    public ArrayList<String> getEvents() {
        return events;
    }
    
    @Override
    public Unfolding clone() {
        Unfolding clone = new Unfolding();
        clone.events = new ArrayList<>();
        clone.events.addAll(events);
        
        clone.incidenceList = new ArrayList<>();
        for(ArrayList<Integer> l : incidenceList) {
            ArrayList<Integer> cpy = new ArrayList<>();
            cpy.addAll(l);
            clone.incidenceList.add(cpy);
        }
        
        clone.transitivePre = new ArrayList<>();
        for(ArrayList<Integer> l : transitivePre) {
            ArrayList<Integer> cpy = new ArrayList<>();
            cpy.addAll(l);
            clone.transitivePre.add(cpy);
        }
        
        clone.marking = Arrays.copyOf(marking, marking.length);
        clone.net = net;
        
        clone.sources = new HashMap<>();
        for(Place key : sources.keySet()) {
            ArrayList<ArrayList<Integer>> l= new ArrayList<>();
            l.addAll(sources.get(key));
            clone.sources.put(key, l);
        }
        
        return clone;
    }
    
    /**
     * Enabled when every place holds at least as many tokens as the column removes; an entry of -2
     * against a marking of 1 disables it.
     */
    private boolean isNoneXOREnabled(int transition) {
        for(int i = 0; i < net.incidence.length; i++) {
            if(-net.incidence[i][transition] > marking[i])
                return false;
        }
        return true;
    }
    
    /**
     * One marked input place is enough, as an XOR takes its token from a single input.
     */
    private boolean isXOREnabled(int transition) {
        for(int i = 0; i < net.incidence.length; i++) {
            if(net.incidence[i][transition] < 0 && marking[i] > 0)
                return true;
        }
        return false;
    }
    
    /**
     * The caller must have checked enabledness, which the assert relies on. A labelled transition
     * becomes a new event: the oldest origin of each input place gets an arc to it, and each
     * output place gets a token whose origin is just this event. Any other non-XOR node creates no
     * event and passes the union of consumed origins to every output place.
     */
    private void fireNoneXOR(int transition) throws InvalidAlgorithmParameterException {
        ArrayList<Place> post = new ArrayList();
        ArrayList<Place> pre = new ArrayList();
        for(int i = 0; i < net.incidence.length; i++) {
            marking[i] += net.incidence[i][transition];
            assert marking[i] >= 0;
            if(net.incidence[i][transition] < 0)
                pre.add(net.places.get(i));
            else if(net.incidence[i][transition] > 0)
                post.add(net.places.get(i));
        }
        
        if(net.nodes.get(transition).getTransitionType() == Transition.TRANSITION_TYPE.TRANSITION) {
            int event = events.size();
            events.add(net.nodes.get(transition).getLabel());
            incidenceList.add(new ArrayList());
            transitivePre.add(new ArrayList());
            
            for(Place p : pre) {
                if(sources.containsKey(p) && !sources.get(p).isEmpty()) {
                    for(int idx : sources.get(p).get(0)) {
                        // Throws when an origin already points to this event, e.g. when one event
                        // marked both p1 and p2 and the same transition consumes from both.
                        if(incidenceList.get(idx).contains(event)) 
                            throw new InvalidAlgorithmParameterException("incidence list of " + events.get(idx) + " already contains " + events.get(event) + ", " + sources.get(p));
                        incidenceList.get(idx).add(event);
                        transitivePre.get(event).addAll(transitivePre.get(idx));
                    }
                    sources.get(p).remove(0);
                }
            }
            
            ArrayList<Integer> list = new ArrayList();
            list.add(event);
            for(Place p : post) {
                if(!sources.containsKey(p))
                    sources.put(p, new ArrayList<>());
                sources.get(p).add(list);
            }
        } else {
            // Origins are merged without duplicates: consuming tokens from [1] and [1,3] forwards
            // [1,3].
            ArrayList<Integer> src = new ArrayList();
            for(Place p : pre) {
                if(sources.containsKey(p) && !sources.get(p).isEmpty()) {
                    for(int index : sources.get(p).get(0)) {
                        if(!src.contains(index))
                            src.add(index);
                    }
                    sources.get(p).remove(0);
                }
            }
            for(Place p : post) {
                if(!sources.containsKey(p))
                    sources.put(p, new ArrayList<>());
                sources.get(p).add(src);
            }   
        }
        
    }
    
    /**
     * Resolves an enabled XOR by returning one clone per alternative; this unfolding is not itself
     * a choice.
     */
    private ArrayList<Unfolding> fireXOR(int transition) {
        ArrayList<Unfolding> choices = new ArrayList();
        
        // One input place means a split, several mean a join.
        int in = 0;
        for(int i = 0; i < net.incidence.length; i++) {
            if(net.incidence[i][transition] < 0 )
                in++;
        }
        if(in == 1) {
            // XOR split: one choice per output place
            ArrayList<Integer> src = null;
            // The split consumes its token on this unfolding before cloning, so every clone starts
            // from the reduced marking and this instance keeps the token removed.
            for(int i = 0; i < net.incidence.length; i++) {
                if(net.incidence[i][transition] < 0 ) {
                    marking[i]--;
                    assert marking[i] >= 0;
                    Place p = net.places.get(i);
                    if(sources.containsKey(p) && !sources.get(p).isEmpty()) {
                        src = sources.get(p).get(0);
                        sources.get(p).remove(0);
                    }
                } 
            }
            for(int i = 0; i < net.incidence.length; i++) {
                if(net.incidence[i][transition] > 0 ) {
                    // Each clone marks its own output place and inherits the consumed origin:
                    // outputs p3 and p4 give one clone marked on p3 and one on p4.
                    Unfolding clone = clone();
                    clone.marking[i] += 1;
                    if(src != null)
                    {
                        Place p = net.places.get(i);
                        if(!clone.sources.containsKey(p))
                            clone.sources.put(p, new ArrayList<ArrayList<Integer>>());
                        clone.sources.get(p).add(src);
                    }
                    choices.add(clone);
                }
            } 
            return choices;
        } else {
            // For a join, only the clones change; this unfolding stays as it was, and the first
            // output place found receives the token.
            Place out = null;
            int outidx = -1;
           for(int i = 0; i < net.incidence.length; i++) {
                if(net.incidence[i][transition] > 0 ) {
                    out = net.places.get(i);
                    outidx = i;
                    break;
                }
            }
           for(int i = 0; i < net.incidence.length; i++) {
                // XOR join: one choice per marked input place
                if(net.incidence[i][transition] < 0 && marking[i] > 0) {
                    // Each clone takes the token of its own input place only.
                    Unfolding clone = clone();
                    clone.marking[i]--;
                    assert clone.marking[i] >= 0;
                    choices.add(clone);
                    
                    // add marking to out place
                    if(out != null) {
                        ArrayList<Integer> src = null;
                        Place p = net.places.get(i);
                        // The origin is taken from the clone's own queue.
                        if(clone.sources.containsKey(p) && !clone.sources.get(p).isEmpty()) {
                            src = clone.sources.get(p).get(0);
                            clone.sources.get(p).remove(0);
                        }
                        if(!clone.sources.containsKey(out))
                            clone.sources.put(out, new ArrayList<ArrayList<Integer>>());
                       
                        if(src != null)
                            clone.sources.get(out).add(src);

                        clone.marking[outidx] += 1;
                    }
                        
                }
            }
            return choices;
        }
    }
    
    /**
     * Fires a join without branching when it has several inputs and exactly one is marked, moving
     * that token and its oldest origin to the output; inputs p1 and p2 with only p2 marked move
     * p2's token. Splits and joins with two or more marked inputs return false and are left to
     * getChoices.
     */
    private boolean fireChoiceFreeXORJoin(int transition) {
        int in = 0;
        int marked = 0;
        int inidx = -1;
        
        int outidx = -1;
        for(int i = 0; i < net.incidence.length; i++) {
            if(net.incidence[i][transition] < 0) {
                in++;
                if(marking[i] > 0) {
                    marked++;
                    inidx = i;
                }
            } else if(net.incidence[i][transition] > 0) {
                outidx = i;
            }
        }
        
        if(in > 1 && marked == 1) {
            Place out = net.places.get(outidx);
            marking[inidx] -= 1;
            assert marking[inidx] >= 0;
            marking[outidx] += 1;
            
            ArrayList<Integer> src = null;
            
            Place inPlace = net.places.get(inidx);
            if(sources.containsKey(inPlace) && !sources.get(inPlace).isEmpty()) {
                src = sources.get(inPlace).get(0);
                sources.get(inPlace).remove(0);
                if(!sources.containsKey(out))
                    sources.put(out, new ArrayList<>());

                sources.get(out).add(src);
            }
            
            return true;
        }
        return false;
    }
    
    /**
     * Scans in index order, so the lowest-indexed enabled non-XOR node fires first; -1 means none
     * is enabled.
     */
    public int enabledNoneXOR() {
        for(int i = 0; i < net.nodes.size(); i++) {
            if(net.nodes.get(i).getTransitionType() != Transition.TRANSITION_TYPE.XOR && isNoneXOREnabled(i))
                return i;
        }
        return -1;
    }
    
    /**
     * Fires nodes that need no choice until none is left, checking after each non-XOR firing
     * whether the run is still a prefix of a specification. Returns the label of the node that
     * broke it, or null when the run stops. wc.getUnfolding() must be this unfolding, since the
     * prefix check reads the run from there.
     */
    public String fireChoiceFree(WrongContinuation wc) throws InvalidAlgorithmParameterException {
        int transition = -1;
        boolean fired = true;
        while(fired) {
            fired = false;
            transition = enabledNoneXOR();
            if(transition >= 0) {
                fireNoneXOR(transition);
                if(! WrongContinuations.isPrefixOfLpo(wc)) {
                    return net.nodes.get(transition).getLabel();
                }
                fired = true;
                continue;
            }
            // Only the first enabled XOR is tried; if it needs a choice the loop stops, even if a
            // later XOR could fire without one.
            transition = enabledXOR();
            if(transition >= 0)
                fired = fireChoiceFreeXORJoin(transition);
        }
        return null;
    }
    
    public int enabledXOR() {
        for(int i = 0; i < net.nodes.size(); i++) {
            if(net.nodes.get(i).getTransitionType() == Transition.TRANSITION_TYPE.XOR && isXOREnabled(i))
                return i;
        }
        return -1;
    }
    /**
     * Resolves the first enabled XOR; each choice keeps the tokens of any other enabled XOR, which
     * is resolved when that choice is explored.
     */
    public ArrayList<Unfolding> getChoices() {
        ArrayList<Unfolding> choices = new ArrayList<>();
        int transition = -1;
        if((transition = enabledXOR()) != -1) {
            choices.addAll(fireXOR(transition));
        }
        return choices;
    }
    
    /**
     * Writes the run as a new LPO file next to the project file, named with the current time in
     * milliseconds, and registers it as a valid specification. Events with the fold net's start or
     * final label, and arcs touching them, are left out.
     */
    public void addToProject(Project project) {
        File file = new File(project.getProjectFile().getParentFile(), "wrongContinuation" + System.currentTimeMillis() + ".lpo");
        LabelledPartialOrder lpo = new LabelledPartialOrder(file);
     
        // e holds one Event per recorded event, skipped ones included, so incidenceList indices
        // stay valid for e.
        ArrayList<Event> e = new ArrayList<>();
        for(int i = 0; i < events.size(); i++) {
            e.add(new Event());
            e.get(i).setLabel(events.get(i));
            if(!events.get(i).equals(FoldWorkflowNet.START_LABEL) && !events.get(i).equals(FoldWorkflowNet.FINAL_LABEL))
                lpo.addEvent(e.get(i));
        }
        for(int s = 0; s < incidenceList.size(); s++) {
            if(!events.get(s).equals(FoldWorkflowNet.START_LABEL) && !events.get(s).equals(FoldWorkflowNet.FINAL_LABEL))
            for(int j : incidenceList.get(s)) {
                if(!events.get(j).equals(FoldWorkflowNet.START_LABEL) && !events.get(j).equals(FoldWorkflowNet.FINAL_LABEL)) {
                    Order o = new Order();
                    o.setStart(e.get(s));
                    o.setEnd(e.get(j));
                    o.setSkeletton(true);
                    o.setUserDrawn(true);
                    lpo.addOrder(o);
                }
            }
        }
        lpo.recreate();
        // A layout failure is only printed; the file is still saved and registered.
        try {
            AcyclicEmbedder.layout(lpo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LpoWriter writer = new LpoWriter(lpo);
        writer.save();
   
        MetaLabelledPartialOrder metaLpo = new MetaLabelledPartialOrder();
        metaLpo.setPath(lpo.getLpoFile().getAbsolutePath());
        metaLpo.setName(lpo.getLpoFile().getName());
        metaLpo.setInfo("Wrong Continuation");
        metaLpo.setSpecification(true);
        metaLpo.setValid(true);
        project.getLabelledPartialOrders().add(metaLpo);
    }
    
    /**
     * Builds a temporary LPO with all events, start and final included, and one user-drawn arc per
     * incidence entry, and caches it.
     */
    public LabelledPartialOrder toLabelledPartialOrder() {
        LabelledPartialOrder lpo = LabelledPartialOrder.createTempLabelledPartialOrder(false);
        ArrayList<Event> e = new ArrayList<>();
        for(int i = 0; i < events.size(); i++) {
            e.add(new Event());
            e.get(i).setLabel(events.get(i));
            lpo.addEvent(e.get(i));
        }
        
        for(int u = 0; u < incidenceList.size(); u++) {
            ArrayList<Integer> incs = new ArrayList();
            for(int v : incidenceList.get(u)) {
                if(incs.contains(v))
                    System.err.println("duplicate " + v + " " + events.get(v));
            }
        }
        
        for(int s = 0; s < incidenceList.size(); s++) {
            for(int j : incidenceList.get(s)) {
                Order o = new Order();
                o.setStart(e.get(s));
                o.setEnd(e.get(j));
                o.setUserDrawn(true);
                lpo.addOrder(o);
            }
        }
        lpo.recreate();
  
        this.lpo = lpo;
        return lpo;
    }
    
    /**
     * Null until toLabelledPartialOrder has been called.
     */
    public LabelledPartialOrder getLabelledPartialOrder() {
        return lpo;
    }
}
