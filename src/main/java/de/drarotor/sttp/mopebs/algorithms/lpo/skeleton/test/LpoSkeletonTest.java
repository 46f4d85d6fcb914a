/*
 * Checks the skeleton of a seven-event order after the transitive closure has run: the user-drawn
 * arc from a to d and every arc the closure adds are implied by longer paths, so exactly the seven
 * remaining arcs must be flagged.
 */
package de.drarotor.sttp.mopebs.algorithms.lpo.skeleton.test;

import de.drarotor.sttp.mopebs.algorithms.lpo.skeleton.LpoSkeleton;
import de.drarotor.sttp.mopebs.algorithms.lpo.transitiveClosure.LpoTransitiveClosure;
import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LpoSkeletonTest {

	private LabelledPartialOrder lpo1;
	
	@Before
	public void generateTestLPOs() {
		lpo1 = generateTestLpoA();
		
	}
	
	private LabelledPartialOrder generateTestLpoA() {
		LabelledPartialOrder lpo = LabelledPartialOrder.createTempLabelledPartialOrder(false);
		
		String[] events = "a,b,c,d,e,f,g".split(",");
		
		for(int i = 0; i < events.length; i++) {
			Event e = new Event(); 
			e.setLabel(events[i]);
			
			lpo.addEvent(e);
		}
		
		// Pairs of event indices; the last pair, a to d, is implied by both a-b-d and a-c-d.
		int[][] arcs = {
				{0,1},
				{0,2},
				{1,3},
				{2,3},
				{3,4},
				{4,5},
				{4,6},
				{0,3}
		};
		
		for(int i = 0; i < arcs.length; i++) {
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
		// The closure runs first so that the skeleton must also reject the derived orders, such as
		// a to e through a-d-e.
		LpoTransitiveClosure trans = new LpoTransitiveClosure(lpo1);
		trans.calculate();
		
		LpoSkeleton skel = new LpoSkeleton(lpo1);
		skel.calculate();

		// xy-skelet, found
		int[][] arcs = {
				{0,1,0},
				{0,2,0},
				{1,3,0},
				{2,3,0},
				{3,4,0},
				{4,5,0},
				{4,6,0}
		};
		
		// The third column of arcs records whether that expected arc was flagged; together with
		// the count of 7 this shows the flagged set is exactly the listed one.
		int skeleton = 0;
		for(Order o : lpo1.getOrders()) {
			if(o.isSkeletton()) {
				skeleton++;
				int s = lpo1.getEvents().indexOf(o.getStart());
				int e = lpo1.getEvents().indexOf(o.getEnd());
				
				boolean found = false;
				for(int i = 0; i < arcs.length; i++) {
					if(arcs[i][0] == s && arcs[i][1] == e) {
						arcs[i][2] = 1;
						found = true;
						break;
					}
				}
				Assert.assertTrue(found);
			}
		}
		Assert.assertTrue(skeleton == 7);
		
		for(int i = 0; i < arcs.length; i++) {
			Assert.assertTrue(arcs[i][2] == 1);
		}
	}
}
