/*
 * Checks the PNML format. Writing a net with PNMLWriter and reading it back with PNMLParser keeps
 * a place's label, marking and geometry, each transition's label, type and geometry, and an edge's
 * ends, weight and offsets. An empty temporary net reads back with no nodes or edges. A plain
 * standard PNML file with no tool-specific data reads with the default transition type, marking
 * and arc weight.
 */
package de.drarotor.sttp.mopebs.data.pnml.test;

import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;
import de.drarotor.sttp.mopebs.data.pnml.Transition.TRANSITION_TYPE;
import de.drarotor.sttp.mopebs.data.pnml.parser.PNMLParser;
import de.drarotor.sttp.mopebs.data.pnml.writer.PNMLWriter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PnmlFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fails unless the file holds exactly one net, then returns that net.
	 */
	private static PetriNet read(File file) {
		PNMLParser parser = new PNMLParser(file);
		parser.parse();
		Assert.assertEquals(1, parser.getNets().size());
		return parser.getNets().firstElement();
	}

	/**
	 * Derives every coordinate from x, so each transition has distinct values. For x 100 and size
	 * 40 it gets position 100, 101, size 40 by 41 and offset 102, -100.
	 */
	private static Transition transition(String label, TRANSITION_TYPE type, int x, int size) {
		Transition t = new Transition();
		t.setLabel(label);
		// The type is set before the size, so the given size overrides any size the type sets.
		t.setTransitionType(type);
		t.setX(x);
		t.setY(x + 1);
		t.setWidth(size);
		t.setHeigth(size + 1);
		t.setOffsetX(x + 2);
		t.setOffsetY(-x);
		return t;
	}

	@Test
	public void roundTripKeepsNodesTypesMarkingAndWeights() throws Exception {
		File own = tmp.newFile("own.pnml");
		PetriNet net = new PetriNet(own);
		Place p = new Place();
		p.setLabel("start");
		p.setMarking(3);
		p.setX(5);
		p.setY(6);
		p.setOffsetX(7);
		p.setOffsetY(8);
		net.addPlace(p);
		net.addTransition(transition("plain", TRANSITION_TYPE.TRANSITION, 100, 40));
		net.addTransition(transition("XOR", TRANSITION_TYPE.XOR, 200, 30));
		net.addTransition(transition("AND", TRANSITION_TYPE.AND, 300, 20));
		Edge e = new Edge();
		e.setStart(p);
		e.setEnd(net.getTransitions().get(0));
		e.setWeight(2);
		e.setOffsetX(-3);
		e.setOffsetY(4);
		net.addEdge(e);

		File other = tmp.newFile("other.pnml");
		new PNMLWriter(net, other).save();
		// own stays empty, which shows the writer used the file it was given.
		Assert.assertEquals(0, own.length());

		PetriNet read = read(other);
		Place rp = read.getPlaces().get(0);
		Assert.assertEquals("start", rp.getLabel());
		Assert.assertEquals(3, rp.getMarking());
		// The place was given no size, so 32 by 32 is the size it had when made, written and read
		// back.
		Assert.assertArrayEquals(new int[] { 5, 6, 32, 32, 7, 8 },
				new int[] { rp.getX(), rp.getY(), rp.getWidth(), rp.getHeight(), rp.getOffsetX(), rp.getOffsetY() });
		Assert.assertEquals(3, read.getTransitions().size());
		for (int i = 0; i < 3; i++) {
			Transition t = net.getTransitions().get(i);
			Transition rt = read.getTransitions().get(i);
			Assert.assertEquals(t.getLabel(), rt.getLabel());
			Assert.assertEquals(t.getTransitionType(), rt.getTransitionType());
			// The sizes of the XOR and AND transitions must survive too, which relies on the
			// parser reapplying the read size after the type.
			Assert.assertArrayEquals(new int[] { t.getX(), t.getY(), t.getWidth(), t.getHeight(), t.getOffsetX(), t.getOffsetY() },
					new int[] { rt.getX(), rt.getY(), rt.getWidth(), rt.getHeight(), rt.getOffsetX(), rt.getOffsetY() });
		}
		Edge re = read.getEdges().get(0);
		Assert.assertSame(rp, re.getStart());
		Assert.assertSame(read.getTransitions().get(0), re.getEnd());
		Assert.assertEquals(2, re.getWeight());
		Assert.assertEquals(-3, re.getOffsetX());
		Assert.assertEquals(4, re.getOffsetY());
	}

	@Test
	public void emptyNetAndPlainStandardPnml() throws Exception {
		PetriNet empty = PetriNet.createTempPetriNet();
		empty.getPnmlFile().deleteOnExit();
		PetriNet read = read(empty.getPnmlFile());
		Assert.assertTrue(read.getPlaces().isEmpty() && read.getTransitions().isEmpty() && read.getEdges().isEmpty());

		File file = tmp.newFile("plain.pnml");
		// A standard PNML file with a page between net and nodes. in() matches only the innermost
		// names, so the page does not hide the nodes.
		Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>\n"
				+ "<pnml xmlns=\"http://www.pnml.org/version-2009/grammar/pnml\">"
				+ "<net id=\"n\" type=\"http://www.pnml.org/version-2009/grammar/ptnet\"><page id=\"pg\">"
				+ "<place id=\"p\"><initialMarking><text>1</text></initialMarking></place>"
				+ "<transition id=\"t\"><name><text>go</text></name></transition>"
				+ "<arc id=\"a\" source=\"p\" target=\"t\"/>"
				+ "</page></net></pnml>");
		read = read(file);
		Transition t = read.getTransitions().get(0);
		Assert.assertEquals("go", t.getLabel());
		// No tool-specific type is given, so the transition keeps the type a new Transition has.
		Assert.assertEquals(TRANSITION_TYPE.TRANSITION, t.getTransitionType());
		Assert.assertEquals(1, read.getPlaces().get(0).getMarking());
		// The arc has no inscription, so its weight is the default.
		Assert.assertEquals(1, read.getEdges().get(0).getWeight());
		// The arc's target t was resolved by id to the parsed transition object itself.
		Assert.assertSame(t, read.getEdges().get(0).getEnd());
	}
}
