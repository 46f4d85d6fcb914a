/*
 * Drives the JavaFX view of one open project. It binds the project's name, description,
 * requirement tasks, labelled partial order entries and Petri net entries to text fields and
 * tables, and keeps a single dirty flag for unsaved edits. The FXML loader calls initialize first,
 * and then setVipToolSUV and setProject must be called before any handler runs. Every add, remove,
 * cell edit and fold sets the flag, save clears it only when the project reports success, and
 * handleClose checks it before leaving. Double-clicking a row locates the referenced file, parses
 * it and passes the first result to the application's editor.
 */
package de.drarotor.sttp.mopebs.classicui.view;

import de.drarotor.sttp.mopebs.algorithms.fold.fold.FoldWorkflowNet;
import de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.RevisedFoldWorkflowNet;
import de.drarotor.sttp.mopebs.classicui.MoPeBs;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.parser.LpoParser;
import de.drarotor.sttp.mopebs.data.lpo.writer.LpoWriter;
import de.drarotor.sttp.mopebs.data.pnml.PetriNet;
import de.drarotor.sttp.mopebs.data.pnml.parser.PNMLParser;
import de.drarotor.sttp.mopebs.data.project.MetaLabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.project.MetaPetriNet;
import de.drarotor.sttp.mopebs.data.project.Project;
import de.drarotor.sttp.mopebs.data.project.RequirementTask;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class ProjectLayoutController
{
	@FXML
	private TextField						projectName;

	@FXML
	private TextArea						projectDescription;

	@FXML
	private Button							save;

	@FXML
	private Button							saveas;

	@FXML
	private Button							close;

	@FXML
	private Button							removePetriNet;

	@FXML
	private Button							importLpo;

	@FXML
	private Button							addLpo;

	@FXML
	private Button							removeLpo;

	@FXML
	private Button							foldLpos;

	@FXML
	private Button							revisedFoldLpos;

	@FXML
	private TextField						taskNameField;

	@FXML
	private TextField						taskInfoField;

	@FXML
	private Button							removeTask;

	@FXML
	private TableView<RequirementTask>		tasks;

	@FXML
	private TableColumn<RequirementTask, String>	taskName;

	@FXML
	private TableColumn<RequirementTask, String>	taskDescription;

	@FXML
	private TableView<MetaPetriNet>			petriNets;

	@FXML
	private TableColumn<MetaPetriNet, String>	petriNetName;

	@FXML
	private TableColumn<MetaPetriNet, Boolean>	petriNetModel;

	@FXML
	private TableColumn<MetaPetriNet, String>	petriNetPath;

	@FXML
	private TableColumn<MetaPetriNet, String>	petriNetInfo;

	@FXML
	private TableView<MetaLabelledPartialOrder>			labelledPartialOrders;

	@FXML
	private TableColumn<MetaLabelledPartialOrder, String>	labelledPartialOrderName;

	@FXML
	private TableColumn<MetaLabelledPartialOrder, String>	labelledPartialOrderPath;

	@FXML
	private TableColumn<MetaLabelledPartialOrder, String>	labelledPartialOrderInfo;

	/**
	 * Stays null until setProject runs, and every handler dereferences it without a check, so the
	 * controller is unusable before that call.
	 */
	private Project			project	= null;

	private MoPeBs			mopebs	= null;

	/**
	 * Covers list and cell edits only; edits in the name and description fields are not tracked
	 * here and are instead compared against the project in handleClose.
	 */
	private boolean					changed	= false;

	/**
	 * Runs once, after the FXML fields are injected and before a project is set, so it only wires
	 * columns and listeners and touches no project data.
	 */
	@FXML
	private void initialize()
	{
		// Tasks
		taskName.setCellValueFactory(data -> data.getValue().getNameProperty());
		// The factories return the row object's properties rather than plain values, so a later
		// setInfo or setName on an entry redraws its cell.
		taskDescription.setCellValueFactory(data -> data.getValue().getDescriptionProperty());

		tasks.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		// Text field cells make both task columns editable, but the edit reaches the task only
		// through the commit handlers below.
		taskName.setCellFactory(TextFieldTableCell.forTableColumn());
		taskDescription.setCellFactory(TextFieldTableCell.forTableColumn());

		taskName.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<RequirementTask, String>>()
				{
					@Override
					public void handle(TableColumn.CellEditEvent<RequirementTask, String> event)
					{
						// The edited row is looked up by index in the table's items, which
						// showProject binds to the project's own task list, so the change lands on
						// the stored task.
						RequirementTask t = event.getTableView().getItems().get(event.getTablePosition().getRow());

						t.setName(event.getNewValue());
						changed = true;
					}
				});

		taskDescription.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<RequirementTask, String>>()
				{
					@Override
					public void handle(TableColumn.CellEditEvent<RequirementTask, String> event)
					{
						RequirementTask t = event.getTableView().getItems().get(event.getTablePosition().getRow());

						t.setDescription(event.getNewValue());
						changed = true;
					}
				});

		// LabelledPartialOrders
		labelledPartialOrderName.setCellValueFactory(data -> data.getValue().getNameProperty());
		labelledPartialOrderPath.setCellValueFactory(data -> data.getValue().getPathProperty());
		labelledPartialOrderInfo.setCellValueFactory(data -> data.getValue().getInfoProperty());

		// Multiple selection lets one remove action drop several entries, while the task and Petri
		// net tables allow a single row.
		labelledPartialOrders.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		labelledPartialOrders.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> handleLpoClick(event));

		// PetriNets
		petriNetName.setCellValueFactory(data -> data.getValue().getNameProperty());
		petriNetModel.setCellValueFactory(data -> data.getValue().getModelProperty());
		petriNetPath.setCellValueFactory(data -> data.getValue().getPathProperty());
		petriNetInfo.setCellValueFactory(data -> data.getValue().getInfoProperty());

		petriNets.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		petriNets.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> handlePetriNetClick(event));
	}

	private void handleLpoClick(MouseEvent me)
	{
		// The first click of a double-click has already selected the row, so the edit handler
		// opens the row that was clicked.
		if (me.getClickCount() > 1 && me.getButton() == MouseButton.PRIMARY) handleEditLabelledPartialOrder();
	}

	private void handlePetriNetClick(MouseEvent me)
	{
		if (me.getClickCount() > 1 && me.getButton() == MouseButton.PRIMARY) handleEditPetriNet();
	}

	@FXML
	private void handleClose()
	{
		// The name and description fields are written into the project only on save, so a mismatch
		// with the project's values counts as unsaved.
		if (changed || !projectName.getText().equals(project.getName()) || !projectDescription.getText().equals(project.getDescription()))
		{
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("Viptool Project " + project.getName());
			alert.setHeaderText("Project Was Changed!");
			alert.setContentText("The project contains unsaved changes. Do you want to save before closing?");

			ButtonType yes = new ButtonType("Yes");
			ButtonType no = new ButtonType("No");
			ButtonType cancel = new ButtonType("Cancel");

			alert.getButtonTypes().setAll(yes, no, cancel);

			Optional<ButtonType> result = alert.showAndWait();

			// Closing the dialog without choosing a button leaves the result empty, and get() then
			// throws. "No" falls through and closes without saving; a failed save keeps the view.
			if (result.get() == yes) handleSave();
			// && binds tighter than ||, so the view stays open on Cancel, or on Yes when the save
			// left the flag set.
			if (result.get() == cancel || changed && result.get() == yes) return;
		}

		mopebs.showNoFileLayout();
	}

	@FXML
	private void handleSave()
	{
		// The fields are copied into the project first so that the file being written holds the
		// current text.
		project.setName(projectName.getText());
		project.setDescription(projectDescription.getText());

		// save reports success as true, so the flag is cleared only when the write succeeded.
		changed = !project.save();
	}

	@FXML
	private void handleSaveAs()
	{
		File file = mopebs.saveFile("Save Project", "Project XML File (*.xml)", "*.xml");

		if (file != null)
		{
			// The suffix check is case-sensitive: "demo" becomes "demo.xml", and "demo.XML"
			// becomes "demo.XML.xml".
			if (!file.getName().endsWith(".xml")) file = new File(file.getParentFile(), file.getName() + ".xml");

			project.setName(projectName.getText());
			project.setDescription(projectDescription.getText());

			changed = !project.saveAs(file);
		}
	}

	@FXML
	private void handleRemovePetriNet()
	{
		// The table's items are this same project list, so the removed rows disappear from the
		// view without any further call.
		project.getPetriNets().removeAll(petriNets.getSelectionModel().getSelectedItems());

		changed = true;
	}

	private void handleEditPetriNet()
	{
		MetaPetriNet petriNet = petriNets.getSelectionModel().getSelectedItem();

		if (petriNet != null)
		{
			File file = new File(petriNet.getPath());

			// Falls back to a file with the entry's name in the project file's directory, e.g. a
			// moved project whose nets sit beside it. The Info column then reports which case
			// failed.
			if (!file.exists()) file = new File(project.getProjectFile().getParentFile(), petriNet.getName());

			if (file.exists())
			{
				PNMLParser parser = new PNMLParser(file);
				boolean parsed = parser.parse();

				Vector<PetriNet> nets = parser.getNets();

				if (!parsed || nets.isEmpty()) petriNet.setInfo("File doesn't contain a Petri net!");
				else
				{
					// Several nets only add a warning in the Info column; the first one is still
					// opened.
					if (nets.size() > 1) petriNet.setInfo("File contains multiple Petri nets!");

					mopebs.editPetriNet(nets.firstElement());
				}
			} else petriNet.setInfo("File doesn't exist!");
		}
	}

	@FXML
	private void handleRemoveLabelledPartialOrder()
	{
		project.getLabelledPartialOrders().removeAll(labelledPartialOrders.getSelectionModel().getSelectedItems());

		changed = true;
	}

	private void handleEditLabelledPartialOrder()
	{
		MetaLabelledPartialOrder lpo = labelledPartialOrders.getSelectionModel().getSelectedItem();

		if (lpo != null)
		{
			File file = new File(lpo.getPath());

			if (!file.exists()) file = new File(project.getProjectFile().getParentFile(), lpo.getName());

			if (file.exists())
			{
				LpoParser parser = new LpoParser(file);
				boolean parsed = parser.parse();

				Vector<LabelledPartialOrder> lpos = parser.getLabelledPartialOrders();

				if (!parsed || lpos.isEmpty()) lpo.setInfo("File doesn't contain a Labelled Partial Order!");
				else
				{
					if (lpos.size() > 1) lpo.setInfo("File contains multiple Labelled Partial Orders!");

					mopebs.editLabelledPartialOrder(lpos.firstElement());
				}
			} else lpo.setInfo("File doesn't exist!");
		}
	}

	@FXML
	private void handleAddLabelledPartialOrder()
	{
		try
		{
			// The name is the project name plus "_LPO_" plus the current milliseconds, placed
			// beside the project file, so two adds in different milliseconds get different files.
			File file = new File(project.getProjectFile().getParentFile(), project.getName() + "_LPO_" + System.currentTimeMillis() + ".lpo");

			// The boolean result is ignored, so an existing file with that name is reused. I/O
			// failures go to the catch below, which prints the trace and adds nothing.
			file.createNewFile();

			MetaLabelledPartialOrder lpo = new MetaLabelledPartialOrder();

			lpo.setName(file.getName());
			lpo.setPath(file.getAbsolutePath());
			// New entries start as non-specification and not valid, the same as imported ones.
			lpo.setSpecification(false);
			lpo.setValid(false);

			LocalDate date = LocalDate.now();
			lpo.setInfo(date.toString());

			project.getLabelledPartialOrders().add(lpo);
			changed = true;

			// An empty order is written to the new file so that the file can be parsed later, and
			// it is then opened for editing.
			LabelledPartialOrder labelledPartialOrder = new LabelledPartialOrder(file);

			LpoWriter writer = new LpoWriter(labelledPartialOrder);
			writer.save();

			mopebs.editLabelledPartialOrder(labelledPartialOrder);
		}
		catch (IOException e) { e.printStackTrace(); }
	}

	@FXML
	private void handleImportLabelledPartialOrder()
	{
		// A null list from the dialog adds nothing. Chosen files are not parsed or checked for
		// duplicates; each becomes an entry dated today.
		List<File> files = mopebs.openMultipleFiles("Labelled Partial Order File", "LPO File (*.lpo)", "*.lpo");

		if (files != null)
		{
			for (File file : files)
			{
				MetaLabelledPartialOrder lpo = new MetaLabelledPartialOrder();

				lpo.setName(file.getName());
				lpo.setPath(file.getAbsolutePath());
				lpo.setSpecification(false);
				lpo.setValid(false);

				LocalDate date = LocalDate.now();
				lpo.setInfo(date.toString());

				project.getLabelledPartialOrders().add(lpo);
				changed = true;
			}
		}
	}

	@FXML
	private void handleFold()
	{
		Vector<MetaLabelledPartialOrder> metaLpos = new Vector<>();

		// The project's list is copied into a Vector for the fold call, which also receives the
		// project itself.
		metaLpos.addAll(project.getLabelledPartialOrders());

		FoldWorkflowNet.foldAndUpdate(metaLpos, project);

		// The flag is set whether or not the fold changed anything.
		changed = true;
	}

	@FXML
	private void handleRevisedFold()
	{
		Vector<MetaLabelledPartialOrder> metaLpos = new Vector<>();

		metaLpos.addAll(project.getLabelledPartialOrders());

		RevisedFoldWorkflowNet.revisedFoldAndUpdate(metaLpos, project);

		changed = true;
	}

	/**
	 * Supplies the application object behind the dialogs, the editors and the view switch on
	 * close.
	 */
	public void setVipToolSUV(MoPeBs viptool) { this.mopebs = viptool; }

	public void setProject(Project project)
	{
		this.project = project;

		showProject();
	}

	/**
	 * setItems uses the project's lists directly, so later adds and removes on those lists show up
	 * in the tables at once.
	 */
	private void showProject()
	{
		projectName.setText(project.getName());
		projectDescription.setText(project.getDescription());
		tasks.setItems(project.getRequirementTasks());
		labelledPartialOrders.setItems(project.getLabelledPartialOrders());
		petriNets.setItems(project.getPetriNets());
	}

	@FXML
	private void handleAddTask()
	{
		RequirementTask task = new RequirementTask();

		task.setName(taskNameField.getText());
		task.setDescription(taskInfoField.getText());

		// Inserting at index 0 puts the newest task at the top of the table.
		project.getRequirementTasks().add(0, task);

		taskNameField.setText("");
		taskInfoField.setText("");

		// The input fields are cleared and focused again so the next task can be typed straight
		// away.
		taskNameField.requestFocus();

		changed = true;
	}

	@FXML
	private void handleDeleteTask()
	{
		project.getRequirementTasks().removeAll(tasks.getSelectionModel().getSelectedItems());

		changed = true;
	}
}
