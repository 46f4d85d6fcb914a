/*
 * Tests the Petri net and LPO editors by firing synthetic mouse events at their canvases and
 * checking the net or LPO objects afterwards. It then checks that cancelling the close prompt
 * keeps editor windows open, and that the node edit dialog leaves the place unchanged when a field
 * is rejected. Gestures are built from MOVED, PRESSED, DRAGGED, RELEASED and CLICKED events at
 * canvas coordinates; click and drag send no CLICKED event, so tests that need one fire it through
 * mouse.
 */
package de.drarotor.sttp.mopebs.classicui.test;

import de.drarotor.sttp.mopebs.classicui.MoPeBs;
import de.drarotor.sttp.mopebs.classicui.logic.lpo.LabelledPartialOrderCanvas;
import de.drarotor.sttp.mopebs.classicui.logic.lpo.LabelledPartialOrderUIController;
import de.drarotor.sttp.mopebs.classicui.logic.pnml.WorkflowNetCanvas;
import de.drarotor.sttp.mopebs.classicui.logic.pnml.WorkflowNetUIController;
import de.drarotor.sttp.mopebs.classicui.logic.pnml.WorkflowNetUIController.MODE;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.Place;
import de.drarotor.sttp.mopebs.data.pnml.Transition;

import java.io.File;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the Petri net editor and the LPO editor by mouse events on their canvas, as the editor
 * windows join canvas and controller, and the node edit dialog by its fields and save button.
 */
public class EditorsTest {

	@BeforeClass
	public static void startToolkit() {
		Fx.start();
	}

	/**
	 * Screen coordinates equal the canvas ones; the primary or secondary button-down flag is set
	 * to match the button, modifier keys stay up, stillSincePress is true and there is no pick
	 * result.
	 */
	private static void mouse(Canvas canvas, EventType<MouseEvent> type, double x, double y, MouseButton button, int clicks) {
		canvas.fireEvent(new MouseEvent(type, x, y, x, y, button, clicks, false, false, false, false, button == MouseButton.PRIMARY, false,
				button == MouseButton.SECONDARY, false, false, true, null));
	}

	/**
	 * Sends no MOUSE_CLICKED, so handlers bound to clicks are not reached by this gesture.
	 */
	private static void click(Canvas canvas, double x, double y) {
		mouse(canvas, MouseEvent.MOUSE_MOVED, x, y, MouseButton.NONE, 0);
		mouse(canvas, MouseEvent.MOUSE_PRESSED, x, y, MouseButton.PRIMARY, 1);
		mouse(canvas, MouseEvent.MOUSE_RELEASED, x, y, MouseButton.PRIMARY, 1);
	}

	/**
	 * A single DRAGGED event at the end point, with click count 0, lies between press and release.
	 */
	private static void drag(Canvas canvas, double x1, double y1, double x2, double y2) {
		mouse(canvas, MouseEvent.MOUSE_MOVED, x1, y1, MouseButton.NONE, 0);
		mouse(canvas, MouseEvent.MOUSE_PRESSED, x1, y1, MouseButton.PRIMARY, 1);
		mouse(canvas, MouseEvent.MOUSE_DRAGGED, x2, y2, MouseButton.PRIMARY, 0);
		mouse(canvas, MouseEvent.MOUSE_RELEASED, x2, y2, MouseButton.PRIMARY, 1);
	}

	@Test
	public void petriNetEditorAddsConnectsAndFires() throws Exception {
		PetriNet net = new PetriNet(new File("editor.pnml"));
		WorkflowNetCanvas canvas = Fx.call(WorkflowNetCanvas::new);
		WorkflowNetUIController ui = Fx.call(() -> new WorkflowNetUIController(net, canvas, new MoPeBs()));
		Fx.run(() -> {
			// Places at (100, 100), (100, 200) and (300, 100), a transition near (200, 100), then
			// drags from each place to the transition and from the transition to the third place.
			ui.setMode(MODE.PLACE);
			click(canvas, 100, 100);
			click(canvas, 100, 200);
			click(canvas, 300, 100);
			ui.setMode(MODE.TRANSITION);
			click(canvas, 205, 95);
			ui.setMode(MODE.EDGE);
			drag(canvas, 100, 100, 200, 100);
			drag(canvas, 100, 200, 200, 100);
			drag(canvas, 200, 100, 300, 100);
		});
		Assert.assertEquals(3, net.getPlaces().size());
		Transition t = net.getTransitions().get(0);
		// The click at (205, 95) stores the transition at (184, 84).
		Assert.assertEquals(184, t.getX());
		Assert.assertEquals(84, t.getY());
		Place in = net.getPlaces().get(0);
		Place out = net.getPlaces().get(2);
		// Three drags but two edges: the drag from the place at (100, 200) is expected to add
		// none, while the first runs from in to t and the last ends at out.
		Assert.assertEquals(2, net.getEdges().size());
		Assert.assertSame(in, net.getEdges().get(0).getStart());
		Assert.assertSame(t, net.getEdges().get(0).getEnd());
		Assert.assertSame(out, net.getEdges().get(1).getEnd());

		in.setMarking(1);
		Fx.run(() -> {
			// A primary click on the transition in SIMULATE mode fires it, moving the token from
			// in to out.
			ui.setMode(MODE.SIMULATE);
			mouse(canvas, MouseEvent.MOUSE_MOVED, 200, 100, MouseButton.NONE, 0);
			mouse(canvas, MouseEvent.MOUSE_CLICKED, 200, 100, MouseButton.PRIMARY, 1);
		});
		Assert.assertEquals(0, in.getMarking());
		Assert.assertEquals(1, out.getMarking());
		// A secondary click on it moves the token back.
		Fx.run(() -> mouse(canvas, MouseEvent.MOUSE_CLICKED, 200, 100, MouseButton.SECONDARY, 1));
		Assert.assertEquals(1, in.getMarking());
		Assert.assertEquals(0, out.getMarking());

		// In XOR mode a secondary click on the transition opens a window, which is closed right
		// away.
		Stage dialog = Fx.opened(() -> {
			ui.setMode(MODE.XOR);
			mouse(canvas, MouseEvent.MOUSE_CLICKED, 200, 100, MouseButton.SECONDARY, 1);
		});
		Fx.run(dialog::close);

		Fx.run(() -> {
			canvas.setWidth(400);
			canvas.setHeight(300);
			ui.fit();
		});
		// After fitting to 400 by 300, the grid point one GRID_SIZE left of in must map to canvas
		// x 0, within 1.
		Assert.assertEquals(0, ui.graphToCanvasGrid(in.getX() - WorkflowNetUIController.GRID_SIZE, 0).getX(), 1);
	}

	/**
	 * Matches both ends by identity and returns the first such order.
	 */
	private static Optional<Order> order(LabelledPartialOrder lpo, Event start, Event end) {
		return lpo.getOrders().stream().filter(o -> o.getStart() == start && o.getEnd() == end).findFirst();
	}

	@Test
	public void lpoEditorAddsEventsAndOrders() throws Exception {
		LabelledPartialOrder lpo = new LabelledPartialOrder(new File("editor.lpo"));
		LabelledPartialOrderCanvas canvas = Fx.call(LabelledPartialOrderCanvas::new);
		LabelledPartialOrderUIController ui = Fx.call(() -> new LabelledPartialOrderUIController(lpo, canvas, null));
		Fx.run(() -> {
			// Two events, then a drag from the first to the second, the reverse drag, and a click
			// on the first, all in ORDER mode.
			ui.setMode(LabelledPartialOrderUIController.MODE.EVENT);
			click(canvas, 100, 100);
			click(canvas, 200, 100);
			ui.setMode(LabelledPartialOrderUIController.MODE.ORDER);
			drag(canvas, 100, 100, 200, 100);
			drag(canvas, 200, 100, 100, 100);
			click(canvas, 100, 100);
		});
		Assert.assertEquals(2, lpo.getEvents().size());
		Event a = lpo.getEvents().get(0);
		Event b = lpo.getEvents().get(1);
		// The click at x 100 stores the event at x 92.
		Assert.assertEquals(92, a.getX());
		Assert.assertTrue(order(lpo, a, b).get().isUserDrawn());
		Assert.assertTrue(order(lpo, a, b).get().isSkeletton());
		// The reverse drag adds no b-a order, and the click adds no order from a to itself.
		Assert.assertFalse(order(lpo, b, a).isPresent());
		Assert.assertFalse(order(lpo, a, a).isPresent());

		Fx.run(() -> {
			ui.setMode(LabelledPartialOrderUIController.MODE.EVENT);
			click(canvas, 300, 100);
			ui.setMode(LabelledPartialOrderUIController.MODE.ORDER);
			drag(canvas, 200, 100, 300, 100);
		});
		// With a before b and b before c, the a-c order exists but is neither user-drawn nor
		// skeleton, while b-c is skeleton.
		Event c = lpo.getEvents().get(2);
		Assert.assertFalse(order(lpo, a, c).get().isUserDrawn());
		Assert.assertFalse(order(lpo, a, c).get().isSkeletton());
		Assert.assertTrue(order(lpo, b, c).get().isSkeletton());
	}

	@Test
	public void lpoEditorDeletesOrdersOpensTheDialogAndFits() throws Exception {
		LabelledPartialOrder lpo = new LabelledPartialOrder(new File("editor.lpo"));
		LabelledPartialOrderCanvas canvas = Fx.call(LabelledPartialOrderCanvas::new);
		LabelledPartialOrderUIController ui = Fx.call(() -> new LabelledPartialOrderUIController(lpo, canvas, new MoPeBs()));
		Fx.run(() -> {
			ui.setMode(LabelledPartialOrderUIController.MODE.EVENT);
			click(canvas, 100, 100);
			click(canvas, 300, 100);
			ui.setMode(LabelledPartialOrderUIController.MODE.ORDER);
			// Draws a-c, then a secondary press and release at its midpoint (200, 100) removes it,
			// leaving no user-drawn order.
			drag(canvas, 100, 100, 300, 100);
			mouse(canvas, MouseEvent.MOUSE_MOVED, 200, 100, MouseButton.NONE, 0);
			mouse(canvas, MouseEvent.MOUSE_PRESSED, 200, 100, MouseButton.SECONDARY, 1);
			mouse(canvas, MouseEvent.MOUSE_RELEASED, 200, 100, MouseButton.SECONDARY, 1);
		});
		Assert.assertTrue(lpo.getUserDrawnOrders().isEmpty());

		Stage dialog = Fx.opened(() -> {
			ui.setMode(LabelledPartialOrderUIController.MODE.EVENT);
			mouse(canvas, MouseEvent.MOUSE_MOVED, 100, 100, MouseButton.NONE, 0);
			mouse(canvas, MouseEvent.MOUSE_PRESSED, 100, 100, MouseButton.SECONDARY, 1);
			mouse(canvas, MouseEvent.MOUSE_RELEASED, 100, 100, MouseButton.SECONDARY, 1);
			mouse(canvas, MouseEvent.MOUSE_CLICKED, 100, 100, MouseButton.SECONDARY, 1);
		});
		// The secondary gesture on an event opens a window but adds or removes no event.
		Assert.assertEquals(2, lpo.getEvents().size());
		Fx.run(dialog::close);

		Fx.run(() -> {
			canvas.setWidth(400);
			canvas.setHeight(300);
			ui.fit();
		});
		Assert.assertEquals(0, ui.graphToCanvasGrid(lpo.getEvents().get(0).getX() - LabelledPartialOrderUIController.GRID_SIZE, 0).getX(), 1);
	}

	/**
	 * Asks the editor window to close, picks Cancel in the unsaved-changes prompt and tells whether
	 * the window still shows.
	 */
	private static boolean cancelClose(Stage stage) throws Exception {
		Fx.run(() -> {
			Canvas canvas = (Canvas) ((Pane) stage.getScene().lookup("#stackPane")).getChildren().get(0);
			click(canvas, 100, 100);
			Fx.pressInDialogsLater("Cancel");
			stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
		});
		return Fx.call(stage::isShowing);
	}

	@Test
	public void editorsStayOpenWhenClosingIsCancelled() throws Exception {
		MoPeBs mopebs = new MoPeBs();
		Stage net = Fx.opened(() -> mopebs.editPetriNet(new PetriNet(new File("editor.pnml"))));
		Assert.assertTrue(cancelClose(net));
		Stage lpo = Fx.opened(() -> mopebs.editLabelledPartialOrder(new LabelledPartialOrder(new File("editor.lpo"))));
		Assert.assertTrue(cancelClose(lpo));
		Fx.run(() -> {
			lpo.close();
			net.close();
		});
	}

	/**
	 * Types the values into the dialog's fields and fires its save button; an alert that opens is
	 * counted and closed.
	 */
	private static int save(Stage dialog, String[][] values) throws Exception {
		// A one-element array, since a lambda can only change a captured local through an object.
		int[] alerts = { 0 };
		Fx.run(() -> {
			for (String[] value : values) {
				((TextField) dialog.getScene().lookup("#" + value[0])).setText(value[1]);
			}
			// Queued before Save is fired, this runs only after the current work on the FX thread,
			// so it can find an alert that Save opened; it counts each DialogPane window and
			// presses its OK button.
			Platform.runLater(() -> {
				// Iterates over a copy because pressing OK can close a window and change the live
				// list.
				for (Window w : new ArrayList<>(Window.getWindows())) {
					if (w.getScene().getRoot() instanceof DialogPane) {
						alerts[0]++;
						((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
					}
				}
			});
			// Buttons are found by the style class button and picked by their text Save.
			for (Node node : dialog.getScene().getRoot().lookupAll(".button")) {
				if (((Button) node).getText().equals("Save")) {
					((Button) node).fire();
				}
			}
		});
		return alerts[0];
	}

	@Test
	public void nodeEditDialogChangesThePlaceOnlyWhenAllFieldsAreValid() throws Exception {
		Place place = new Place();
		Stage dialog = Fx.opened(() -> new MoPeBs().showNodeEditDialog(place));

		// x "1.5" and width "wide" give one alert, and the label and x keep their old values
		// "Place" and 0, so nothing is applied.
		Assert.assertEquals(1, save(dialog, new String[][] { { "label", "p0" }, { "x", "1.5" }, { "width", "wide" } }));
		Assert.assertEquals("Place", place.getLabel());
		Assert.assertEquals(0, place.getX());

		// With every field valid no alert opens, and all six numbers, the negative offset too,
		// reach the place.
		Assert.assertEquals(0, save(dialog, new String[][] { { "label", "p1" }, { "x", "10" }, { "y", "20" }, { "width", "40" }, { "height", "50" },
				{ "offsetx", "-3" }, { "offsety", "4" } }));
		Fx.run(dialog::close);
		Assert.assertEquals("p1", place.getLabel());
		Assert.assertArrayEquals(new int[] { 10, 20, 40, 50, -3, 4 },
				new int[] { place.getX(), place.getY(), place.getWidth(), place.getHeight(), place.getOffsetX(), place.getOffsetY() });
	}
}
