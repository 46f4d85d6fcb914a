/*
 * Controller for a dialog that shows an image loaded next to the MoPeBs class. The image is set in
 * initialize, and setStage must run before the close handler can close the window.
 */
package de.drarotor.sttp.mopebs.classicui.view;

import de.drarotor.sttp.mopebs.classicui.MoPeBs;

import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class AboutDialogController {

    private Stage dialogStage=null;

    @FXML
    private ImageView image;

    @FXML
    private void handleClose() {
        dialogStage.close();
    }

    @FXML
    private void initialize() {
        image.setImage(new Image(MoPeBs.class.getResourceAsStream("MoPeBsCheetah.png")));
    }

    public void setStage(Stage dialogStage) {
        this.dialogStage=dialogStage;
    }


}
