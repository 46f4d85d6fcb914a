/*
 * Runs LpoSequencing's two containment checks over the same A, B and C shapes that LpoCompareTest
 * builds. Every label occurs once per LPO, so each Permutation has a single ordering. As a result,
 * only the pairing by list position is ever compared.
 */
package de.drarotor.sttp.mopebs.algorithms.lpo.compare.test;

import de.drarotor.sttp.mopebs.algorithms.lpo.compare.LpoSequencing;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * JUnit Test for LpoSequencing to test whether the Matrix Comparison produces correct result.
 * 
 * Events are annotated alphabeticaly beginning with 0 to (n-1) where n is the number of events in the lpo. The events
 * generation alway uses the same annotation for the lpo events.
 */
public class LpoSequencingTest {

	private LabelledPartialOrder lpo1;

	private LabelledPartialOrder lpo2;

	private LabelledPartialOrder lpo3;

	private LabelledPartialOrder lpo4;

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
	public void simpleSequencingTest() {

		// lpo3 lacks label c and carries i instead, so no label-preserving pairing exists. lpo4
		// orders f before g, which lpo1 does not.
		LpoSequencing compare = new LpoSequencing(lpo1);
		Assert.assertTrue(compare.isSequenzialisationOf(lpo2));
		Assert.assertFalse(compare.isSequenzialisationOf(lpo3));
		Assert.assertFalse(compare.isSequenzialisationOf(lpo4));

		// The reverse direction is expected to hold: lpo4's chain e, f, g also places g after e,
		// which is what lpo1 requires.
		compare = new LpoSequencing(lpo4);
		Assert.assertTrue(compare.isSequenzialisationOf(lpo1));
	}

	@Test
	public void simpleSubsetTest() {

		// Subset expects the mirror image of the sequencing results: lpo1's orders are expected
		// within lpo4, and not the other way round.
		LpoSequencing compare = new LpoSequencing(lpo1);
		Assert.assertTrue(compare.isSubsetOf(lpo2));
		Assert.assertFalse(compare.isSubsetOf(lpo3));
		Assert.assertTrue(compare.isSubsetOf(lpo4));

		compare = new LpoSequencing(lpo4);
		Assert.assertFalse(compare.isSubsetOf(lpo1));
	}
}
