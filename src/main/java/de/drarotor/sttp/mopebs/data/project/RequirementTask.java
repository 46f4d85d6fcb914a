/*
 * Holds a requirement task in JavaFX properties, with observable lists of linked objects, states
 * and files that JAXB maps to XML. Every change to a list rebuilds the comma-separated references
 * property through a listener. Linked objects are written as IDREFs, which are the names of the
 * objects, rather than as nested copies.
 */
package de.drarotor.sttp.mopebs.data.project;

import java.io.File;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "task")
public class RequirementTask {
	
	private final StringProperty name = new SimpleStringProperty("");
	private final StringProperty description = new SimpleStringProperty("");
	private final StringProperty references = new SimpleStringProperty("");
	
	private final ObservableList<File> fileReferences = FXCollections.observableArrayList();	
	private final ObservableList<RequirementObject> objectReferences = FXCollections.observableArrayList();
	private final ObservableList<RequirementState> stateReferences = FXCollections.observableArrayList();

	
	public RequirementTask() {
		fileReferences.addListener((ListChangeListener.Change<? extends File> l) -> updateReferences());
		// Each listener ignores the change details and recomputes the whole summary, so any edit
		// to any list refreshes it.
		objectReferences.addListener((ListChangeListener.Change<? extends RequirementObject> l) -> updateReferences());
		stateReferences.addListener((ListChangeListener.Change<? extends RequirementState> l) -> updateReferences());
	}
	
	private void updateReferences() {
		// Objects come first, then states, then file names. Objects are rendered by their name.
		String ref = "";
		for (RequirementObject object : objectReferences) {
			ref += object.getName()+", ";
		}
		for (RequirementState state : stateReferences) {
			ref += state.toString()+", ";
		}
		for (File file : fileReferences) {
			ref += file.getName()+", ";
		}
		// Cuts off the final ", ". Example: object "O1" and file "f.pdf" give "O1, f.pdf", and
		// empty lists leave "".
		if (!ref.isEmpty()) {
			ref = ref.substring(0, ref.length()-2);
		}
		references.set(ref);
	}
	
	public void setName(String name) {
		this.name.set(name);
	}
	
	@XmlElement(name = "name")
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
	
	public void setFileReferences(ObservableList<File> references) {
		this.fileReferences.clear();
		this.fileReferences.addAll(references);
	}
	
	/**
	 * Each entry is written as the name that RequirementObject marks as its XmlID, not as a nested
	 * element.
	 */
	@XmlElement(name = "objectreferences")
	@XmlIDREF
	public ObservableList<RequirementObject> getObjectReferences() {
		return this.objectReferences;
	}
	
	/**
	 * The list is cleared before the new items are added, so passing this task's own list leaves
	 * it empty.
	 */
	public void setObjectReferences(ObservableList<RequirementObject> references) {
		this.objectReferences.clear();
		this.objectReferences.addAll(references);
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
