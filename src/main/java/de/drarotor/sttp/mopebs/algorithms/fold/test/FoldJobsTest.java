/*
 * Runs the fold and revised fold jobs on projects in a temporary folder and checks the nets and
 * LPOs they save, then tests the unfolding of XOR transitions and the wrong-continuation search on
 * nets built by hand. Example projects are copied from FoldingExample; other tests save a new
 * project and add LPOs from writeOrder. Folded nets are read back through modelNet from the
 * reloaded project. The place, xor and labelled helpers add nodes and edges straight to a
 * PetriNet.
 */
package de.drarotor.sttp.mopebs.algorithms.fold.test;

import de.drarotor.sttp.mopebs.algorithms.fold.fold.FoldWorkflowNet;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.RevisedFoldWorkflowNet;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.Unfolding;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.WrongContinuations;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data.WFNet;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.data.lpo.parser.LpoParser;
import de.drarotor.sttp.mopebs.data.lpo.writer.LpoWriter;
import de.drarotor.sttp.mopebs.data.pnml.Edge;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;
import de.drarotor.sttp.mopebs.data.pnml.Transition.TRANSITION_TYPE;
import de.drarotor.sttp.mopebs.data.pnml.parser.PNMLParser;
import de.drarotor.sttp.mopebs.data.project.MetaLabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.project.MetaPetriNet;
import de.drarotor.sttp.mopebs.data.project.Project;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Fold and revised fold of the example projects, on a copy of FoldingExample.
 */
public class FoldJobsTest {

	/**
	 * JUnit makes a new folder before each test and deletes it afterwards, so each test starts
	 * with an empty folder and saved files land next to the copies, not in FoldingExample.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copies each file of FoldingExample, relative to the working directory, under its own name
	 * into the temporary root and loads the named project from there; a second call in one test
	 * would make Files.copy throw on the existing targets.
	 */
	private Project copyExample(String name) throws Exception {
		for (File f : new File("FoldingExample").listFiles()) {
			Files.copy(f.toPath(), tmp.getRoot().toPath().resolve(f.getName()));
		}
		return Project.load(new File(tmp.getRoot(), name));
	}

	/**
	 * The project has gained one model net, saved next to it; the net read back from its file.
	 */
	private static PetriNet modelNet(Project project) {
		// Reloads from the file so the checks see what the job saved, not the in-memory project.
		Project saved = Project.load(project.getProjectFile());
		Assert.assertEquals(1, saved.getPetriNets().size());
		MetaPetriNet meta = saved.getPetriNets().get(0);
		Assert.assertTrue(meta.isModel());
		File file = new File(meta.getPath());
		Assert.assertEquals(project.getProjectFile().getParentFile(), file.getParentFile());
		PNMLParser parser = new PNMLParser(file);
		// parse must run before getNets; firstElement throws NoSuchElementException when the file
		// yields no net.
		parser.parse();
		return parser.getNets().firstElement();
	}

	/**
	 * Drops AND and XOR transitions and gathers the labels in a TreeSet, so a label on two
	 * transitions appears once and sets compare by content.
	 */
	private static Set<String> plainLabels(PetriNet net) {
		return net.getTransitions().stream().filter(t -> t.getTransitionType() == TRANSITION_TYPE.TRANSITION)
				.map(Transition::getLabel).collect(Collectors.toCollection(TreeSet::new));
	}

	/**
	 * Marks a new place before the technical start transition, as the revised fold does.
	 */
	private static void markStart(PetriNet net) {
		// One token on a new place with a single edge to the first START_LABEL transition gives
		// that transition a marked input before the search runs.
		Place p = new Place();
		p.setMarking(1);
		net.addPlace(p);
		Edge e = new Edge();
		e.setStart(p);
		e.setEnd(net.getTransitions().stream().filter(t -> t.getLabel().equals(FoldWorkflowNet.START_LABEL)).findFirst().get());
		net.addEdge(e);
	}

	@Test
	public void foldCoffee() throws Exception {
		Project project = copyExample("Coffee.xml");
		Vector<MetaLabelledPartialOrder> metaLpos = new Vector<>(project.getLabelledPartialOrders());
		Set<String> labels = new TreeSet<>();
		for (LabelledPartialOrder lpo : FoldWorkflowNet.getSpecification(metaLpos)) {
			lpo.getEvents().stream().map(Event::getLabel).forEach(labels::add);
		}
		// The start and final labels are removed, as the test expects them not among the plain
		// transitions.
		labels.removeAll(List.of(FoldWorkflowNet.START_LABEL, FoldWorkflowNet.FINAL_LABEL));

		FoldWorkflowNet.foldAndUpdate(metaLpos, project);

		PetriNet net = modelNet(project);
		Assert.assertEquals(labels, plainLabels(net));
		// The set hides duplicates, so this count adds that each label sits on exactly one plain
		// transition; a label on two transitions makes the count one larger than the set size.
		Assert.assertEquals(labels.size(), net.getTransitions().stream().filter(t -> t.getTransitionType() == TRANSITION_TYPE.TRANSITION).count());
		Assert.assertTrue(net.getTransitions().stream().anyMatch(t -> t.getTransitionType() == TRANSITION_TYPE.AND));
		Assert.assertTrue(net.getTransitions().stream().anyMatch(t -> t.getTransitionType() == TRANSITION_TYPE.XOR));
		Assert.assertEquals(1, net.getPlaces().stream().filter(p -> p.getMarking() > 0).count());
	}

	@Test
	public void revisedFoldRepairsWrongContinuation() throws Exception {
		Project project = copyExample("RepairExample.xml");
		Vector<MetaLabelledPartialOrder> metaLpos = new Vector<>(project.getLabelledPartialOrders());

		// The plain fold is checked in memory without saving; with its start marked, the search
		// must report a wrong continuation.
		PetriNet folded = FoldWorkflowNet.fold(metaLpos, project);
		markStart(folded);
		Assert.assertNotNull(WrongContinuations.findWrongContinuation(folded, FoldWorkflowNet.getSpecification(metaLpos), null));

		// The revised fold of the same orders must leave none for the same search.
		PetriNet revised = RevisedFoldWorkflowNet.revisedFold(metaLpos, project);
		markStart(revised);
		Assert.assertNull(WrongContinuations.findWrongContinuation(revised, FoldWorkflowNet.getSpecification(metaLpos), null));

		RevisedFoldWorkflowNet.revisedFoldAndUpdate(metaLpos, project);

		PetriNet net = modelNet(project);
		Assert.assertEquals(Set.of("Report By Phone", "Report Online", "Check Defect", "Repair On Site", "Send In For Repair"), plainLabels(net));
		Assert.assertEquals(1, net.getPlaces().stream().filter(p -> p.getMarking() > 0).count());
		// Two LPOs and no wrongContinuation file: the repaired net adds no wrong-continuation LPO.
		Assert.assertEquals(2, project.getLabelledPartialOrders().size());
		Assert.assertTrue(Files.list(tmp.getRoot().toPath()).map(Path::toString).noneMatch(f -> f.contains("wrongContinuation")));
	}

	/**
	 * Writes the order of two events into the temp folder and returns its project entry.
	 */
	private MetaLabelledPartialOrder writeOrder(String first, String second) throws Exception {
		// The file is named by joining both labels, so "b" and "d" give bd.lpo; newFile throws if
		// that file exists, and the entry is returned without being added to a project.
		LabelledPartialOrder lpo = new LabelledPartialOrder(tmp.newFile(first + second + ".lpo"));
		Event start = new Event();
		start.setLabel(first);
		Event end = new Event();
		end.setLabel(second);
		lpo.setEvents(List.of(start, end));
		Order o = new Order();
		o.setStart(start);
		o.setEnd(end);
		o.setUserDrawn(true);
		lpo.addOrder(o);
		new LpoWriter(lpo).save();
		MetaLabelledPartialOrder meta = new MetaLabelledPartialOrder();
		meta.setName(lpo.getLpoFile().getName());
		meta.setPath(lpo.getLpoFile().getAbsolutePath());
		return meta;
	}

	@Test
	public void revisedFoldSavesUnsolvableWrongContinuation() throws Exception {
		// Saving first gives the project a file in the temporary root, where the job then writes
		// the wrong-continuation LPO.
		Project project = new Project();
		project.saveAs(new File(tmp.getRoot(), "project.xml"));
		String[][] words = { { "b", "d" }, { "d", "c" } };
		for (String[] word : words) {
			project.getLabelledPartialOrders().add(writeOrder(word[0], word[1]));
		}

		// The orders b before d and d before c leave a wrong continuation that the revised fold
		// does not remove, so it is saved as a third LPO.
		RevisedFoldWorkflowNet.revisedFoldAndUpdate(new Vector<>(project.getLabelledPartialOrders()), project);

		Assert.assertEquals(3, project.getLabelledPartialOrders().size());
		MetaLabelledPartialOrder wrong = project.getLabelledPartialOrders().get(2);
		Assert.assertEquals("Wrong Continuation", wrong.getInfo());
		File file = new File(wrong.getPath());
		Assert.assertEquals(tmp.getRoot(), file.getParentFile());
		LpoParser parser = new LpoParser(file);
		parser.parse();
		// The saved run holds b, d and c, the labels of both orders in one LPO.
		Set<String> labels = parser.getLabelledPartialOrders().firstElement().getEvents().stream().map(Event::getLabel).collect(Collectors.toSet());
		Assert.assertEquals(Set.of("b", "d", "c"), labels);
		Assert.assertEquals(3, Project.load(project.getProjectFile()).getLabelledPartialOrders().size());
	}

	@Test
	public void foldWithoutReadableOrdersSavesAnUnmarkedNet() throws Exception {
		Project project = new Project();
		project.saveAs(new File(tmp.getRoot(), "project.xml"));
		MetaLabelledPartialOrder empty = new MetaLabelledPartialOrder();
		empty.setName("empty.lpo");
		empty.setPath(tmp.newFile("empty.lpo").getAbsolutePath());
		project.getLabelledPartialOrders().add(empty);

		FoldWorkflowNet.foldAndUpdate(new Vector<>(project.getLabelledPartialOrders()), project);

		Assert.assertEquals("File doesn't contain a LPO!", empty.getInfo());
		// The fold still saves a model net, but with no LPO read it marks no place.
		Assert.assertEquals(0, modelNet(project).getPlaces().stream().filter(p -> p.getMarking() > 0).count());
	}

	private static Place place(PetriNet net, int marking) {
		Place p = new Place();
		p.setMarking(marking);
		net.addPlace(p);
		return p;
	}

	/**
	 * Adds one edge from each place in in and one to each place in out; labelled reuses these
	 * edges and only changes the type and label.
	 */
	private static Transition xor(PetriNet net, Place[] in, Place[] out) {
		Transition t = new Transition();
		t.setTransitionType(TRANSITION_TYPE.XOR);
		net.addTransition(t);
		for (Place p : in) {
			Edge e = new Edge();
			e.setStart(p);
			e.setEnd(t);
			net.addEdge(e);
		}
		for (Place p : out) {
			Edge e = new Edge();
			e.setStart(t);
			e.setEnd(p);
			net.addEdge(e);
		}
		return t;
	}

	@Test
	public void xorChoicesTakeOnlyTheirOwnToken() throws Exception {
		// Join: a and b each hold a token and one XOR takes from them to c. Each of the two
		// choices takes one token, so a plus b drops from 2 to 1 and c rises from 0 to 1.
		PetriNet join = new PetriNet(new File("join.pnml"));
		Place a = place(join, 1);
		Place b = place(join, 1);
		Place c = place(join, 0);
		xor(join, new Place[] { a, b }, new Place[] { c });
		WFNet joinNet = new WFNet(join);
		ArrayList<Unfolding> choices = new Unfolding(joinNet).getChoices();
		Assert.assertEquals(2, choices.size());
		for (Unfolding u : choices) {
			// Markings follow the WFNet's place order, hence the indices from joinNet.places.
			Assert.assertEquals(1, u.marking[joinNet.places.indexOf(a)] + u.marking[joinNet.places.indexOf(b)]);
			Assert.assertEquals(1, u.marking[joinNet.places.indexOf(c)]);
		}

		// Two XOR splits, each with its own marked input; in both expected choices second keeps
		// its token, so neither choice fires the second split.
		PetriNet splits = new PetriNet(new File("splits.pnml"));
		Place first = place(splits, 1);
		Place second = place(splits, 1);
		xor(splits, new Place[] { first }, new Place[] { place(splits, 0), place(splits, 0) });
		xor(splits, new Place[] { second }, new Place[] { place(splits, 0), place(splits, 0) });
		WFNet splitsNet = new WFNet(splits);
		choices = new Unfolding(splitsNet).getChoices();
		Assert.assertEquals(2, choices.size());
		for (Unfolding u : choices) {
			Assert.assertEquals(1, u.marking[splitsNet.places.indexOf(second)]);
		}
	}

	private static Transition labelled(PetriNet net, String label, Place[] in, Place[] out) {
		Transition t = xor(net, in, out);
		t.setTransitionType(TRANSITION_TYPE.TRANSITION);
		t.setLabel(label);
		return t;
	}

	/**
	 * A net in which a is followed by two concurrent b has no run that the search can walk; it
	 * fails instead of reporting that every run matches.
	 */
	@Test
	public void wrongContinuationSearchFailsOnAutoconcurrency() throws Exception {
		MetaLabelledPartialOrder meta = writeOrder("a", "b");

		// Marked place, then START_LABEL, then afterStart, then a, which puts tokens on first and
		// second, each enabling its own b.
		PetriNet net = new PetriNet(new File("autoconcurrent.pnml"));
		Place afterStart = place(net, 0);
		Place first = place(net, 0);
		Place second = place(net, 0);
		labelled(net, FoldWorkflowNet.START_LABEL, new Place[] { place(net, 1) }, new Place[] { afterStart });
		labelled(net, "a", new Place[] { afterStart }, new Place[] { first, second });
		labelled(net, "b", new Place[] { first }, new Place[] { place(net, 0) });
		labelled(net, "b", new Place[] { second }, new Place[] { place(net, 0) });

		Vector<LabelledPartialOrder> spec = FoldWorkflowNet.getSpecification(new Vector<>(List.of(meta)));
		Assert.assertThrows(IllegalStateException.class, () -> WrongContinuations.findWrongContinuation(net, spec, null));
	}
}
