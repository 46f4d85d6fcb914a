/*
 * Controls the start screen shown when no file is open. Each button creates or loads a project, a
 * Petri net or a labelled partial order and hands it to the application for editing. initialize
 * reads the record of recently used files to offer resuming the last project. setVipToolSUV must
 * be called before any handler runs, since every handler goes through the mopebs field.
 */
package de.drarotor.sttp.mopebs.classicui.view;

import de.drarotor.sttp.mopebs.classicui.MoPeBs;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.project.Project;
import de.drarotor.sttp.mopebs.util.LastFiles;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

public class NoFileLayoutController {

    private MoPeBs mopebs;

    @FXML
    private Button resume;
    @FXML
    private Button open;
    @FXML
    private Button coffee;
    @FXML
    private Button repair;

    @FXML
    private void initialize() {
        String name = LastFiles.getInstance().getLastProjectName();
        // A null or empty name disables the resume button instead of showing a label with no name.
        if (name != null && name.length() > 0) {
            resume.setText("Resume Project " + name);
        } else {
            resume.setDisable(true);
        }
    }

    @FXML
    private void handleResume() {
        File file = LastFiles.getInstance().getLastProjectFile();
        // If the last project file is unknown or has been deleted, the click does nothing.
        if (file != null && file.exists()) {
            Project p = Project.load(file);
            mopebs.editProject(p);
        }
    }

    @FXML
    private void handleCoffee() {
        // The example path is relative to the working directory, for example
        // FoldingExample/Coffee.xml on Unix-like systems. A missing file only prints its absolute
        // path to standard error.
        File file = new File("FoldingExample" + File.separatorChar + "Coffee.xml");
        if (file.exists()) {
            Project p = Project.load(file);
            if (p != null) {
                mopebs.editProject(p);
            }
        } else {
            System.err.println("Folding example not found! " + file.getAbsolutePath());
        }
    }

    @FXML
    private void handleRepair() {
        // Works like handleCoffee, but with the repair example file.
        File file = new File("FoldingExample" + File.separatorChar + "RepairExample.xml");
        if (file.exists()) {
            Project p = Project.load(file);
            if (p != null) {
                mopebs.editProject(p);
            }
        } else {
            System.err.println("Folding example not found! " + file.getAbsolutePath());
        }
    }

    @FXML
    private void handleOpenProject() {
        File file = mopebs.openSingleFile("Open Project", "XML files (*.xml)", "*.xml");
        // A cancelled chooser gives null, and a load that returns a null project is ignored.
        if (file != null && file.exists()) {
            Project p = Project.load(file);
            if (p != null) {
                mopebs.editProject(p);
            }
        }
    }

    @FXML
    private void handleNewProject() {
        Project p = Project.createTempProject();
        mopebs.editProject(p);
    }

    @FXML
    private void handleNewPetriNet() {
        PetriNet pn = PetriNet.createTempPetriNet();
        mopebs.editPetriNet(pn);
    }

    @FXML
    private void handleNewLabelledPartialOrder() {
        LabelledPartialOrder lpo = LabelledPartialOrder.createTempLabelledPartialOrder(true);
        mopebs.editLabelledPartialOrder(lpo);
    }

    public void setVipToolSUV(MoPeBs viptool) {
        this.mopebs = viptool;
    }
}
