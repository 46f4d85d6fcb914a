/*
 * Lays out small LPOs and a cyclic Petri net with AcyclicEmbedder.layout and checks the resulting
 * positions, and checks that BarycenterComparator treats equal barycenters as equal in both
 * directions. The lpo helper builds each LPO from a comma-separated label list and index pairs.
 */
package de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.test;

import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.AcyclicEmbedder;
import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.algorithm.BarycenterComparator;
import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.data.Barycenter;
import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class AcyclicEmbedderTest {

	/**
	 * Adds events with the labels and user-drawn orders between the indices of the arcs.
	 */
	public static List<Event> lpo(LabelledPartialOrder lpo, String labels, int[][] arcs) {
		// Events are added in label order, so index 0 is the first label and arc { 0, 3 } runs
		// from the first event to the fourth.
		for (String label : labels.split(",")) {
			Event e = new Event();
			e.setLabel(label);
			lpo.addEvent(e);
		}
		for (int[] arc : arcs) {
			Order o = new Order();
			o.setUserDrawn(true);
			o.setStart(lpo.getEvents().get(arc[0]));
			o.setEnd(lpo.getEvents().get(arc[1]));
			lpo.addOrder(o);
		}
		lpo.recreate();
		return lpo.getEvents();
	}

	@Test
	public void layersFollowTheOrders() {
		LabelledPartialOrder diamond = new LabelledPartialOrder(new File("diamond.lpo"));
		// Diamond with a before b and c, both before d: layers run along x, so b and c share an x
		// but not a y, with a to the left and d to the right.
		List<Event> e = lpo(diamond, "a,b,c,d", new int[][] { { 0, 1 }, { 0, 2 }, { 1, 3 }, { 2, 3 } });
		AcyclicEmbedder.layout(diamond);
		Assert.assertTrue(e.get(0).getX() < e.get(1).getX());
		Assert.assertEquals(e.get(1).getX(), e.get(2).getX());
		Assert.assertNotEquals(e.get(1).getY(), e.get(2).getY());
		Assert.assertTrue(e.get(3).getX() > e.get(1).getX());
	}

	@Test
	public void crossingsAreReduced() {
		// The layout is repeated on a fresh LPO 20 times and must hold every time.
		for (int run = 0; run < 20; run++) {
			LabelledPartialOrder lpo = new LabelledPartialOrder(new File("cross.lpo"));
			List<Event> e = lpo(lpo, "a,b,c,d", new int[][] { { 0, 3 }, { 1, 2 } });
			AcyclicEmbedder.layout(lpo);
			// a to d and b to c cross unless their ends keep the same vertical order, so a above b
			// must go with d above c, and the reverse.
			Assert.assertEquals(e.get(0).getY() < e.get(1).getY(), e.get(3).getY() < e.get(2).getY());
		}
	}

	@Test
	public void netWithCycleIsLaidOut() throws Exception {
		PetriNet net = new PetriNet(new File("cycle.pnml"));
		Transition t1 = new Transition();
		Transition t2 = new Transition();
		Place p0 = new Place();
		Place p1 = new Place();
		Place p2 = new Place();
		p0.setMarking(1);
		net.setTransitions(List.of(t1, t2));
		net.setPlaces(List.of(p0, p1, p2));
		// t1, p1, t2 and p2 form a cycle back to t1; only p0 holds a token.
		Node[][] arcs = { { p0, t1 }, { t1, p1 }, { p1, t2 }, { t2, p2 }, { p2, t1 } };
		for (Node[] arc : arcs) {
			Edge edge = new Edge();
			edge.setStart(arc[0]);
			edge.setEnd(arc[1]);
			net.addEdge(edge);
		}
		AcyclicEmbedder.layout(net);
		HashSet<String> positions = new HashSet<>();
		for (Node n : new Node[] { t1, t2, p0, p1, p2 }) {
			positions.add(n.getX() + "," + n.getY());
		}
		// Five distinct "x,y" strings mean no two nodes share a position.
		Assert.assertEquals(5, positions.size());
	}

	@Test
	public void equalBarycentersCompareAsEqual() {
		BarycenterComparator comparator = new BarycenterComparator();
		Barycenter first = new Barycenter(1, 0.5F);
		Barycenter second = new Barycenter(2, 0.5F);
		Assert.assertEquals(0, comparator.compare(first, second));
		Assert.assertEquals(0, comparator.compare(second, first));
	}
}
