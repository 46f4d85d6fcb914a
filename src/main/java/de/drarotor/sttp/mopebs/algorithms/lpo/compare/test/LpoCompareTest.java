/*
 * Builds small LPOs in memory and checks LpoCompare's equality test against them. One more case
 * needs a non-identity pairing of equally labelled events. Shape A, built twice, has a diamond
 * from 0 through 1 and 2 to 3, then 3 to 4, with 4 leading to both 5 and 6. Shape C is the same
 * except that 5 to 6 replaces 4 to 6. Shape B swaps label c for i and is a chain that fans out
 * from its fourth event to three successors.
 */
package de.drarotor.sttp.mopebs.algorithms.lpo.compare.test;

import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.test.AcyclicEmbedderTest;
import de.drarotor.sttp.mopebs.algorithms.lpo.compare.LpoCompare;
import de.drarotor.sttp.mopebs.algorithms.lpo.compare.LpoSequencing;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LpoCompareTest {

	private LabelledPartialOrder lpo1;

	private LabelledPartialOrder lpo2;

	private LabelledPartialOrder lpo3;

	private LabelledPartialOrder lpo4;

	/**
	 * Runs before each test, so every test gets fresh objects.
	 */
	@Before
	public void generateTestLPOs() {

		this.lpo1 = generateTestLpoA();
		this.lpo2 = generateTestLpoA();
		this.lpo3 = generateTestLpoB();
		this.lpo4 = generateTestLpoC();
	}

	private LabelledPartialOrder generateTestLpoC() {

		LabelledPartialOrder lpo = LabelledPartialOrder.createTempLabelledPartialOrder(false);
		String[] eventsNames = "a,b,c,d,e,f,g".split(",");
		for (int i = 0; i < eventsNames.length; i++) {
			Event e = new Event();
			e.setLabel(eventsNames[i]);
			lpo.addEvent(e);
		}
		final int[][] arcTable = { { 0, 1 }, { 0, 2 }, { 1, 3 }, { 2, 3 }, { 3, 4 }, { 4, 5 }, { 5, 6 } };
		for (int i = 0; i < arcTable.length; i++) {
			Order o = new Order();
			o.setUserDrawn(true);
			o.setStart(lpo.getEvents().get(arcTable[i][0]));
			o.setEnd(lpo.getEvents().get(arcTable[i][1]));
			lpo.addOrder(o);
		}
		lpo.recreate();
		return lpo;
	}

	private LabelledPartialOrder generateTestLpoA() {

		LabelledPartialOrder lpo = LabelledPartialOrder.createTempLabelledPartialOrder(false);
		String[] eventsNames = "a,b,c,d,e,f,g".split(",");
		for (int i = 0; i < eventsNames.length; i++) {
			Event e = new Event();
			e.setLabel(eventsNames[i]);
			lpo.addEvent(e);
		}
		final int[][] arcTable = { { 0, 1 }, { 0, 2 }, { 1, 3 }, { 2, 3 }, { 3, 4 }, { 4, 5 }, { 4, 6 } };
		for (int i = 0; i < arcTable.length; i++) {
			Order o = new Order();
			o.setUserDrawn(true);
			o.setStart(lpo.getEvents().get(arcTable[i][0]));
			o.setEnd(lpo.getEvents().get(arcTable[i][1]));
			lpo.addOrder(o);
		}
		lpo.recreate();
		return lpo;
	}

	private LabelledPartialOrder generateTestLpoB() {

		LabelledPartialOrder lpo = LabelledPartialOrder.createTempLabelledPartialOrder(false);
		String[] eventsNames = "a,b,d,e,f,g,i".split(",");
		for (int i = 0; i < eventsNames.length; i++) {
			Event e = new Event();
			e.setLabel(eventsNames[i]);
			lpo.addEvent(e);
		}
		final int[][] arcTable = { { 0, 1 }, { 1, 2 }, { 2, 3 }, { 3, 4 }, { 3, 5 }, { 3, 6 } };
		for (int i = 0; i < arcTable.length; i++) {
			Order o = new Order();
			o.setUserDrawn(true);
			o.setStart(lpo.getEvents().get(arcTable[i][0]));
			o.setEnd(lpo.getEvents().get(arcTable[i][1]));
			lpo.addOrder(o);
		}
		lpo.recreate();
		return lpo;
	}

	@Test
	public void simpleCompareTest() {

		// lpo2 repeats lpo1's labels and arcs on distinct objects; lpo3 differs in its labels, and
		// lpo4 differs only in where g is attached.
		LpoCompare compare = new LpoCompare(lpo1);
		Assert.assertTrue(compare.isSameAs(lpo2));
		Assert.assertFalse(compare.isSameAs(lpo3));
		Assert.assertFalse(compare.isSameAs(lpo4));
	}

	/**
	 * Passes the labels text and the arc table to AcyclicEmbedderTest.lpo to fill a fresh
	 * temporary LPO.
	 */
	private static LabelledPartialOrder lpo(String labels, int[][] arcs) {
		LabelledPartialOrder lpo = LabelledPartialOrder.createTempLabelledPartialOrder(false);
		AcyclicEmbedderTest.lpo(lpo, labels, arcs);
		return lpo;
	}

	/**
	 * The run a, b, a listed as a, b, a and as a, b, a from its end backwards: only a later pairing
	 * of the two a events matches.
	 */
	@Test
	public void eventsListedInAnotherOrderStillMatch() {
		// Events with the same list index are paired first, which turns backward's arcs into 2 to
		// 1 and 1 to 0 and misses forward's 0 to 1 and 1 to 2. Swapping the two a events with the
		// permutation [1, 0] puts backward's event 2 at position 0 and its event 0 at position 2,
		// which yields exactly forward's arcs.
		LabelledPartialOrder forward = lpo("a,b,a", new int[][] { { 0, 1 }, { 1, 2 } });
		LabelledPartialOrder backward = lpo("a,b,a", new int[][] { { 2, 1 }, { 1, 0 } });

		Assert.assertTrue(new LpoCompare(forward).isSameAs(backward));
		Assert.assertTrue(new LpoSequencing(forward).isSequenzialisationOf(backward));
		Assert.assertTrue(new LpoSequencing(forward).isSubsetOf(backward));
	}
}
