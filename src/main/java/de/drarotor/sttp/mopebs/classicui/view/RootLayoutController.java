/*
 * Handles the main window menu. Each open action gets a file, either from a dialog or from the
 * LastFiles record, parses it with the matching parser and hands the first project, net or order
 * to the MoPeBs editor. The new actions create temporary objects for the editors instead of
 * reading a file. Loading an XES log turns its traces into words, converts them into labelled
 * partial orders, adds those to the current project (creating one if none is open) and saves.
 * setVipToolSUV must be called before any handler fires.
 */
package de.drarotor.sttp.mopebs.classicui.view;

import de.drarotor.sttp.mopebs.algorithms.wordstolpo.WordsToLpos;
import de.drarotor.sttp.mopebs.classicui.MoPeBs;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.parser.LpoParser;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.parser.PNMLParser;
import de.drarotor.sttp.mopebs.data.project.MetaLabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.project.Project;
import de.drarotor.sttp.mopebs.data.xes.Word;
import de.drarotor.sttp.mopebs.data.xes.WordTree;
import de.drarotor.sttp.mopebs.data.xes.parser.XESParser;
import de.drarotor.sttp.mopebs.util.LastFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javafx.fxml.FXML;

public class RootLayoutController
{
	/**
	 * Null until setVipToolSUV is called; all handlers except handleExit dereference it.
	 */
	private MoPeBs	mopebs	= null;

	@FXML
	private void handleOpenProject()
	{
		File file = mopebs.openSingleFile("Open Project", "XML files (*.xml)", "*.xml");

		if (file != null && file.exists())
		{
			Project project = Project.load(file);

			// A null result from load leaves the current view unchanged, with no message shown.
			if (project != null) mopebs.editProject(project);
		}
	}

	@FXML
	private void handleOpenLastProject()
	{
		File file = LastFiles.getInstance().getLastProjectFile();

		if (file != null && file.exists())
		{
			Project project = Project.load(file);

			if (project != null) mopebs.editProject(project);
		}
	}

	@FXML
	private void handleLoadXES()
	{
		File file = mopebs.openSingleFile("Open XES", "XES files (*.xes)", "*.xes");

		if (file != null && file.exists())
		{
			XESParser parser = new XESParser(file);
			// A failed parse ends the action silently.
			if (!parser.parse()) return;
			
			// Trace, letter and word counts go only to standard output.
			System.out.println(parser.getNumberOfTraces() + " Traces");

			WordTree tree = parser.getWordTree();

			System.out.print(tree.getLetters().size() + " letters: ");

			for (String l : tree.getLetters())
				System.out.print(l + ", ");
			
			System.out.println();

			ArrayList<Word> words = tree.getWords();

			System.out.println(words.size() + " Words:");

			for (Word word : words)
			{
				System.out.println(word + " (" + word.getCount() + ")");
			}
			
			// The lines below read getCurrentProject again, so they depend on editProject making
			// the new temporary project current.
			if(mopebs.getCurrentProject() == null)
				handleNewProject();
			
			ArrayList<LabelledPartialOrder> lpos = WordsToLpos.calculateLpos(tree, mopebs.getCurrentProject());
			System.out.println(lpos.size() + " LPOs created.");
			
			for(LabelledPartialOrder lpo : lpos)
			{
				MetaLabelledPartialOrder metaLpo = new MetaLabelledPartialOrder();
				
				metaLpo.setInfo("Extracted from log " + file.getName());
				metaLpo.setName(lpo.getName());
				// Orders taken from a log are marked as specifications, while the project view
				// adds its own entries as non-specifications.
				metaLpo.setSpecification(true);
				metaLpo.setValid(false);
				// The path comes from the file each generated order carries, so the project
				// records where the converter put it.
				metaLpo.setPath(lpo.getLpoFile().getAbsolutePath());
				
				mopebs.getCurrentProject().getLabelledPartialOrders().add(metaLpo);
			}
			
			// The project is saved right away and the result of save is ignored.
			mopebs.getCurrentProject().save();
		}
	}

	@FXML
	private void handleOpenPetriNet()
	{
		File file = mopebs.openSingleFile("Open Petri Net", "PNML files (*.pnml)", "*.pnml");

		if (file != null && file.exists())
		{
			PNMLParser parser = new PNMLParser(file);
			boolean parsed = parser.parse();

			Vector<PetriNet> nets = parser.getNets();

			// A null net list is treated like an empty one, and both only print to standard error.
			if (parsed && nets != null && !nets.isEmpty())
			{
				// With several nets, only the first is opened, after a warning.
				if (nets.size() > 1) System.err.println(file.getAbsolutePath() + " contains more than one Petri net!");

				mopebs.editPetriNet(nets.firstElement());
			} else System.err.println("No petri net found into " + file.getAbsolutePath());
		}
	}

	@FXML
	private void handleOpenLastPetriNet()
	{
		// Without a recorded file, or if that file no longer exists, nothing happens and nothing
		// is printed.
		File file = LastFiles.getInstance().getLastPetriNet();

		if (file != null && file.exists())
		{
			System.out.println("Opening " + file.getAbsolutePath() + " as Petri net.");

			PNMLParser parser = new PNMLParser(file);
			boolean parsed = parser.parse();

			Vector<PetriNet> nets = parser.getNets();

			if (parsed && nets != null && !nets.isEmpty())
			{
				if (nets.size() > 1) System.err.println(file.getAbsolutePath() + " contains more than one Petri net!");

				mopebs.editPetriNet(nets.firstElement());
			} else System.err.println("No petri net found into " + file.getAbsolutePath());
		}
	}

	@FXML
	private void handleOpenLabelledPartialOrder()
	{
		File file = mopebs.openSingleFile("Open Labelled Partial Order", "LPO files (*.lpo)", "*.lpo");

		if (file != null && file.exists())
		{
			LpoParser parser = new LpoParser(file);
			boolean parsed = parser.parse();

			Vector<LabelledPartialOrder> lpos = parser.getLabelledPartialOrders();

			if (parsed && lpos != null && !lpos.isEmpty())
			{
				if (lpos.size() > 1) System.err.println(file.getAbsolutePath() + " contains more than one labelled partial order!");

				mopebs.editLabelledPartialOrder(lpos.firstElement());
			} else System.err.println("No labelled partial order found into " + file.getAbsolutePath());
		}
	}

	@FXML
	private void handleOpenLastLabelledPartialOrder()
	{
		File file = LastFiles.getInstance().getLastLabelledPartialOrder();

		if (file != null && file.exists())
		{
			System.out.println("Opening " + file.getAbsolutePath() + " as Labelled Partial Order.");

			LpoParser parser = new LpoParser(file);
			boolean parsed = parser.parse();

			Vector<LabelledPartialOrder> lpos = parser.getLabelledPartialOrders();

			if (parsed && lpos != null && !lpos.isEmpty())
			{
				if (lpos.size() > 1) System.err.println(file.getAbsolutePath() + " contains more than one labelled partial order!");

				mopebs.editLabelledPartialOrder(lpos.firstElement());
			} else System.err.println("No labelled partial order found into " + file.getAbsolutePath());
		}
	}

	@FXML
	private void handleNewPetriNet()
	{
		mopebs.editPetriNet(PetriNet.createTempPetriNet());
	}

	@FXML
	private void handleNewProject()
	{
		mopebs.editProject(Project.createTempProject());
	}

	@FXML
	private void handleNewLabelledPartialOrder() {	mopebs.editLabelledPartialOrder(LabelledPartialOrder.createTempLabelledPartialOrder(true)); }

	@FXML
	private void handleExit()
	{
		// Ends the JVM with status 0 at once; the project view's unsaved-changes prompt is not
		// reached from here.
		System.exit(0);
	}

	@FXML
	private void handleAbout()
	{
		mopebs.showAboutDialog();
	}

	/**
	 * Must be called before any menu action that uses the application object.
	 */
	public void setVipToolSUV(MoPeBs viptool) { this.mopebs = viptool; }
}
