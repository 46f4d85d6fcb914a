/*
 * Decides whether a second labelled partial order can be matched onto the one given at
 * construction so that the orders of one are contained in the other, by trying every
 * label-preserving pairing of events. The constructor indexes this LPO's events, groups them by
 * label and builds a 0/1 incidence matrix. Each public check builds the same data for the other
 * LPO and rejects early on event count, order count or label counts. It then walks all pairings
 * with one Permutation per label, rebuilding otherIncidence in this LPO's index space and
 * comparing the two matrices cell by cell. All fields are overwritten on each call, so one
 * instance must not run two checks at the same time.
 */
package de.drarotor.sttp.mopebs.algorithms.lpo.compare;

import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;

import java.util.Arrays;
import java.util.List;

/**
 * Checks whether LPO a is a sequentialisation of a second LPO b
 */
public class LpoSequencing {

	private LabelledPartialOrder lpo;

	private Event[] events;

	/**
	 * incidence[s][e] is 1 when an order leads from events[s] to events[e]; the indices are
	 * positions in events.
	 */
	private int[][] incidence;

	private String[] labels;

	/**
	 * Row i holds the events whose label is labels[i], in list order; labelCount[i] says how many
	 * cells of that row are filled.
	 */
	private Event[][] eventsByLabel;

	private int[] labelCount;

	private Event[] otherEvents;

	private int[][] otherIncidence;

	private String[] otherLabels;

	private Event[][] otherEventsByLabel;

	private int[] otherLabelCount;

	/**
	 * labelMapping[i] is the row of otherLabels and otherEventsByLabel whose label equals
	 * labels[i]; compareLabels sets it.
	 */
	private int[] labelMapping;

	/**
	 * One Permutation per label of this LPO; together they act as an odometer over all
	 * label-preserving pairings.
	 */
	private Permutation permutations[];

	/**
	 * Number of distinct labels in this LPO, which is the filled prefix of labels.
	 */
	private int permCount;

	/**
	 * currentPermutations[i][j] is the index into the other LPO's row for label i that is paired
	 * with the j-th event of label i here.
	 */
	private int[][] currentPermutations;

	public LpoSequencing(LabelledPartialOrder lpo) {

		this.lpo = lpo;
		prepareData();
	}

	/**
	 * Returns the slot of the event's label, claiming the first null slot for a new label. Every
	 * labels array has one more slot than there are events, so a null slot always remains and -1
	 * is not reached. That trailing null is also the end marker that compareLabels and the
	 * permCount loops stop at.
	 */
	private int indexOfLabel(Event e, String[] labels) {

		for (int i = 0; i < labels.length; i++) {
			if (labels[i] == null) {
				labels[i] = e.getLabel();
				return i;
			} else if (labels[i].equals(e.getLabel()))
				return i;
		}
		return -1;
	}

	private void prepareData() {

		List<Event> eventList = lpo.getEvents();
		events = new Event[eventList.size()];
		this.labels = new String[eventList.size() + 1];
		this.labelCount = new int[eventList.size() + 1];
		this.eventsByLabel = new Event[eventList.size() + 1][eventList.size() + 1];
		int ptr = 0;
		for (Event e : eventList) {

			events[ptr] = e;
			ptr++;
			int li = indexOfLabel(e, labels);
			eventsByLabel[li][labelCount[li]] = e;
			labelCount[li]++;
		}

		incidence = new int[events.length][events.length];
		for (Order o : lpo.getOrders()) {

			int s = getIndexOf(o.getStart(), events);
			int e = getIndexOf(o.getEnd(), events);
			incidence[s][e] = 1;
		}
	}

	/**
	 * Matches by reference, because orders point at the same Event objects that the list holds; an
	 * event that is not in the array gives -1.
	 */
	private int getIndexOf(Node e, Event[] events) {

		for (int i = 0; i < events.length; i++) {

			if (events[i] == e)
				return i;
		}
		return -1;
	}

	/**
	 * Returns true when, under some pairing of equally labelled events, every order of the other
	 * LPO also connects the paired events here; this LPO therefore needs at least as many orders.
	 * A shared file path counts as a match without any comparison.
	 */
	public boolean isSequenzialisationOf(LabelledPartialOrder lpo) {

		if (lpo.getLpoFile().getAbsolutePath().equals(this.lpo.getLpoFile().getAbsolutePath()))
			return true;

		if (lpo.getEvents().size() != events.length)
			return false;

		if (this.lpo.getOrders().size() < lpo.getOrders().size())
			return false;

		// Must run before compareLabels, which reads otherLabels and otherLabelCount.
		prepareOtherEvents(lpo);

		if (!compareLabels())
			return false;

		// One permutation per label, sized by that label's event count, which compareLabels found
		// equal in both LPOs; permCount ends up as the number of distinct labels.
		permutations = new Permutation[labels.length];
		for (int i = 0; i < labels.length; i++) {

			if (labels[i] == null) {
				permCount = i;
				break;
			} else {
				permutations[i] = new Permutation(labelCount[i]);
			}
		}

		// Starts every label at its first ordering, the identity. For the first comparison,
		// otherEvents is still in the other LPO's list order.
		currentPermutations = new int[permCount][];
		for (int p = 0; p < permCount; p++) {

			currentPermutations[p] = permutations[p].getNextPermutation();
		}
		if (this.lpo.getOrders().size() < lpo.getOrders().size())
			return false;

		prepareOtherIncidence(lpo);
		boolean same = false;
		// The loop condition calls updateOtherEvents before it tests same, so one more step runs
		// after a match, but the returned value is unaffected. The loop ends on a match or once
		// the odometer wraps, after the product of the labels' factorials; for labels a, a, b that
		// is 2! * 1! = 2 passes.
		do {

			same = compareSequencingMatrices();
		} while (updateOtherEvents(lpo) && !same);

		return same;
	}

	/**
	 * True when no cell of otherIncidence exceeds incidence, meaning every order of the other LPO
	 * is also present here.
	 */
	private boolean compareSequencingMatrices() {

		for (int i = 0; i < incidence.length; i++) {

			for (int j = 0; j < incidence[i].length; j++) {

				if (incidence[i][j] < otherIncidence[i][j]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The reverse containment: every order of this LPO must exist between the paired events of the
	 * other LPO, so the other may not have fewer orders.
	 */
	public boolean isSubsetOf(LabelledPartialOrder lpo) {

		if (lpo.getLpoFile().getAbsolutePath().equals(this.lpo.getLpoFile().getAbsolutePath()))
			return true;

		if (lpo.getEvents().size() != events.length)
			return false;

		if (this.lpo.getOrders().size() > lpo.getOrders().size())
			return false;

		prepareOtherEvents(lpo);

		if (!compareLabels())
			return false;

		permutations = new Permutation[labels.length];
		for (int i = 0; i < labels.length; i++) {

			if (labels[i] == null) {
				permCount = i;
				break;
			} else {
				permutations[i] = new Permutation(labelCount[i]);
			}
		}

		currentPermutations = new int[permCount][];
		for (int p = 0; p < permCount; p++) {

			currentPermutations[p] = permutations[p].getNextPermutation();
		}
		if (this.lpo.getOrders().size() > lpo.getOrders().size())
			return false;

		prepareOtherIncidence(lpo);
		boolean same = false;
		do {

			same = compareSubMatrices();
		} while (updateOtherEvents(lpo) && !same);

		return same;
	}

	/**
	 * True when every 1 in incidence is also 1 in otherIncidence.
	 */
	private boolean compareSubMatrices() {

		for (int i = 0; i < incidence.length; i++) {

			for (int j = 0; j < incidence[i].length; j++) {

				if (incidence[i][j] > otherIncidence[i][j]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Advances the last label's permutation. When it runs out, it is reset and the carry moves to
	 * the previous label. Returns false only when every label has wrapped, so all combinations
	 * were tried. For [0,1],[1,0] on a and [0] on b, the first call wraps b, moves a to [1,0] and
	 * returns true; the second call wraps both and returns false.
	 */
	private boolean updateOtherEvents(LabelledPartialOrder lpo) {

		boolean update = false;
		for (int i = permCount - 1; i >= 0 && !update; i--) {

			update = true;
			int[] next = permutations[i].getNextPermutation();
			if (next == null) {
				permutations[i].reset();
				currentPermutations[i] = permutations[i].getNextPermutation();
				update = false;
			} else {
				currentPermutations[i] = next;
			}
		}

		if (update) {

			// Rebuilds otherEvents label by label in the order given by the permutations, so the
			// j-th event of a label in this LPO is paired with an event of the same label.
			for (int i = 0; i < currentPermutations.length; i++) {

				for (int j = 0; j < currentPermutations[i].length; j++) {

					int index = currentPermutations[i][j];
					otherEvents[getIndexOf(eventsByLabel[i][j], events)] = otherEventsByLabel[labelMapping[i]][index];
				}
			}
		}
		// The matrix is cleared and refilled even when nothing advanced, so it always reflects the
		// current otherEvents.
		for (int i = 0; i < incidence.length; i++) {
			Arrays.fill(otherIncidence[i], 0);
		}
		for (Order o : lpo.getOrders()) {

			// Every order fills the matrix, as in prepareOtherIncidence and prepareData.
			int s = getIndexOf(o.getStart(), otherEvents);
			int e = getIndexOf(o.getEnd(), otherEvents);
			otherIncidence[s][e] = 1;
		}

		return update;
	}

	/**
	 * Every label of this LPO must occur in the other with the same event count, and its row there
	 * is recorded. Since the total event counts already agree, this leaves the other LPO no extra
	 * label. With no events the loop does not run and the result is true.
	 */
	private boolean compareLabels() {

		boolean same = true;
		this.labelMapping = new int[labels.length];
		for (int ptr = 0; labels[ptr] != null; ptr++) {

			same = false;
			for (int optr = 0; otherLabels[optr] != null; optr++) {

				if (otherLabels[optr].equals(labels[ptr])) {
					if (otherLabelCount[optr] != labelCount[ptr]) {
						same = false;
						break;
					} else {
						same = true;
						labelMapping[ptr] = optr;
					}
				}
			}
			if (!same)
				break;
			;
		}
		return same;
	}

	/**
	 * Mirrors prepareData for the other LPO and leaves otherEvents in that LPO's list order.
	 */
	private void prepareOtherEvents(LabelledPartialOrder lpo) {

		List<Event> eventList = lpo.getEvents();
		this.otherEvents = new Event[eventList.size()];
		this.otherLabels = new String[eventList.size() + 1];
		this.otherLabelCount = new int[eventList.size() + 1];
		this.otherEventsByLabel = new Event[eventList.size() + 1][eventList.size() + 1];
		int ptr = 0;
		for (Event e : eventList) {

			otherEvents[ptr] = e;
			ptr++;
			int li = indexOfLabel(e, otherLabels);
			otherEventsByLabel[li][otherLabelCount[li]] = e;
			otherLabelCount[li]++;
		}
	}

	/**
	 * Builds the other LPO's incidence in the index space of otherEvents, so otherEvents must be
	 * filled first.
	 */
	private void prepareOtherIncidence(LabelledPartialOrder lpo) {

		otherIncidence = new int[otherEvents.length][otherEvents.length];
		for (Order o : lpo.getOrders()) {

			int s = getIndexOf(o.getStart(), otherEvents);
			int e = getIndexOf(o.getEnd(), otherEvents);
			otherIncidence[s][e] = 1;
		}
	}

}
