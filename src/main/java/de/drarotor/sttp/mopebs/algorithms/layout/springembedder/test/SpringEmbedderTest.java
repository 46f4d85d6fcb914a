/*
 * Checks the component placement of SpringEmbedder, built with 0 and both flags false, on an LPO
 * of two ordered events and one lone event.
 */
package de.drarotor.sttp.mopebs.algorithms.layout.springembedder.test;

import de.drarotor.sttp.mopebs.algorithms.layout.springembedder.SpringEmbedder;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class SpringEmbedderTest {

	private static Event event(LabelledPartialOrder lpo, int x, int y) {
		Event e = new Event();
		e.setX(x);
		e.setY(y);
		lpo.addEvent(e);
		return e;
	}

	/**
	 * Each component, an event without orders too, is moved right of the one before it.
	 */
	@Test
	public void componentsArePlacedSideBySide() {
		LabelledPartialOrder lpo = new LabelledPartialOrder(new File("spring.lpo"));
		Event a = event(lpo, 0, 0);
		Event b = event(lpo, 0, 100);
		Event alone = event(lpo, 500, 500);
		Order o = new Order();
		o.setUserDrawn(true);
		o.setStart(a);
		o.setEnd(b);
		lpo.addOrder(o);
		lpo.recreate();

		new SpringEmbedder(0, false, false).layout(lpo);

		// The a-b component is shifted by (50, 50), keeping b 100 below a, and the lone event
		// moves from (500, 500) to (150, 50), 100 right of a and level with it.
		Assert.assertArrayEquals(new int[] { 50, 50, 50, 150 }, new int[] { a.getX(), a.getY(), b.getX(), b.getY() });
		Assert.assertArrayEquals(new int[] { 150, 50 }, new int[] { alone.getX(), alone.getY() });
	}
}
