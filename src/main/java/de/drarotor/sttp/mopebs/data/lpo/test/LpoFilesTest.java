/*
 * Checks the lpo file format and what feeds it. Writing with LpoWriter and reading back with
 * LpoParser keeps an order's id, name, events with their geometry, and relations with their flags.
 * Parsing is checked on an empty order, a file without lpo elements and a truncated file.
 * XESParser is shown to treat events without a lifecycle attribute as complete. WordsToLpos is
 * shown to turn an event log into saved orders whose files read back with the same relations.
 */
package de.drarotor.sttp.mopebs.data.lpo.test;

import de.drarotor.sttp.mopebs.algorithms.wordstolpo.WordsToLpos;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.data.lpo.parser.LpoParser;
import de.drarotor.sttp.mopebs.data.lpo.writer.LpoWriter;
import de.drarotor.sttp.mopebs.data.project.Project;
import de.drarotor.sttp.mopebs.data.xes.parser.XESParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LpoFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Parses the file and returns its first order. firstElement throws NoSuchElementException if
	 * none was read.
	 */
	private static LabelledPartialOrder read(File file) {
		LpoParser parser = new LpoParser(file);
		parser.parse();
		return parser.getLabelledPartialOrders().firstElement();
	}

	/**
	 * Matches relations by the labels of their ends, so it works across separately read objects,
	 * whose identity differs.
	 */
	private static boolean hasOrder(LabelledPartialOrder lpo, String start, String end) {
		return lpo.getOrders().stream().anyMatch(o -> o.getStart().getLabel().equals(start) && o.getEnd().getLabel().equals(end));
	}

	@Test
	public void roundTripKeepsEventsOrdersAndFlags() throws Exception {
		// own is the order's own file. It stays empty to show that the two-argument writer writes
		// only to the file it is given.
		File own = tmp.newFile("own.lpo");
		LabelledPartialOrder lpo = new LabelledPartialOrder(own);
		lpo.setName("Round trip");
		Event a = new Event();
		a.setLabel("a");
		a.setX(10);
		a.setY(20);
		a.setWidth(30);
		a.setHeigth(40);
		a.setOffsetX(-5);
		a.setOffsetY(7);
		Event b = new Event();
		// The ampersand and angle brackets check that the label survives XML escaping.
		b.setLabel("b & <c>");
		lpo.addEvent(a);
		lpo.addEvent(b);
		Order drawn = new Order();
		drawn.setStart(a);
		drawn.setEnd(b);
		drawn.setUserDrawn(true);
		drawn.setInscription("x");
		drawn.setOffsetX(3);
		drawn.setOffsetY(4);
		// This relation runs from b back to a and has the flags opposite to drawn: skeletton set,
		// user drawn not set.
		Order skeleton = new Order();
		skeleton.setStart(b);
		skeleton.setEnd(a);
		skeleton.setSkeletton(true);
		lpo.addOrder(drawn);
		lpo.addOrder(skeleton);

		File other = tmp.newFile("other.lpo");
		new LpoWriter(lpo, other).save();
		Assert.assertEquals(0, own.length());

		LabelledPartialOrder read = read(other);
		Assert.assertEquals("Round trip", read.getName());
		Assert.assertEquals(lpo.getId(), read.getId());
		// Events and relations come back in the order they were added, since the writer walks the
		// lists in order and the parser appends in document order.
		Event ra = read.getEvents().get(0);
		Event rb = read.getEvents().get(1);
		Assert.assertEquals("a", ra.getLabel());
		Assert.assertEquals("b & <c>", rb.getLabel());
		Assert.assertArrayEquals(new int[] { 10, 20, 30, 40, -5, 7 },
				new int[] { ra.getX(), ra.getY(), ra.getWidth(), ra.getHeight(), ra.getOffsetX(), ra.getOffsetY() });
		Order rd = read.getOrders().get(0);
		Order rs = read.getOrders().get(1);
		// assertSame shows that the parser linked the relation to the event objects it read
		// itself.
		Assert.assertSame(ra, rd.getStart());
		Assert.assertSame(rb, rd.getEnd());
		Assert.assertTrue(rd.isUserDrawn() && !rd.isSkeletton());
		Assert.assertEquals("x", rd.getInscription());
		Assert.assertEquals(3, rd.getOffsetX());
		Assert.assertEquals(4, rd.getOffsetY());
		Assert.assertSame(rb, rs.getStart());
		Assert.assertTrue(!rs.isUserDrawn() && rs.isSkeletton());
	}

	@Test
	public void emptyOrderAndFileWithoutOrder() throws Exception {
		// The temporary order's file must parse to exactly one order with no events.
		LabelledPartialOrder empty = LabelledPartialOrder.createTempLabelledPartialOrder(true);
		empty.getLpoFile().deleteOnExit();
		LpoParser parser = new LpoParser(empty.getLpoFile());
		parser.parse();
		Assert.assertEquals(1, parser.getLabelledPartialOrders().size());
		Assert.assertTrue(parser.getLabelledPartialOrders().firstElement().getEvents().isEmpty());

		File none = tmp.newFile("none.lpo");
		// An lpos root with no lpo child yields no orders, while parse still reports success.
		Files.writeString(none.toPath(), "<?xml version=\"1.0\"?>\n<lpos/>\n");
		parser = new LpoParser(none);
		Assert.assertTrue(parser.parse());
		Vector<LabelledPartialOrder> lpos = parser.getLabelledPartialOrders();
		Assert.assertTrue(lpos.isEmpty());

		File broken = tmp.newFile("broken.lpo");
		// Unclosed elements make parse return false rather than throw.
		Files.writeString(broken.toPath(), "<lpos><lpo>");
		Assert.assertFalse(new LpoParser(broken).parse());
	}

	/**
	 * Builds one XES trace with an event per label. Each event has a concept:name and a complete
	 * lifecycle transition.
	 */
	private static String trace(String... labels) {
		StringBuilder s = new StringBuilder("<trace>");
		for (String l : labels) {
			s.append("<event><string key=\"concept:name\" value=\"").append(l)
					.append("\"/><string key=\"lifecycle:transition\" value=\"complete\"/></event>");
		}
		return s.append("</trace>").toString();
	}

	@Test
	public void xesEventsWithoutLifecycleCountAsComplete() throws Exception {
		File xes = tmp.newFile("plain.xes");
		// Neither event has a lifecycle:transition string, yet both appear in the word.
		Files.writeString(xes.toPath(), "<log><trace><event><string key=\"concept:name\" value=\"a\"/></event>"
				+ "<event><string key=\"concept:name\" value=\"b\"/></event></trace></log>");
		XESParser parser = new XESParser(xes);
		Assert.assertTrue(parser.parse());
		Assert.assertEquals("a, b", parser.getWordTree().getWords().get(0).toString());
	}

	@Test
	public void loadXesTurnsTracesIntoSavedLpos() throws Exception {
		File xes = tmp.newFile("log.xes");
		// Three traces: the first two hold the same labels with b and c swapped, and the third is
		// a then e.
		Files.writeString(xes.toPath(), "<log>" + trace("a", "b", "c", "d") + trace("a", "c", "b", "d") + trace("a", "e") + "</log>");
		XESParser parser = new XESParser(xes);
		parser.parse();
		Project project = new Project();
		project.saveAs(new File(tmp.getRoot(), "project.xml"));

		ArrayList<LabelledPartialOrder> lpos = WordsToLpos.calculateLpos(parser.getWordTree(), project);

		// The two traces that differ only in the order of b and c give one order with four events.
		// The third trace gives a two-event order, so there are two orders in all.
		Assert.assertEquals(2, lpos.size());
		LabelledPartialOrder concurrent = lpos.stream().filter(l -> l.getEvents().size() == 4).findFirst().get();
		LabelledPartialOrder sequence = lpos.stream().filter(l -> l.getEvents().size() == 2).findFirst().get();
		for (LabelledPartialOrder lpo : new LabelledPartialOrder[] { concurrent, sequence }) {
			// Each order's file is placed in the folder of the saved project.
			Assert.assertEquals(tmp.getRoot(), lpo.getLpoFile().getParentFile());
			LabelledPartialOrder read = read(lpo.getLpoFile());
			Assert.assertEquals(lpo.getOrders().size(), read.getOrders().size());
			for (Order o : lpo.getOrders()) {
				Assert.assertTrue(hasOrder(read, o.getStart().getLabel(), o.getEnd().getLabel()));
			}
		}
		LabelledPartialOrder read = read(concurrent.getLpoFile());
		// In the merged order b and c are unordered, while a precedes both and both precede d.
		Assert.assertFalse(hasOrder(read, "b", "c") || hasOrder(read, "c", "b"));
		Assert.assertTrue(hasOrder(read, "a", "b") && hasOrder(read, "a", "c"));
		Assert.assertTrue(hasOrder(read, "b", "d") && hasOrder(read, "c", "d"));
		Assert.assertTrue(hasOrder(read(sequence.getLpoFile()), "a", "e"));
	}
}
