/*
 * Backs a dialog that edits the label, position, offset and size of one graph node through text
 * fields. setNode fills each field and its prompt with the node's current value. handleSave parses
 * all numeric fields and writes them back only if every one parses. Otherwise it lists each bad
 * field in one error alert and changes nothing. The dialog stays open after saving, and setStage
 * must be called before the close handler runs.
 */
package de.drarotor.sttp.mopebs.classicui.view;

import de.drarotor.sttp.mopebs.data.graph.Node;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class NodeEditDialogController {

    /**
     * Null until setNode runs, which must happen before handleSave.
     */
    private Node node = null;

    private Stage dialogStage = null;

    @FXML
    private TextField label;
    @FXML
    private TextField offsetx;
    @FXML
    private TextField offsety;
    @FXML
    private TextField x;
    @FXML
    private TextField y;
    @FXML
    private TextField width;
    @FXML
    private TextField height;

    @FXML
    private void initialize() {
    }

    @FXML
    private void handleSave() {
        String message = "";

        // These starting values are only placeholders. The node is written only when every field
        // has parsed, and by then each of them has been replaced.
        int offsetX = node.getOffsetX();
        int offsetY = node.getOffsetY();

        int x = node.getX();
        int y = node.getY();

        int width = node.getWidth();
        int height = node.getHeight();

        // Integer.parseInt accepts only an optional sign followed by digits, so empty text,
        // surrounding spaces or "1.5" count as invalid. Each failure adds one line to the message.
        try {
            offsetX = Integer.parseInt(offsetx.getText());
        } catch (NumberFormatException ex) {
            message += "Invalid offset X\n";
        }

        try {
            offsetY = Integer.parseInt(offsety.getText());
        } catch (NumberFormatException ex) {
            message += "Invalid offset Y\n";
        }

        try {
            x = Integer.parseInt(this.x.getText());
        } catch (NumberFormatException ex) {
            message += "Invalid X Coordinate\n";
        }

        try {
            y = Integer.parseInt(this.y.getText());
        } catch (NumberFormatException ex) {
            message += "Invalid Y Coordinate\n";
        }

        try {
            width = Integer.parseInt(this.width.getText());
        } catch (NumberFormatException ex) {
            message += "Invalid width\n";
        }

        try {
            height = Integer.parseInt(this.height.getText());
        } catch (NumberFormatException ex) {
            message += "Invalid height X\n";
        }

        // For example, x = "abc" and width = "40" give the message "Invalid X Coordinate", and the
        // node is left fully unchanged, width included.
        if (message.length() > 0) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Input Validaion Failed!");
            alert.setHeaderText("Some Fields Contain Invalid Values!");
            alert.setContentText(message);
            alert.showAndWait();
        } else {
            // The label is taken exactly as typed, empty text included, with no check.
            node.setLabel(this.label.getText());
            node.setOffsetX(offsetX);
            node.setOffsetY(offsetY);
            node.setX(x);
            node.setY(y);
            node.setWidth(width);
            node.setHeigth(height);
        }
    }

    @FXML
    private void handleClose() {
        dialogStage.close();
    }

    public void setStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public void setNode(Node node) {
        this.node = node;
        // Each prompt text holds the original value, so it shows again when a field is cleared.
        this.label.setText(node.getLabel());
        this.label.setPromptText(node.getLabel());

        this.x.setText(node.getX() + "");
        this.x.setPromptText(node.getX() + "");

        this.y.setText(node.getY() + "");
        this.y.setPromptText(node.getY() + "");

        this.offsetx.setText(node.getOffsetX() + "");
        this.offsetx.setPromptText(node.getOffsetX() + "");

        this.offsety.setText(node.getOffsetY() + "");
        this.offsety.setPromptText(node.getOffsetY() + "");

        this.width.setText(node.getWidth() + "");
        this.width.setPromptText(node.getWidth() + "");

        this.height.setText(node.getHeight() + "");
        this.height.setPromptText(node.getHeight() + "");
    }
}
