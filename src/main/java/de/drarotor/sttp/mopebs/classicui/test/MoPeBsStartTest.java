/*
 * Drives the application's start-up on the JavaFX thread through Fx. The main window is opened,
 * then a saved project is loaded into it. Next, a net editor, an order editor and a node dialog
 * each open as exactly one new window and are closed again. Finally a task rename is committed
 * through the table column's edit handler, and the close button is pressed with a Cancel queued
 * for any dialog; the test checks that the project view stays.
 */
package de.drarotor.sttp.mopebs.classicui.test;

import de.drarotor.sttp.mopebs.classicui.MoPeBs;
import de.drarotor.sttp.mopebs.classicui.logic.lpo.LabelledPartialOrderCanvas;
import de.drarotor.sttp.mopebs.classicui.logic.pnml.WorkflowNetCanvas;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.project.Project;
import de.drarotor.sttp.mopebs.data.project.RequirementTask;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MoPeBsStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Any Stage needs a running toolkit. Fx.start also accepts a toolkit that another test class
	 * has already started.
	 */
	@BeforeClass
	public static void startToolkit() {
		Fx.start();
	}

	/**
	 * Looks up the node with id stackPane in the window's scene and reports whether any of its
	 * children is an instance of the given canvas class. The lookup runs on the FX thread.
	 */
	private static boolean holds(Stage stage, Class<?> canvas) throws Exception {
		return Fx.call(() -> ((Pane) stage.getScene().lookup("#stackPane")).getChildren().stream().anyMatch(canvas::isInstance));
	}

	@Test
	public void startOpensTheMainWindowAndEveryView() throws Exception {
		MoPeBs.debug = true;
		// Fx.opened fails unless start adds exactly one window, so main is the window that start
		// made.
		Stage main = Fx.opened(() -> new MoPeBs().start(new Stage()));
		Assert.assertTrue(Fx.call(main::isShowing));
		Assert.assertTrue(main.getScene().getRoot() instanceof BorderPane);
		MoPeBs mopebs = MoPeBs.getInstance();

		Project project = new Project();
		project.setName("Started");
		project.getRequirementTasks().add(new RequirementTask());
		// Saving first gives the project a file in the test's temporary folder before it is handed
		// to the main window.
		project.saveAs(new File(tmp.getRoot(), "project.xml"));
		Fx.run(() -> mopebs.editProject(project));
		Assert.assertSame(project, mopebs.getCurrentProject());
		Assert.assertEquals("Started", Fx.call(() -> ((TextField) main.getScene().lookup("#projectName")).getText()));

		Stage net = Fx.opened(() -> mopebs.editPetriNet(new PetriNet(new File(tmp.getRoot(), "net.pnml"))));
		Assert.assertTrue(holds(net, WorkflowNetCanvas.class));
		Stage lpo = Fx.opened(() -> mopebs.editLabelledPartialOrder(new LabelledPartialOrder(new File(tmp.getRoot(), "order.lpo"))));
		Assert.assertTrue(holds(lpo, LabelledPartialOrderCanvas.class));
		Stage dialog = Fx.opened(() -> mopebs.showNodeEditDialog(new Place()));
		Assert.assertEquals("Place", Fx.call(() -> ((TextField) dialog.getScene().lookup("#label")).getText()));

		Fx.run(() -> {
			dialog.close();
			lpo.close();
			net.close();
		});

		// An edited task asks before the project closes; Cancel keeps the project view.
		Fx.run(() -> {
			@SuppressWarnings("unchecked")
			TableView<RequirementTask> tasks = (TableView<RequirementTask>) main.getScene().lookup("#tasks");
			@SuppressWarnings("unchecked")
			TableColumn<RequirementTask, String> name = (TableColumn<RequirementTask, String>) tasks.getColumns().get(0);
			// Calls the column's commit handler directly with an event for row 0 of the name
			// column. The task's name changes as an edit would, without opening a cell editor.
			name.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(tasks, new TablePosition<>(tasks, 0, name), TableColumn.editCommitEvent(), "Renamed"));
			// If firing close opens a modal dialog that waits, its nested event loop runs this
			// queued task, which presses Cancel there. If no dialog opens, the task runs
			// afterwards and finds none.
			Fx.pressInDialogsLater("Cancel");
			((Button) main.getScene().lookup("#close")).fire();
		});
		Assert.assertEquals("Renamed", project.getRequirementTasks().get(0).getName());
		// The project name field can still be found, which shows that Cancel left the project view
		// in place.
		Assert.assertNotNull(Fx.call(() -> main.getScene().lookup("#projectName")));
	}
}
