/*
 * Flags which orders of a labelled partial order are skeleton arcs, meaning arcs not implied by a
 * path of two or more arcs. calculate builds an event-index matrix from the orders, sorts the
 * events topologically layer by layer, tests each arc against longer paths and writes the result
 * into each Order's skeleton flag. The matrices and sort arrays are rebuilt on each run.
 */
package de.drarotor.sttp.mopebs.algorithms.lpo.skeleton;

import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;

import java.util.Arrays;
import java.util.Vector;

public class LpoSkeleton {
	private LabelledPartialOrder lpo;
	/**
	 * Indexed by event position: ARC for an order from row to column, SKELETTON once that order is
	 * found not implied, EMPTY otherwise.
	 */
	private ARC[][] inzidenz;
	private Order[][] orders;
	private Vector<Event> events;
	private int[] eventOrder;
	private int[] reverseEventOrder;
	private boolean[] removedEvent;
	private enum ARC {
		ARC,
		EMPTY,
		SKELETTON,
	}

	public LpoSkeleton(LabelledPartialOrder lpo) {
		this.lpo = lpo;
		events = new Vector<Event>();
	}

	public void calculate() {

		if(!prepareData()) {
			return;
		}
		topoSortEvents();

		buildSkeletton();


		for(int i = 0; i < orders.length; i++) {
			for(int j = 0; j < orders[i].length; j++) {
				if(orders[i][j] != null) {
					if(inzidenz[i][j] == ARC.SKELETTON) {
						orders[i][j].setSkeletton(true);
					} else {
						orders[i][j].setSkeletton(false);
					}
				}
			}
		}
	}

	/**
	 * Marking an arc SKELETTON does not affect later tests, because existsPath treats any
	 * non-EMPTY entry as an arc.
	 */
	private void buildSkeletton() {
		for(int i = 0; i < eventOrder.length; i++) {
			for(int j = i+1; j < eventOrder.length; j++) {
				if(inzidenz[eventOrder[i]][eventOrder[j]] == ARC.ARC) {
					if(!existsPath(eventOrder[i], eventOrder[j], 2)) {
						inzidenz[eventOrder[i]][eventOrder[j]] = ARC.SKELETTON;
					}
				}
			}
		}
	}

	/**
	 * Searches only the topological positions after startEvent up to endEvent, where every
	 * intermediate event of a path must lie; minlen is the number of arcs the path still needs.
	 * For a->b->d plus a->d with minlen 2, the direct arc recurses into existsPath(d,d,1), whose
	 * loop is empty, while b recurses with minlen 1 and then reaches d, giving true.
	 */
	private boolean existsPath(int startEvent, int endEvent, int minlen) {

		boolean path = false;
		for(int i = (reverseEventOrder[startEvent]+1); i <= reverseEventOrder[endEvent]; i++) {
			if(inzidenz[startEvent][eventOrder[i]] != ARC.EMPTY) {
				if(minlen > 1 || eventOrder[i] != endEvent) {
					path = existsPath(eventOrder[i], endEvent, minlen-1);
				} else {
					return true;
				}
				if(path) {
					return true;
				}
			} 
		}
		return false;
	}

	/**
	 * Returns the first event after index last that is not removed and has no incoming arc from a
	 * non-removed event, or -1.
	 */
	private int findNextMinimalEvent(int last) {
		for(int c = last+1; c < inzidenz.length; c++) {
			if(!removedEvent[c]) {
				boolean minimal = true;
				for(int l = 0; l < inzidenz[c].length; l++) {
					if(!removedEvent[l] && inzidenz[l][c] != ARC.EMPTY) {
						minimal = false;
						break;
					}
				}
				if(minimal) {
					return c;
				}
			}
		}
		return -1;
	}

	private void topoSortEvents() {
		eventOrder = new int[events.size()];
		Arrays.fill(eventOrder, -1);

		reverseEventOrder = new int[events.size()];
		Arrays.fill(reverseEventOrder, -1);

		removedEvent = new boolean[events.size()];
		Arrays.fill(removedEvent, false);

		int pointer = 0;
		int last = 0;
		// Each pass takes a whole layer of minimal events by scanning upward; only when the scan
		// runs out is that layer marked removed, and the next pass restarts at -1.
		int min = findNextMinimalEvent(-1);
		while(true) {
			eventOrder[pointer] = min;
			reverseEventOrder[min] = pointer;
			pointer++;
			min = findNextMinimalEvent(min);

			if(min == -1) {
				for(int i = last; i < pointer; i++) {
					removedEvent[eventOrder[i]] = true;
				}
				last = pointer;
				min = findNextMinimalEvent(-1);
				if(min == -1) {
					break;
				}
			}
		}
	}

	/**
	 * On false, calculate returns before touching any skeleton flag.
	 */
	private boolean prepareData() {
		events.clear();
		events.addAll(lpo.getEvents());

		if(events.isEmpty()) {
			return false;
		}

		inzidenz = new ARC[events.size()][events.size()];
		orders = new Order[events.size()][events.size()];

		for(int i = 0; i < inzidenz.length; i++) {
			Arrays.fill(inzidenz[i], ARC.EMPTY);
		}

		for(Order o : lpo.getOrders()) {
			int start = events.indexOf(o.getStart());
			int end = events.indexOf(o.getEnd());

			if(start == -1) {
				return false;
			}
			if(end == -1) {
				return false;
			}

			orders[start][end] = o;
			inzidenz[start][end] = ARC.ARC;
		}

		return true;
	}

	void printInzidenz() {
		System.out.println("Inzidenz:");

		if(inzidenz.length > 0) {
			for(int k = 0; k < inzidenz[0].length; k++) {
				System.out.print("----");
			}
			System.out.println("-");
		}
		for(int i = 0; i < inzidenz.length; i++) {
			System.out.print("|");
			for(int j = 0; j < inzidenz[i].length; j++) {
				char val = ' ';
				if(inzidenz[i][j] == ARC.ARC) {
					val = 'a';
				} else if(inzidenz[i][j] == ARC.SKELETTON) {
					val = 's';
				}
				System.out.print(String.format(" %c |", val));
			}
			System.out.println(" " + events.get(i).getLabel());
			for(int k = 0; k < inzidenz[i].length; k++) {
				System.out.print("----");
			}
			System.out.println("-");
		}
		System.out.println();
	}

	/**
	 * Positions still holding -1 print as ___.
	 */
	void printTopoSort() {
		System.out.println("Topo:");

		for(int i = 0; i < eventOrder.length; i++) {
			if(eventOrder[i] >= 0) {
				System.out.print(events.get(eventOrder[i]).getLabel()+", ");
			}  else {
				System.out.print("___, ");
			}	
		}
		System.out.println();
	}
}
