/*
 * Controller for the JavaFX window that edits one Petri net. FXML injects the controls and calls
 * initialize(), which creates the drawing canvas. The caller then calls setStage() and
 * setPetriNet(), which builds the WorkflowNetUIController that all mode, key, grid, fit and save
 * handlers work through. Because of that, handlers touching petriNetUI expect setPetriNet() to
 * have run first. The UI controller's changed flag links editing to saving and to the close
 * prompt.
 */
package de.drarotor.sttp.mopebs.classicui.view;

import de.drarotor.sttp.mopebs.classicui.MoPeBs;
import de.drarotor.sttp.mopebs.classicui.logic.pnml.WorkflowNetCanvas;
import de.drarotor.sttp.mopebs.classicui.logic.pnml.WorkflowNetUIController;
import de.drarotor.sttp.mopebs.classicui.logic.pnml.WorkflowNetUIController.MODE;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.writer.PNMLWriter;

import java.io.File;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

public class PetriNetEditLayoutController {
	/**
	 * The edited net and the owning application; both are set by setPetriNet().
	 */
	private PetriNet	          petriNet	   = null;
	private MoPeBs            viptool	= null;

	@FXML
	private AnchorPane	                editorPane;
	@FXML
	private StackPane	                  stackPane;
	@FXML
	private ToggleButton	              transition;
	@FXML
	private ToggleButton	              xor;
	@FXML
	private ToggleButton	              and;
	@FXML
	private ToggleButton	              place;
	@FXML
	private ToggleButton	              edge;
	@FXML
	private ToggleButton	              token;
	@FXML
	private ToggleButton	              simulate;
	@FXML
	private ToggleButton	              grid;
	@FXML
	private ToggleButton	              showPlaces;
	@FXML
	private Button	                    fit;
	@FXML
	private Button	                    save;
	@FXML
	private Button	                    saveas;
	@FXML
	private Button	                    close;
	@FXML
	private Label	                      mousePos;
	@FXML
	private Label	                      viewInfo;

	/**
	 * Taken from the transition button's group in initialize(); updateMode() reads the selected
	 * toggle from it.
	 */
	private ToggleGroup	                modeButtons;

	private WorkflowNetCanvas	          canvas;
	private WorkflowNetUIController	    petriNetUI;
	/**
	 * Set by setStage() and closed by handleClose() after the net is released.
	 */
	private Stage	                      dialogStage	 = null;




	public void setStage(Stage dialogStage) {
		this.dialogStage = dialogStage;
		// Key events of every type go to the UI controller, so keyboard editing works whichever
		// control has focus.
		dialogStage.addEventHandler(KeyEvent.ANY, e -> handleKeyEvent(e));
		// Closing the window goes through handleClose(), so unsaved changes are prompted for on
		// every close path. The request is consumed; handleClose() closes the stage itself.
		dialogStage.setOnCloseRequest(e -> {
			e.consume();
			handleClose();
		});
	}

	private void handleKeyEvent(KeyEvent e) {
		// Keys can arrive before setPetriNet() has created the UI controller; those events are
		// dropped.
		if (petriNetUI != null) {
			petriNetUI.handle(e);
		}
	}

	@FXML
	private void handleSave() {
		// Uses the single-argument PNMLWriter, so PNMLWriter decides the target. Clearing the
		// changed flag afterwards stops handleClose() from prompting again.
		PNMLWriter writer = new PNMLWriter(petriNet);
		writer.save();
		petriNetUI.setChanged(false);

	}

	@FXML
	private void handleSaveAs() {
		// A null result means no file was chosen, and nothing is written.
		File file = viptool.saveFile("Save Petri Net", "PNML files (*.pnml)", "*.pnml");
		if (file != null) {
			// The extension check is case-sensitive: "net" becomes "net.pnml", while "net.pnml" is
			// kept as it is.
			if (!file.getName().endsWith(".pnml")) {
				file = new File(file.getParentFile(), file.getName() + ".pnml");
			}
			// The changed flag is left as it was here, so a later close still prompts if it was
			// set.
			PNMLWriter writer = new PNMLWriter(petriNet, file);
			writer.save();
		}
	}

	@FXML
	private void handleShowPlaces() {
		petriNetUI.showPlaces(showPlaces.isSelected());
	}

	@FXML
	private void handleResetOffsets() {
		// Clears the manual offsets of every transition, place and edge; each element is reset
		// independently of the others.
		petriNet.getTransitions().parallelStream().forEach(t -> {
			t.setOffsetX(0);
			t.setOffsetY(0);
		});
		petriNet.getPlaces().parallelStream().forEach(p -> {
			p.setOffsetX(0);
			p.setOffsetY(0);
		});
		petriNet.getEdges().parallelStream().forEach(e -> {
			e.setOffsetX(0);
			e.setOffsetY(0);
		});
		// Marks the net as changed so the reset counts as an unsaved edit.
		petriNetUI.setChanged(true);
	}

	@FXML
	private void handleGrid() {

		petriNetUI.setGrid(grid.isSelected());

	}

	@FXML
	private void initialize() {
		// The canvas is created here because setPetriNet() passes it to the UI controller.
		canvas = new WorkflowNetCanvas();
		stackPane.getChildren().add(canvas);
		AnchorPane.setTopAnchor(canvas, 100.0);
		AnchorPane.setBottomAnchor(canvas, 100.0);
		AnchorPane.setLeftAnchor(canvas, 10.0);
		AnchorPane.setRightAnchor(canvas, 10.0);
		// Binding the size to the stack pane makes the canvas follow window resizes.
		canvas.widthProperty().bind(stackPane.widthProperty());
		canvas.heightProperty().bind(stackPane.heightProperty());
		modeButtons = transition.getToggleGroup();
		loadButtonIcons();

	}

	/**
	 * For the image buttons, a missing resource gives a null stream, which the Image constructor
	 * rejects with a NullPointerException. Catching it leaves that button with its FXML text and
	 * no tooltip.
	 */
	private void loadButtonIcons() {
		try {
			Image icon = new Image(MoPeBs.class.getResourceAsStream("resources/arc.png"));
			edge.setGraphic(new ImageView(icon));
			edge.setText("");
			edge.setTooltip(new Tooltip("Add new edges with mouse dragging."));
		} catch (NullPointerException e) {

		}

		// The paddings make buttons come out about the same size. The 32-pixel rectangle plus a
		// 2-pixel stroke and 12+12 padding gives about 58 pixels. The 12-pixel token with its
		// stroke and 22+22 padding gives about 58 as well.
		Rectangle rectangle = new Rectangle(0, 0, 32, 32);
		rectangle.setSmooth(true);
		rectangle.setFill(Color.WHITE);
		rectangle.setStroke(Color.BLACK);
		rectangle.setStrokeWidth(2);
		rectangle.getStyleClass().add("graphnode");
		transition.setGraphic(rectangle);
		transition.setText("");
		transition.setPadding(new Insets(12, 12, 12, 12));
		transition.setTooltip(new Tooltip("Add new transitions with mouse clicking."));

		xor.setText("XOR");
		xor.setPadding(new Insets(21, 12, 21, 12));
		xor.setTooltip(new Tooltip("Add new XOR with mouse clicking."));

		and.setText("AND");
		and.setPadding(new Insets(21, 12, 21, 12));
		and.setTooltip(new Tooltip("Add new AND with mouse clicking."));

		Circle circle = new Circle(0, 0, 16);
		circle.setSmooth(true);
		circle.setFill(Color.WHITE);
		circle.setStroke(Color.BLACK);
		circle.setStrokeWidth(2);
		circle.getStyleClass().add("graphnode");
		place.setGraphic(circle);
		place.setText("");
		place.setPadding(new Insets(12, 12, 12, 12));
		place.setTooltip(new Tooltip("Add new places with mouse clicking."));

		Circle tok = new Circle(0, 0, 6);
		tok.setSmooth(true);
		tok.setFill(Color.BLACK);
		tok.setStroke(Color.BLACK);
		tok.setStrokeWidth(2);
		tok.getStyleClass().add("graphnode");
		token.setGraphic(tok);
		token.setText("");
		token.setPadding(new Insets(22, 22, 22, 22));
		token.setTooltip(new Tooltip("Set token count with scrolling."));
		// The token button is hidden. It still belongs to the toggle logic in updateMode().
		token.setVisible(false);

		try {
			Image icon = new Image(MoPeBs.class.getResourceAsStream("resources/simulate.png"));
			simulate.setGraphic(new ImageView(icon));
			simulate.setText("");
			simulate.setTooltip(new Tooltip("Simulate Petri net."));
		} catch (NullPointerException e) {}
		// Simulate is hidden, yet updateMode() selects it whenever no mode toggle is selected.
		simulate.setVisible(false);

		try {
			Image icon = new Image(MoPeBs.class.getResourceAsStream("resources/grid.png"));
			grid.setGraphic(new ImageView(icon));
			grid.setText("");
			grid.setTooltip(new Tooltip("Enable/Disable grid for graph nodes."));
		} catch (NullPointerException e) {}

		try {
			Image icon = new Image(MoPeBs.class.getResourceAsStream("resources/fit.png"));
			fit.setGraphic(new ImageView(icon));
			fit.setText("");
			fit.setTooltip(new Tooltip("Fit Petri net to screen size."));
		} catch (NullPointerException e) {}

	}


	@FXML
	private void handleClose() {
		// Yes saves and then closes. No closes without saving. Cancel returns and leaves the
		// window open.
		if (petriNetUI.isChanged()) {
			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.setTitle("Viptool Edit Petri Net " + petriNet.getName());
			alert.setHeaderText("Petri Net Was Changed!");
			alert.setContentText("The Petri net contains unsaved changes. Do you want to save before closing?");

			ButtonType yes = new ButtonType("Yes");
			ButtonType no = new ButtonType("No");
			ButtonType cancel = new ButtonType("Cancel");

			alert.getButtonTypes().setAll(yes, no, cancel);

			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == yes) {
				handleSave();
			} else if (result.get() == cancel) {
				return;
			}

		}
		// The application is told the net is closed before the stage goes away.
		viptool.closePetriNet(petriNet);
		dialogStage.close();
	}

	@FXML
	private void handleModeButton() {
		updateMode();
	}

	@FXML
	private void handleFit() {
		petriNetUI.fit();
	}

	/**
	 * Must run after FXML loading, because the canvas only exists once initialize() has run. The
	 * final updateMode() applies whichever mode button is already selected.
	 */
	public void setPetriNet(PetriNet petriNet, MoPeBs viptool) {
		this.viptool = viptool;
		this.petriNet = petriNet;
		petriNetUI = new WorkflowNetUIController(petriNet, canvas, viptool);
		petriNetUI.setInfoLabels(viewInfo, mousePos);
		updateMode();
	}

	private void updateMode() {
		// Clicking the already-selected mode button clears the group's selection. For example,
		// deselecting place gives null here, so simulate is selected and the mode becomes
		// SIMULATE.
		Toggle toggle = modeButtons.getSelectedToggle();
		if (toggle != null) {
			// A selected toggle that matches none of these buttons leaves the current mode
			// unchanged.
			if (toggle.equals(transition)) {
				petriNetUI.setMode(MODE.TRANSITION);
			} else if (toggle.equals(xor)) {
        petriNetUI.setMode(MODE.XOR);
      } else if (toggle.equals(and)) {
        petriNetUI.setMode(MODE.AND);
      } else if (toggle.equals(place)) {
				petriNetUI.setMode(MODE.PLACE);
			} else if (toggle.equals(edge)) {
				petriNetUI.setMode(MODE.EDGE);
			} else if (toggle.equals(token)) {
				petriNetUI.setMode(MODE.TOKEN);
			} else if (toggle.equals(simulate)) {
				petriNetUI.setMode(MODE.SIMULATE);
			}

		} else {
			modeButtons.selectToggle(simulate);
			petriNetUI.setMode(MODE.SIMULATE);
		}
	}
}
