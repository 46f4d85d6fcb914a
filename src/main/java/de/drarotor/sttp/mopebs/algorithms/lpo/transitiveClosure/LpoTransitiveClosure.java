/*
 * Completes the orders of a labelled partial order to their transitive closure, starting from the
 * user-drawn orders. Orders become a matrix over events matched by id, derived arcs are found by
 * walking down user arcs from every event without predecessors, and the matrix is written back:
 * missing derived orders are added and orders neither user-drawn nor derived are removed.
 */
package de.drarotor.sttp.mopebs.algorithms.lpo.transitiveClosure;

import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;

import java.util.Arrays;
import java.util.Vector;

public class LpoTransitiveClosure {
	private LabelledPartialOrder lpo;
	private ARC[][] incidence;
	private Order[][] orders;
	private Vector<Event> events;
	private enum ARC {
		USER,
		REQUIRED,
		EMPTY
	}
	
	public LpoTransitiveClosure(LabelledPartialOrder lpo) {
		this.lpo = lpo;
		events = new Vector<Event>();
	}
	
	public void calculate() {
		
		if(!prepareData()) {
			return;
		}
		
		// Sources stay sources while arcs are added, because a new arc only ever points to an
		// event that already has an incoming user arc.
		int min = findNextMinimalEvent(-1);
		do {
			calcTransitiveArcs(min);
			min = findNextMinimalEvent(min);
		} while(min != -1);
		
		
		for(int i = 0; i < orders.length; i++) {
			for(int j = 0; j < orders[i].length; j++) {
				if(incidence[i][j] == ARC.REQUIRED && orders[i][j] == null) {
					Order o = new Order();
					o.setStart(events.get(i));
					o.setEnd(events.get(j));
					
					lpo.getOrders().add(o);
				} else if(incidence[i][j] == ARC.EMPTY && orders[i][j] != null) {
					lpo.getOrders().remove(orders[i][j]);
				}
			}
		}
	}
	
	/**
	 * Every event with an arc into event, user or derived, gets a derived arc to each user
	 * successor of event, then the walk recurses into those successors, so predecessor sets grow
	 * down each path. Example a->b->c: visiting b with pre {a} adds a->c. An event reachable on
	 * several paths is visited once per path, and user arcs must be acyclic for the recursion to
	 * end.
	 */
	private void calcTransitiveArcs(int event) {
		// Vor
		boolean[] pre = new boolean[incidence.length];
		for(int i = 0; i < incidence.length; i++) {
			if(incidence[i][event] == ARC.REQUIRED || incidence[i][event] == ARC.USER) {
				pre[i] = true;
			}
		}
		
		// Nach
		boolean[] post = new boolean[incidence.length];
		for(int i = 0; i < incidence.length; i++) {
			if(incidence[event][i] == ARC.USER) {
				post[i] = true;
				
				// Kanten ergänzen
				for(int j = 0; j < pre.length; j++) {
					if(pre[j] && incidence[j][i] == ARC.EMPTY) {
						incidence[j][i] = ARC.REQUIRED;
					}
				}
			}
		}
		
		for(int i = 0; i < post.length; i++) {
			if(post[i]) {
				calcTransitiveArcs(i);
			}
		}
	}
	
	/**
	 * Has no removed set; it returns the next event after last with no incoming arc at all, or -1.
	 */
	private int findNextMinimalEvent(int last) {
		for(int c = last+1; c < incidence.length; c++) {
			boolean minimal = true;
			for(int l = 0; l < incidence.length; l++) {
				if(incidence[l][c] != ARC.EMPTY) {
					minimal = false;
					break;
				}
			}
			if(minimal) {
				return c;
			}
		}
		return -1;
	}

	void printInzidenz() {
		System.out.println("Inzidenz:");

		if(incidence.length > 0) {
			for(int k = 0; k < incidence[0].length; k++) {
				System.out.print("----");
			}
			System.out.println("-");
		}
		for(int i = 0; i < incidence.length; i++) {
			System.out.print("|");
			for(int j = 0; j < incidence[i].length; j++) {
				char val = ' ';
				if(incidence[i][j] == ARC.USER) {
					val = 'u';
				} else if(incidence[i][j] == ARC.REQUIRED) {
					val = 'r';
				}
				System.out.print(String.format(" %c |", val));
			}
			System.out.println(" " + events.get(i).getLabel());
			for(int k = 0; k < incidence[i].length; k++) {
				System.out.print("----");
			}
			System.out.println("-");
		}
		System.out.println();
	}
	
	private boolean prepareData() {
		events.clear();
		events.addAll(lpo.getEvents());

		if(events.isEmpty()) {
			return false;
		}

		incidence = new ARC[events.size()][events.size()];
		orders = new Order[events.size()][events.size()];

		for(int i = 0; i < incidence.length; i++) {
			Arrays.fill(incidence[i], ARC.EMPTY);
		}

		// Non-user orders are kept in orders but left EMPTY, so they survive only if the walk
		// derives them again.
		for(Order o : lpo.getOrders()) {
			int start = getIndex(o.getStart());
			int end = getIndex(o.getEnd());

			if(start == -1) {
				return false;
			}
			if(end == -1) {
				return false;
			}

			orders[start][end] = o;
			if(o.isUserDrawn()) {
				incidence[start][end] = ARC.USER;
			}
		}

		return true;
	}
	
	/**
	 * Matches by id rather than by object identity; null gives -1.
	 */
	private int getIndex(Node event) {
		if(event == null) {
			return -1;
		}
		for(int i = 0; i < events.size(); i++) {
			if(events.get(i).getId().equals(event.getId())) {
				return i;
			}
		}
		return -1;
	}
}
