/*
 * Holds a project: a name, a description, lists of Petri net and labelled partial order records
 * and of four kinds of requirements, and the file the project is stored in. The annotated getters
 * let JAXB write the whole object to XML in save and rebuild it in load. The file is not part of
 * the XML, so load and saveAs set it directly. createTempProject returns a project that already
 * has a file and has been saved once. The lists are observable, and their set methods refill the
 * same list objects.
 */
package de.drarotor.sttp.mopebs.data.project;

import java.io.File;
import java.io.IOException;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "person")
public class Project {

    /**
     * The annotated getters leave this field out, so it never reaches the XML; load and saveAs
     * assign it directly.
     */
    private File projectFile;

    private final StringProperty projectName;
    private final StringProperty projectDescription;

    private final ObservableList<MetaPetriNet> petriNets;
    private final ObservableList<MetaLabelledPartialOrder> labelledPartialOrders;
    private final ObservableList<RequirementTask> requirementTasks;
    private final ObservableList<RequirementObject> requirementObjects;
    private final ObservableList<RequirementState> requirementStates;
    private final ObservableList<RequirementEvent> requirementEvents;

    /**
     * JAXB needs a no-argument constructor to build the object in load; a project made this way
     * has no file until saveAs is called.
     */
    public Project() {
        projectName = new SimpleStringProperty("Project");
        projectDescription = new SimpleStringProperty("");
        petriNets = FXCollections.observableArrayList();
        labelledPartialOrders = FXCollections.observableArrayList();
        requirementTasks = FXCollections.observableArrayList();
        requirementObjects = FXCollections.observableArrayList();
        requirementStates = FXCollections.observableArrayList();
        requirementEvents = FXCollections.observableArrayList();
    }

    /**
     * Called only by createTempProject; it sets the file first and otherwise gives the same
     * defaults as the public constructor.
     */
    private Project(File projectFile) {
        this.projectFile = projectFile;

        projectName = new SimpleStringProperty("Project");
        projectDescription = new SimpleStringProperty("");
        petriNets = FXCollections.observableArrayList();
        labelledPartialOrders = FXCollections.observableArrayList();
        requirementTasks = FXCollections.observableArrayList();
        requirementObjects = FXCollections.observableArrayList();
        requirementStates = FXCollections.observableArrayList();
        requirementEvents = FXCollections.observableArrayList();
    }

    @XmlElement(name = "name")
    public String getName() {
        return projectName.get();
    }

    public void setName(String name) {
        this.projectName.set(name);
    }

    public StringProperty getNameProperty() {
        return projectName;
    }

    @XmlElement(name = "description")
    public String getDescription() {
        return projectDescription.get();
    }

    public void setDescription(String description) {
        this.projectDescription.set(description);
    }

    public StringProperty getDescriptionProperty() {
        return projectDescription;
    }

    @XmlElement(name = "petrinets")
    public ObservableList<MetaPetriNet> getPetriNets() {
        return petriNets;
    }

    public void setPetriNets(ObservableList<MetaPetriNet> petriNets) {
        this.petriNets.clear();
        this.petriNets.addAll(petriNets);
    }

    @XmlElement(name = "tasks")
    public ObservableList<RequirementTask> getRequirementTasks() {
        return requirementTasks;
    }

    public void setRequirementTasks(ObservableList<RequirementTask> requirements) {
        this.requirementTasks.clear();
        this.requirementTasks.addAll(requirements);
    }

    @XmlElement(name = "objects")
    public ObservableList<RequirementObject> getRequirementObjects() {
        return requirementObjects;
    }

    public void setRequirementObjects(ObservableList<RequirementObject> requirements) {
        this.requirementObjects.clear();
        this.requirementObjects.addAll(requirements);
    }

    @XmlElement(name = "states")
    public ObservableList<RequirementState> getRequirementStates() {
        return requirementStates;
    }

    public void setRequirementStates(ObservableList<RequirementState> requirements) {
        this.requirementStates.clear();
        this.requirementStates.addAll(requirements);
    }

    @XmlElement(name = "events")
    public ObservableList<RequirementEvent> getRequirementEvents() {
        return requirementEvents;
    }

    /**
     * Replaces the contents of requirementEvents, the list that getRequirementEvents returns.
     */
    public void setRequirements(ObservableList<RequirementEvent> requirements) {
        this.requirementEvents.clear();
        this.requirementEvents.addAll(requirements);
    }

    @XmlElement(name = "labelledpartialorders")
    public ObservableList<MetaLabelledPartialOrder> getLabelledPartialOrders() {
        return labelledPartialOrders;
    }

    public void setLabelledPartialOrders(ObservableList<MetaLabelledPartialOrder> labelledPartialOrders) {
        this.labelledPartialOrders.clear();
        this.labelledPartialOrders.addAll(labelledPartialOrders);
    }

    public File getProjectFile() {
        return projectFile;
    }

    /**
     * Writes the project to projectFile with UTF-8 formatted output. A JAXB error is printed and
     * false is returned. A project built with the public constructor has no file until saveAs is
     * called.
     */
    public boolean save() {
        try {
            JAXBContext context = JAXBContext.newInstance(Project.class);
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            m.setProperty(Marshaller.JAXB_ENCODING, "utf8");
            m.marshal(this, projectFile);
            // The success line is printed to standard output only after marshal returns without an
            // exception.
            System.out.println("Project \"" + projectName.get() + "\" was saved as " + projectFile.getAbsolutePath());
            return true;
        } catch (JAXBException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean saveAs(File file) {
        // The file is switched before saving, so later save calls write to the new file even when
        // this save fails.
        projectFile = file;
        return save();
    }

    public static Project load(File file) {
        try {
            JAXBContext context = JAXBContext.newInstance(Project.class);
            Unmarshaller um = context.createUnmarshaller();
            Project project = (Project) um.unmarshal(file);
            // Restores the file reference that the XML does not hold, so a save after load writes
            // back to the same file.
            project.projectFile = file;
            return project;
        } catch (JAXBException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static Project createTempProject() {
        try {
            // The temp file is created empty in the system temp directory with the prefix
            // mopebsProject and the suffix .xml, and save then writes the default project into it;
            // on IOException null is returned.
            Project project = new Project(File.createTempFile("mopebsProject", ".xml"));
            project.save();
            return project;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
