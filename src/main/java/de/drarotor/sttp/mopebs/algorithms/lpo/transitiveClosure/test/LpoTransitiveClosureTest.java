/*
 * Checks LpoTransitiveClosure on a seven-event order a to g whose user-drawn arcs form a diamond
 * a, b/c, d, then d to e branching to f and g, plus a shortcut a to d. After calculate, the order
 * set must hold exactly the 19 pairs of the transitive closure, matched by event index.
 */
package de.drarotor.sttp.mopebs.algorithms.lpo.transitiveClosure.test;

import de.drarotor.sttp.mopebs.algorithms.lpo.transitiveClosure.LpoTransitiveClosure;
import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LpoTransitiveClosureTest {

	private LabelledPartialOrder lpo1;

	@Before
	public void generateTestLPOs() {
		lpo1 = generateTestLpoA();
	}

	private LabelledPartialOrder generateTestLpoA() {
		LabelledPartialOrder lpo = LabelledPartialOrder.createTempLabelledPartialOrder(false);
		String[] events = "a,b,c,d,e,f,g".split(",");
		for (int i = 0; i < events.length; i++) {
			Event e = new Event();
			e.setLabel(events[i]);
			lpo.addEvent(e);
		}
		// Pairs are indices into getEvents(), so they assume events keep insertion order; the last
		// arc, a to d, is already implied by a, b, d.
		int[][] arcs = { { 0, 1 }, { 0, 2 }, { 1, 3 }, { 2, 3 }, { 3, 4 }, { 4, 5 }, { 4, 6 }, { 0, 3 } };
		for (int i = 0; i < arcs.length; i++) {
			Order o = new Order();
			o.setUserDrawn(true);
			o.setStart((Node) lpo.getEvents().get(arcs[i][0]));
			o.setEnd((Node) lpo.getEvents().get(arcs[i][1]));
			lpo.addOrder(o);
		}
		return lpo;
	}

	@Test
	public void test() {
		LpoTransitiveClosure trans = new LpoTransitiveClosure(lpo1);
		trans.calculate();
		int[][] arcs = {
				{ 1, 2, 3, 4, 5, 6 },
				{ 3, 4, 5, 6 },
				{ 3, 4, 5, 6 },
				{ 4, 5, 6 },
				{ 5, 6 },
				{},
				{} };
		int[][] arcsFound = {
				new int[6],
				new int[4],
				new int[4],
				new int[3],
				new int[2],
				new int[0],
				new int[0] };
		// The expected successor counts 6 + 4 + 4 + 3 + 2 + 0 + 0 give 19.
		int arcsCount = 19;
		for (Order o : lpo1.getOrders()) {
			int s = lpo1.getEvents().indexOf(o.getStart());
			int e = lpo1.getEvents().indexOf(o.getEnd());
			boolean found = false;
			for (int i = 0; i < arcs[s].length; i++)
				if (arcs[s][i] == e) {
					arcsFound[s][i] = 1;
					found = true;
					break;
				}
			Assert.assertTrue(found);
		}
		// With every order already matched to an expected pair, an equal size rules out duplicate
		// or extra arcs, and the loop below rules out missing ones.
		Assert.assertTrue(arcsCount == lpo1.getOrders().size());
		for (int i = 0; i < arcsFound.length; i++)
			for (int j = 0; j < arcsFound[i].length; j++)
				Assert.assertTrue(arcsFound[i][j] == 1);
	}

}
