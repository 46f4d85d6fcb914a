/*
 * Controls the editor window for one labelled partial order. initialize puts a resizable canvas
 * into the stack pane, and setLabelledPartialOrder then builds the UI controller that draws and
 * edits the order on that canvas. Toolbar handlers pass grid, transitive-closure and skeletton
 * toggles, fitting and layout on to that UI controller, and they mark the order as changed after a
 * layout or an offset reset. Closing asks about unsaved changes and removes the order through the
 * application before the stage closes.
 */
package de.drarotor.sttp.mopebs.classicui.view;

import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.AcyclicEmbedder;
import de.drarotor.sttp.mopebs.classicui.MoPeBs;
import de.drarotor.sttp.mopebs.classicui.logic.lpo.LabelledPartialOrderCanvas;
import de.drarotor.sttp.mopebs.classicui.logic.lpo.LabelledPartialOrderUIController;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.writer.LpoWriter;

import java.io.File;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

public class LpoEditLayoutController {

    /**
     * Both stay null until setLabelledPartialOrder runs, so every handler that uses them depends
     * on that call.
     */
    private LabelledPartialOrder lpo = null;
    private MoPeBs viptool = null;

    @FXML
    private AnchorPane editorPane;
    @FXML
    private StackPane stackPane;
    @FXML
    private ToggleButton event;
    @FXML
    private ToggleButton arc;
    @FXML
    private ToggleButton transitive;
    @FXML
    private ToggleButton skeletton;
    @FXML
    private ToggleButton grid;
    @FXML
    private Button fit;
    @FXML
    private Button save;
    @FXML
    private Button saveas;
    @FXML
    private Button close;
    @FXML
    private Label mousePos;
    @FXML
    private Label viewInfo;

    /**
     * Toggle group shared by the mode buttons, taken from the event button in initialize; its
     * selection decides the editing mode in updateMode.
     */
    private ToggleGroup modeButtons;

    private LabelledPartialOrderCanvas canvas;
    /**
     * Created in setLabelledPartialOrder rather than initialize, because it needs both the order
     * and the canvas.
     */
    private LabelledPartialOrderUIController lpoUI;

    private Stage dialogStage = null;

    @FXML
    private void handleSave() {
        // Writes the order through the writer's own target and clears the changed flag, so closing
        // afterwards does not prompt.
        LpoWriter writer = new LpoWriter(lpo);
        writer.save();
        lpoUI.setChanged(false);
    }

    @FXML
    private void handleSaveAs() {
        File file = viptool.saveFile("Save Petri Net", "PNML files (*.lpo)", "*.lpo");
        // A cancelled chooser returns null, and then nothing is written.
        if (file != null) {
            // Appends the extension when it is missing: "net" becomes "net.lpo". The check is
            // case-sensitive, so "net.LPO" becomes "net.LPO.lpo".
            if (!file.getName().endsWith(".lpo")) {
                file = new File(file.getParentFile(), file.getName() + ".lpo");
            }
            LpoWriter writer = new LpoWriter(lpo, file);
            writer.save();
        }
    }

    @FXML
    private void handleLayout() {
        // Recomputes node positions of the order in place with the acyclic embedder, then flags
        // the order as changed so the close prompt appears.
        AcyclicEmbedder.layout(lpo);
        lpoUI.setChanged(true);
    }

    @FXML
    private void handleResetOffsets() {
        // Sets both offsets of each event to zero and leaves the other event data as it is.
        lpo.getEvents().parallelStream().forEach(e -> {
            e.setOffsetX(0);
            e.setOffsetY(0);
        });
        lpoUI.setChanged(true);
    }

    @FXML
    private void handleGrid() {
        // The grid, transitive and skeletton handlers pass on the button's current selected state,
        // so after each click the view matches the toggle.
        lpoUI.setGrid(grid.isSelected());
    }

    @FXML
    private void handleTransitive() {
        lpoUI.setDrawTransitiveClosure(transitive.isSelected());
    }

    @FXML
    private void handleSkeletton() {
        lpoUI.setDrawSkeletton(skeletton.isSelected());
    }

    // The Handler to initialize the scene
    @FXML
    private void initialize() {
        canvas = new LabelledPartialOrderCanvas();
        stackPane.getChildren().add(canvas);
        AnchorPane.setTopAnchor(canvas, 100.0);
        AnchorPane.setBottomAnchor(canvas, 100.0);
        AnchorPane.setLeftAnchor(canvas, 10.0);
        AnchorPane.setRightAnchor(canvas, 10.0);
        // Binding both dimensions to the stack pane makes the canvas resize whenever the pane
        // does.
        canvas.widthProperty().bind(stackPane.widthProperty());
        canvas.heightProperty().bind(stackPane.heightProperty());

        // The group is the one given to the event button in the FXML.
        modeButtons = event.getToggleGroup();

        loadButtonIcons();
    }

    private void loadButtonIcons() {
        // The event button gets a drawn 16x16 grey square with the graphnode style class instead
        // of an image.
        Rectangle eventRect = new Rectangle(0, 0, 16, 16);
        eventRect.setSmooth(true);
        eventRect.setFill(Color.GREY);
        eventRect.setStroke(Color.BLACK);
        eventRect.setStrokeWidth(2.0);
        eventRect.getStyleClass().add("graphnode");
        event.setGraphic(eventRect);
        event.setText("");
        event.setPadding(new Insets(20, 20, 20, 20));
        event.setTooltip(new Tooltip("Add new events with mouse clicking."));
        // Each icon is loaded in its own guarded block. When a resource is missing,
        // getResourceAsStream yields null and the Image constructor throws NullPointerException.
        // That button then keeps its FXML text and gets no tooltip, while the other buttons still
        // get their icons.
        try {
            Image image = new Image(MoPeBs.class.getResourceAsStream("resources/arc.png"));
            arc.setGraphic(new ImageView(image));
            arc.setText("");
            arc.setTooltip(new Tooltip("Add new arcs with mouse dragging."));
        } catch (NullPointerException ex) {
        }
        try {
            Image image = new Image(MoPeBs.class.getResourceAsStream("resources/skeletton.png"));
            skeletton.setGraphic(new ImageView(image));
            skeletton.setText("");
            skeletton.setTooltip(new Tooltip("Enable/Disable show skeletton."));
        } catch (NullPointerException ex) {
        }
        try {
            Image image = new Image(MoPeBs.class.getResourceAsStream("resources/transitive.png"));
            transitive.setGraphic(new ImageView(image));
            transitive.setText("");
            transitive.setTooltip(new Tooltip("Enable/Disable show transitive closure."));
        } catch (NullPointerException ex) {
        }
        try {
            Image image = new Image(MoPeBs.class.getResourceAsStream("resources/grid.png"));
            grid.setGraphic(new ImageView(image));
            grid.setText("");
            grid.setTooltip(new Tooltip("Enable/Disable grid for graph nodes."));
        } catch (NullPointerException ex) {
        }
        try {
            Image image = new Image(MoPeBs.class.getResourceAsStream("resources/fit.png"));
            fit.setGraphic(new ImageView(image));
            fit.setText("");
            fit.setTooltip(new Tooltip("Fit Petri net to screen size."));
        } catch (NullPointerException ex) {
        }
    }

    @FXML
    private void handleClose() {
        // Only an order with unsaved changes prompts. "Yes" saves and then closes, "No" closes
        // without saving, and "Cancel" returns and leaves the window open.
        if (lpoUI.isChanged()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Viptool Edit Petri Net " + lpo.getName());
            alert.setHeaderText("Petri Net Was Changed!");
            alert.setContentText("The Petri net contains unsaved changes. Do you want to save before closing?");

            ButtonType yes = new ButtonType("Yes");
            ButtonType no = new ButtonType("No");
            ButtonType cancel = new ButtonType("Cancel");

            alert.getButtonTypes().setAll(new ButtonType[]{yes, no, cancel});

            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == yes) {
                this.handleSave();
            } else if (result.get() == cancel) {
                return;
            }
        }
        // The application is told to drop this order before its stage closes.
        viptool.closeLabelledPartialOrder(lpo);
        dialogStage.close();
    }

    @FXML
    private void handleModeButton() {
        updateMode();
    }

    @FXML
    private void handleFit() {
        lpoUI.fit();
    }

    /**
     * Must be called after FXML loading, because the UI controller needs the canvas created in
     * initialize. It then links the two info labels and applies the mode of the current toggle.
     */
    public void setLabelledPartialOrder(LabelledPartialOrder lpo, MoPeBs viptool) {
        this.viptool = viptool;
        this.lpo = lpo;
        this.lpoUI = new LabelledPartialOrderUIController(lpo, canvas, viptool);
        lpoUI.setInfoLabels(viewInfo, mousePos);
        updateMode();
    }

    private void updateMode() {
        // With no toggle selected, for example on first open, the arc button is selected and order
        // mode is used. A selected toggle that is neither event nor arc leaves the mode as it was.
        Toggle toggle = modeButtons.getSelectedToggle();
        if (toggle != null) {
            if (toggle.equals(this.event)) {
                lpoUI.setMode(LabelledPartialOrderUIController.MODE.EVENT);
            } else if (toggle.equals(this.arc)) {
                lpoUI.setMode(LabelledPartialOrderUIController.MODE.ORDER);
            }
        } else {
            modeButtons.selectToggle(this.arc);
            lpoUI.setMode(LabelledPartialOrderUIController.MODE.ORDER);
        }
    }

    public void setStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
        // The window's close button goes through handleClose, so the unsaved-changes prompt
        // appears there as well. The request is consumed, so after "Cancel" the window stays open.
        this.dialogStage.setOnCloseRequest(windowEvent -> {
            windowEvent.consume();
            this.handleClose();
        });
    }
}
