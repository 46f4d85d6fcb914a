/*
 * Decides whether another labelled partial order has the same skeleton as the one given to the
 * constructor, up to swapping events that share a label. The constructor indexes this order's
 * events, groups them by label and builds its skeleton incidence matrix once. isSameAs groups the
 * other order's events the same way and checks label counts. It then walks through combinations of
 * per-label permutations, pairing events and rebuilding the other matrix in this order's index
 * space, until the matrices match or every combination is tried. The other-order fields hold state
 * of the running call, so one instance serves one comparison at a time.
 */
package de.drarotor.sttp.mopebs.algorithms.lpo.compare;

import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/*
 * Compares the skeletons of labelled partial orders by trying the label preserving
 * permutations of their events.
 * WARNING: this code might be completely over-engineered or inefficient
 */
public class LpoCompare {
	private LabelledPartialOrder lpo;
	private Event [] events;
	private int [][] incidence;
	private String [] labels;
	/**
	 * Row k holds, in order of appearance, the events whose label is labels[k]; labelCount[k]
	 * tells how many cells of that row are filled.
	 */
	private Event [][] eventsByLabel;
	private int [] labelCount;
	private int skeletonCount;
	
	private Event [] otherEvents;
	private int [][] otherIncidence;
	private String [] otherLabels;
	private Event [][] otherEventsByLabel;
	private int [] otherLabelCount;
	
	private int [] labelMapping;
	private Permutation [] permutations;
	private int permCount;
	/**
	 * For each label index of the other order, the permutation now used for pairing: entry p of
	 * row k picks which other event with that label is paired with the p-th event of that label
	 * here.
	 */
	private int [][] currentPermutations;
	
	
	public LpoCompare(LabelledPartialOrder lpo) {
		this.lpo = lpo;
		prepareData();
	} // end constructor
	
	/**
	 * Scans until a match or the first null slot, claiming that slot for a new label, so labels
	 * get indices in order of first appearance; the arrays passed in have one slot more than there
	 * are events.
	 */
	private int indexOfLabel(Event e, String [] labels) {
		for(int i=0; i<labels.length; i++) {
			if(labels[i] == null) {
				labels[i] = e.getLabel();
				return i;
			} else if(labels[i].equals(e.getLabel()))
				return i;
		} // end for
		
		return -1;
	} // end indexOfLabel
	
	private void prepareData() {
		List<Event> eventList = lpo.getEvents();
		
		this.events = new Event [eventList.size()];
		labels = new String  [eventList.size()+1];
		labelCount = new int [eventList.size()+1];
		eventsByLabel = new Event [eventList.size()+1][eventList.size()+1];
		
		Iterator<Event> iter = eventList.iterator();
		int ptr = 0;
		while(iter.hasNext()) {
			Event e = iter.next();
			events[ptr++] = e;
			int li = indexOfLabel(e,labels);
			eventsByLabel[li][labelCount[li]]=e;
			labelCount[li]++;
		} // end while
		
		// The count includes repeated skeleton orders between one pair, while the matrix records
		// each pair once.
		skeletonCount=0;
		incidence=new int [events.length][events.length];
		for(Order o : lpo.getOrders()) {
			if(o.isSkeletton()) {
				int s = getIndexOf(o.getStart(),events);
				int e = getIndexOf(o.getEnd(),events);
				incidence[s][e]=1;
				skeletonCount++;
			} // end if
		} // end for
	} // end prepareData
	
	/**
	 * Matches by identity, not equals, and returns -1 when the node is absent.
	 */
	private int getIndexOf(Node e, Event [] events) {
		for(int i=0; i<events.length; i++)
			if(events[i]==e)
				return i;
		return -1;
	} // end getIndexOf
	
	public boolean isSameAs(LabelledPartialOrder lpo) {
		// Two orders read from the same file count as equal without further work.
		if(lpo.getLpoFile().getAbsolutePath().equals(this.lpo.getLpoFile().getAbsolutePath())) {
			return true;
		} // end if
		
		if(lpo.getEvents().size()!=events.length)
			return false;
		// All orders are counted here, not only skeleton ones.
		if(lpo.getOrders().size()!=this.lpo.getOrders().size())
			return false;
		
		prepareOtherEvents(lpo);
		
		if(!compareLabels())
			return false;
		

		// One permutation per distinct label of the other order; permCount becomes the number of
		// those labels, found at the first null slot.
		permutations=new Permutation[otherLabels.length];
		for(int i=0; i<otherLabels.length; i++) {
			if(otherLabels[i]==null) {
				permCount=i;
				break;
			}  // end if
			permutations[i]=new Permutation(otherLabelCount[i]);
		} // end for
		
		currentPermutations=new int[permCount][];
		
		
		for(int p=0; p<permCount; p++) {
			currentPermutations[p]=permutations[p].getNextPermutation();
		} // end for
		
		// permPtr[j] counts how many events of label j are already paired, so the k-th event with
		// a label here gets the other event picked by entry k of that label's permutation.
		// Example: labels a, b, a here and {1, 0} for a pair the first a with the other's second
		// a.
		int permPtr[] = new int[otherLabels.length];
		Arrays.fill(permPtr, 0);
		for(int i=0; i<events.length; i++) {
			String label = events[i].getLabel();
			int j;
			for(j=0;j<otherLabels.length; j++) {
				if(otherLabels[j].equals(label))
					break;
			} // end for
			otherEvents[i]=otherEventsByLabel[j][currentPermutations[j][permPtr[j]]];
			permPtr[j]++;
		} // end for
		
		// A differing number of skeleton arcs rules out a match before any search.
		if(skeletonCount!=prepareOtherIncidence(lpo)) {
			return false;
		} // end if
			
		boolean same = false;
		
		// Tries pairings until the matrices agree or updateOtherEvents reports that all
		// combinations were used.
		do {
			same=compareMatrices();
		} while(updateOtherEvents(lpo) && !same);
		
		return same;
	} // end isSameAs
	
	private boolean compareMatrices() {
		for(int i=0; i<incidence.length; i++) {
			for(int j=0; j<incidence[i].length; j++) {
				if(incidence[i][j]!=otherIncidence[i][j])
					return false;
			} // end for
		} // end for
		
		return true;
	} // end compareMatrices
	
	private boolean updateOtherEvents(LabelledPartialOrder lpo) {
		boolean update=false;
		// Advances like an odometer: the last label moves first; when its permutation returns null
		// it is reset to its first one and the previous label moves on. If the first label also
		// runs out, update stays false.
		for(int i=permCount-1; i>=0 && !update; i--) {
			update=true;
			int [] next = permutations[i].getNextPermutation();
			if(next==null) {
				permutations[i].reset();
				currentPermutations[i]=permutations[i].getNextPermutation();
				update=false;
			} else {
				currentPermutations[i]=next;
			} // end else
		} // end for
		
		if(update) {
			// Pairs the j-th event of each label in this order with the j-th entry of that label's
			// current permutation, as the initial pairing does.
			for(int i=0; i<currentPermutations.length; i++) {
				int l=Arrays.asList(labels).indexOf(otherLabels[i]);
				for(int j=0; j<currentPermutations[i].length; j++) {
					int index=currentPermutations[i][j];
					otherEvents[getIndexOf(eventsByLabel[l][j],events)]=otherEventsByLabel[i][index];
				} // end for
			} // end for
		} // end if
		
		// Rebuilds the other matrix from scratch for the new pairing, indexed by the positions of
		// this order's events.
		for(int i=0; i<incidence.length; i++) {
			Arrays.fill(otherIncidence[i], 0);
		} // end for
		
		for(Order o : lpo.getOrders()) {
			if(o.isSkeletton()) {
				int s = getIndexOf(o.getStart(),otherEvents);
				int e = getIndexOf(o.getEnd(),otherEvents);
				otherIncidence[s][e]=1;
			} // end if
		} // end for
		
		return update;
	} // end updateOtherEvents
	
	private boolean compareLabels() {
		boolean same=true;
		// Each label here needs a label of the same name and count in the other order; the loop
		// stops at the first label without one. As both orders have equally many events, these
		// matches cover all of the other's events, so it has no extra labels.
		labelMapping=new int[labels.length];
		
		for(int l=0; l<labels.length; l++) {
			if(labels[l]==null)
				break;
			if(same==false)
				break;
			same=false;
			for(int o=0; o<otherLabels.length; o++) {
				if(otherLabels[o]==null)
					break;
				if(otherLabels[o].equals(labels[l])) {
					if(otherLabelCount[o]==labelCount[l]) {
						same=true;
						break;
					} else {
						labelMapping[l]=o;
					} // end else
				} // end if
			} // end for
		} // end for
		
		return same;
	} // end compareLabels
	
	private void prepareOtherEvents(LabelledPartialOrder lpo) {
		List<Event> eventList = lpo.getEvents();
		
		// Only allocated here; isSameAs fills it with the pairing.
		this.otherEvents = new Event [eventList.size()];
		otherLabels = new String  [eventList.size()+1];
		otherLabelCount = new int [eventList.size()+1];
		otherEventsByLabel = new Event [eventList.size()+1][eventList.size()+1];
		
		Iterator<Event> iter = eventList.iterator();
		while(iter.hasNext()) {
			Event e = iter.next();
			int li = indexOfLabel(e,otherLabels);
			otherEventsByLabel[li][otherLabelCount[li]]=e;
			otherLabelCount[li]++;
		} // end while
	} // end prepareOtherEvents
	
	/**
	 * Places each skeleton order's endpoints at the positions their paired events hold in
	 * otherEvents and returns how many skeleton orders were seen, for comparison with
	 * skeletonCount.
	 */
	private int prepareOtherIncidence(LabelledPartialOrder lpo) {
		this.otherIncidence=new int [otherEvents.length][otherEvents.length];
		int arcCount=0;
		for(Order o : lpo.getOrders()) {
			if(o.isSkeletton()) {
				int s = getIndexOf(o.getStart(),otherEvents);
				int e = getIndexOf(o.getEnd(),otherEvents);
				// When an endpoint is not in the current pairing, both event arrays are dumped to
				// standard error by index and label.
				if(s==-1) {
					System.err.println(o.getStart().getLabel()+" : "+s);
					for(int idx =0; idx<otherEvents.length;idx++) {
						System.err.print(idx+" : ");
						if(otherEvents[idx]==null)
							System.err.println("null");
						else
							System.err.println(otherEvents[idx].getLabel());
					} // end for
					for(int idx =0; idx<events.length;idx++) {
						System.err.print(idx+" : ");
						if(events[idx]==null)
							System.err.println("null");
						else
							System.err.println(events[idx].getLabel());
					} // end for
				} // end if
				if(e==-1) {
					System.err.println(o.getEnd().getLabel()+" : "+e);
					for(int idx =0; idx<otherEvents.length;idx++) {
						System.err.print(idx+" : ");
						if(otherEvents[idx]==null)
							System.err.println("null");
						else
							System.err.println(otherEvents[idx].getLabel());
					} // end for
					for(int idx =0; idx<events.length;idx++) {
						System.err.print(idx+" : ");
						if(events[idx]==null)
							System.err.println("null");
						else
							System.err.println(events[idx].getLabel());
					} // end for
				} // end if
				otherIncidence[s][e]=1;
				arcCount++;
			} // end if
		} // end for
		return arcCount;
	} // end prepareOtherIncidence
} // end LpoCompare
