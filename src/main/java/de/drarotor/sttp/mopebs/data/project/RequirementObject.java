/*
 * Holds a requirement object in JavaFX properties, with observable lists of linked tasks, states
 * and files that JAXB maps to XML. A listener on each list rebuilds the references property, a
 * comma-separated summary, after every change, so bound views stay current without a manual
 * refresh. The name also serves as the XML ID that tasks use to refer to this object.
 */
package de.drarotor.sttp.mopebs.data.project;

import java.io.File;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "object")
public class RequirementObject {
	
	private final StringProperty name = new SimpleStringProperty("");
	private final StringProperty description = new SimpleStringProperty("");
	private final StringProperty references = new SimpleStringProperty("");
	
	private final ObservableList<File> fileReferences = FXCollections.observableArrayList();
	private final ObservableList<RequirementTask> taskReferences = FXCollections.observableArrayList();
	private final ObservableList<RequirementState> stateReferences = FXCollections.observableArrayList();

	public RequirementObject() {
		// Each listener ignores the change details and rebuilds the whole summary, so any add,
		// remove or replace in any list triggers a full recompute.
		fileReferences.addListener((ListChangeListener.Change<? extends File> l) -> updateReferences());
		taskReferences.addListener((ListChangeListener.Change<? extends RequirementTask> l) -> updateReferences());
		stateReferences.addListener((ListChangeListener.Change<? extends RequirementState> l) -> updateReferences());
	}
	
	/**
	 * Joins task names, then state strings, then file names, each followed by ", ", and cuts off
	 * the last separator. Example: task "T1" and file "a.txt" give "T1, a.txt", and empty lists
	 * give "".
	 */
	private void updateReferences() {
		String ref = "";
		for (RequirementTask task : taskReferences) {
			ref += task.getName()+", ";
		}
		for (RequirementState state : stateReferences) {
			ref += state.toString()+", ";
		}
		for (File file : fileReferences) {
			ref += file.getName()+", ";
		}
		if (!ref.isEmpty()) {
			ref = ref.substring(0, ref.length()-2);
		}
		references.set(ref);
	}

	public void setName(String name) {
		this.name.set(name);
	}
	
	/**
	 * As the XML ID, the name is what RequirementTask writes when it refers to this object, so
	 * names should be unique within one document.
	 */
	@XmlElement(name = "name")
	@XmlID
	public String getName() {
		return this.name.get();
	}
	
	public StringProperty getNameProperty() {
		return this.name;
	}
	
	public void setDescription(String description) {
		this.description.set(description);
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return this.description.get();
	}
	
	public StringProperty getDescriptionProperty() {
		return this.description;
	}
	
	/**
	 * A value set here is replaced the next time any of the three lists changes.
	 */
	public void setReferences(String references) {
		this.references.set(references);
	}
	@XmlElement(name = "references")
	public String getReferences() {
		return this.references.get();
	}
	
	public StringProperty getReferencesProperty() {
		return this.references;
	}
	
	
	@XmlElement(name = "filereferences")
	public ObservableList<File> getFileReferences() {
		return this.fileReferences;
	}
	
	/**
	 * The list is cleared before the new items are added, so passing this object's own list leaves
	 * it empty.
	 */
	public void setFileReferences(ObservableList<File> references) {
		this.fileReferences.clear();
		this.fileReferences.addAll(references);
	}
	
	@XmlElement(name = "taskreferences")
	public ObservableList<RequirementTask> getObjectReferences() {
		return this.taskReferences;
	}
	
	public void setObjectReferences(ObservableList<RequirementTask> references) {
		this.taskReferences.clear();
		this.taskReferences.addAll(references);
	}
	
	@XmlElement(name = "statereferences")
	public ObservableList<RequirementState> getStateReferences() {
		return this.stateReferences;
	}
	
	public void setStateReferences(ObservableList<RequirementState> references) {
		this.stateReferences.clear();
		this.stateReferences.addAll(references);
	}
	
}
