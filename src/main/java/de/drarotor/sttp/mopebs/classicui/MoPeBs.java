/*
 * Main JavaFX application that owns the primary window and opens every other view. main reads the
 * command-line flags and launches the toolkit, which calls start. start optionally redirects
 * console output to temporary log files, builds the root layout, shows the empty-file view and
 * opens a bundled example project if one is found. Each edit or dialog method loads its FXML view,
 * hands this instance to the view's controller and shows the result, either in the center of the
 * root layout or in a window owned by the primary stage. Open Petri nets and LPOs are tracked in
 * maps from model object to their window until their close method removes them.
 */
package de.drarotor.sttp.mopebs.classicui;

import de.drarotor.sttp.mopebs.classicui.view.AboutDialogController;
import de.drarotor.sttp.mopebs.classicui.view.LpoEditLayoutController;
import de.drarotor.sttp.mopebs.classicui.view.NoFileLayoutController;
import de.drarotor.sttp.mopebs.classicui.view.NodeEditDialogController;
import de.drarotor.sttp.mopebs.classicui.view.PetriNetEditLayoutController;
import de.drarotor.sttp.mopebs.classicui.view.ProjectLayoutController;
import de.drarotor.sttp.mopebs.classicui.view.RootLayoutController;
import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.project.Project;
import de.drarotor.sttp.mopebs.util.LastFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class MoPeBs extends Application {

	/**
	 * Set by main before launch, so start sees it: when true, console streams are left alone
	 * instead of being redirected to log files.
	 */
	public static boolean debug = false;
	
	/**
	 * Assigned in start, so getInstance returns null until the toolkit has started the
	 * application.
	 */
	private static MoPeBs mopebs = null;
	
	public static MoPeBs getInstance() {
		return mopebs;
	}
	
	private Stage primaryStage;
	private BorderPane rootLayout;
	
	private Project currentProject = null;
		
	/**
	 * Each open editor window keyed by the model it edits; opening the same net or LPO again
	 * replaces the stored stage, and closePetriNet or closeLabelledPartialOrder removes the entry.
	 */
	private ObservableMap<PetriNet,Stage> loadedPetriNets = FXCollections.observableHashMap();
	private ObservableMap<LabelledPartialOrder,Stage> loadedLabelledPartialOrders = FXCollections.observableHashMap();
	
	public void start(Stage primaryStage) {
		mopebs = this;
	
		// Each stream goes to its own new temp file. The path of the output log is printed before
		// System.out is replaced, so it still reaches the original console.
		if (!debug) {
			try {
				File errFile =  File.createTempFile("mopebsError", ".log");
				FileOutputStream es = new FileOutputStream(errFile);
				PrintStream pes = new PrintStream(es);
				System.setErr( pes );
				System.out.println("Error stream redirected to " + errFile.getAbsolutePath());
			} catch (IOException e) {
				System.err.println("Redirection of error stream failed!");
				e.printStackTrace();
			}
			try {
				File outFile =  File.createTempFile("mopebsOut", ".log");
				FileOutputStream os = new FileOutputStream(outFile);
				PrintStream pos = new PrintStream(os);
				System.out.println("Output stream redirected to " + outFile.getAbsolutePath());
				System.setOut(pos);
			} catch (IOException e) {
				System.err.println("Redirection of error stream failed!");
				e.printStackTrace();
			}
		}
		
		
		this.primaryStage = primaryStage;
		this.primaryStage.setTitle("MoPeBs Cheetah - Folding or Partially Ordered Runs into Workflow Nets");
		
		primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream( "MoPeBsCheetah.png" )));
		
		// The root layout must exist before showNoFileLayout and editProject, because both place
		// their view with rootLayout.setCenter.
		initRootLayout();
		showNoFileLayout();
		
		
		// Relative path, so the example is only found when the program runs from a directory that
		// contains the FoldingExample folder; a missing file or a null result from Project.load
		// leaves the empty-file view showing.
		File file = new File("FoldingExample"+File.separatorChar+"Coffee.xml");
		if (file.exists()) {
			Project project = Project.load(file);
	
			if (project!=null) {
				editProject(project);
			}
		} else {
			System.err.println("Folding example not found! " + file.getAbsolutePath());
		}
	}
	
	/**
	 * If the FXML fails to load, the exception is only printed, rootLayout stays null and later
	 * setCenter calls will fail.
	 */
	public void initRootLayout() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MoPeBs.class.getResource("view/RootLayout.fxml"));
			rootLayout = loader.load();
			RootLayoutController controller = loader.getController();
			controller.setVipToolSUV(this);
			Scene scene = new Scene(rootLayout);
			primaryStage.setScene(scene);
			primaryStage.setWidth(1000);
			primaryStage.setHeight(900);
			primaryStage.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the current project first, so getCurrentProject returns null while this view is
	 * shown.
	 */
	public void showNoFileLayout() {
		currentProject = null;
		
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MoPeBs.class.getResource("view/NoFileLayout.fxml"));
			AnchorPane noFileLayout = loader.load();
			rootLayout.setCenter(noFileLayout);
			NoFileLayoutController controller = loader.getController();
			controller.setVipToolSUV(this);
	
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Application-modal, so other windows are blocked while it is open, but show returns at once
	 * instead of waiting for the dialog to close.
	 */
	public void showNodeEditDialog(Node node) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MoPeBs.class.getResource("view/NodeEditDialog.fxml"));
			AnchorPane page = loader.load();

			Stage dialogStage = new Stage();
			dialogStage.setTitle("VipTool: Edit node "+node.getLabel());
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			dialogStage.initOwner(primaryStage);

			Scene scene = new Scene(page);
			dialogStage.setScene(scene);

			NodeEditDialogController controller = loader.getController();
			controller.setStage(dialogStage);

			controller.setNode(node);
			dialogStage.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * currentProject is set and the project is recorded in LastFiles only after the view loads; if
	 * loading throws, the previous project stays current.
	 */
	public void editProject(Project project) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MoPeBs.class.getResource("view/ProjectLayout.fxml"));
			AnchorPane projectLayout = loader.load();
			rootLayout.setCenter(projectLayout);
			ProjectLayoutController controller = loader.getController();
			controller.setVipToolSUV(this);
			controller.setProject(project);
			currentProject=project;
			LastFiles.getInstance().setLastProject(project.getProjectFile(), project.getName());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-modal window, so several nets can be edited side by side; the window is registered in
	 * loadedPetriNets before it is shown.
	 */
	public void editPetriNet(PetriNet petriNet) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MoPeBs.class.getResource("view/PetriNetEditLayout.fxml"));
			AnchorPane petriNetEditLayout = loader.load();
			Stage dialogStage = new Stage();
			dialogStage.setTitle("VipTool: Edit Petri Net "+petriNet.getName());
			dialogStage.initModality(Modality.NONE);
			dialogStage.initOwner(primaryStage);
			Scene scene = new Scene(petriNetEditLayout);
			dialogStage.setScene(scene);
			PetriNetEditLayoutController controller = loader.getController();
			controller.setPetriNet(petriNet,this);
			controller.setStage(dialogStage);
			LastFiles.getInstance().setLastPetriNet(petriNet.getPnmlFile());
			loadedPetriNets.put(petriNet, dialogStage);
			dialogStage.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Mirrors editPetriNet for LPOs: non-modal window, recorded in LastFiles and registered in
	 * loadedLabelledPartialOrders.
	 */
	public void editLabelledPartialOrder(LabelledPartialOrder lpo) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MoPeBs.class.getResource("view/LpoEditLayout.fxml"));
			AnchorPane lpoEditLayout = loader.load();
			Stage dialogStage = new Stage();
			dialogStage.setTitle("VipTool: Edit LPO "+lpo.getName());
			dialogStage.initModality(Modality.NONE);
			dialogStage.initOwner(primaryStage);
			Scene scene = new Scene(lpoEditLayout);
			dialogStage.setScene(scene);
			LpoEditLayoutController controller = loader.getController();
			controller.setLabelledPartialOrder(lpo, this);
			controller.setStage(dialogStage);
			LastFiles.getInstance().setLastLabelledPartialOrder(lpo.getLpoFile());
			loadedLabelledPartialOrders.put(lpo, dialogStage);
			dialogStage.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Window-modal and showAndWait, so only the primary stage is blocked and this call returns
	 * when the dialog closes.
	 */
	public void showAboutDialog() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MoPeBs.class.getResource("view/AboutDialog.fxml"));
			AnchorPane page = loader.load();

			Stage dialogStage = new Stage();
			dialogStage.setTitle("MoPeBs Cheetah About");
			dialogStage.initModality(Modality.WINDOW_MODAL);
			dialogStage.initOwner(primaryStage);

			Scene scene = new Scene(page);
			dialogStage.setScene(scene);

			AboutDialogController controller = loader.getController();
			controller.setStage(dialogStage);

			dialogStage.showAndWait();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the user cancels the chooser; callers must check before iterating.
	 */
	public List<File> openMultipleFiles(String title, String extenstionDesc, String extension) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(title);
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(extenstionDesc,extension);
		fileChooser.getExtensionFilters().add(extFilter);
		return fileChooser.showOpenMultipleDialog(primaryStage);
	}
	
	/**
	 * Returns null when the user cancels the chooser.
	 */
	public File openSingleFile(String title, String extenstionDesc, String extension) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(title);
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(extenstionDesc,extension);
		fileChooser.getExtensionFilters().add(extFilter);
		return fileChooser.showOpenDialog(primaryStage);
	}
	
	/**
	 * Returns null when the user cancels; the chosen file is not created or written here.
	 */
	public File saveFile(String title, String extenstionDesc, String extension) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(title);
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(extenstionDesc,extension);
		fileChooser.getExtensionFilters().add(extFilter);
		return fileChooser.showSaveDialog(primaryStage);
	}

	public Project getCurrentProject() {
		return currentProject;
	}

	public static void main(String[] args) {
		// Every argument is checked, so "--debug" may appear anywhere; other arguments are ignored
		// here but still passed to launch.
		for (String arg : args) {
			if (arg.equals("--debug")) {
				debug = true;
				System.out.println("MoPeBs started in debug mode!");
			}
		}
		launch(args);
	}

	public void closePetriNet(PetriNet net) {
		loadedPetriNets.remove(net);
	}

	public void closeLabelledPartialOrder(LabelledPartialOrder lpo) {
		loadedLabelledPartialOrders.remove(lpo);
	}
	
}
