/*
 * Describes one Petri net inside a project, with a name, path, info text and model flag in
 * bindable properties that JAXB writes under the petrinet element. The path getter finds a moved
 * file the same way the labelled partial order record does.
 */
package de.drarotor.sttp.mopebs.data.project;

import de.drarotor.sttp.mopebs.classicui.MoPeBs;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "petrinet")
public class MetaPetriNet {

    /**
     * Defaults: the name Petri net, model false, and empty path and info.
     */
    private final StringProperty name = new SimpleStringProperty("Petri net");
    private final BooleanProperty model = new SimpleBooleanProperty(false);
    private final StringProperty path = new SimpleStringProperty("");
    private final StringProperty info = new SimpleStringProperty("");

    @XmlElement(name = "name")
    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public StringProperty getNameProperty() {
        return name;
    }

    @XmlElement(name = "path")
    public String getPath() {
        // An empty stored path never exists, so while a project is open only the name is tried in
        // the project file's directory; with no project open the empty string is returned.
        File file = new File(path.get());
        if (!file.exists() && MoPeBs.getInstance().getCurrentProject() != null) {
            file = new File(MoPeBs.getInstance().getCurrentProject().getProjectFile().getParentFile(), name.get());
        }
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        return path.get();
    }

    public void setPath(String path) {
        this.path.set(path);
    }

    public StringProperty getPathProperty() {
        return path;
    }

    @XmlElement(name = "info")
    public String getInfo() {
        return info.get();
    }

    public void setInfo(String info) {
        this.info.set(info);
    }

    public StringProperty getInfoProperty() {
        return info;
    }

    @XmlElement(name = "model")
    public boolean isModel() {
        return model.get();
    }

    public void setModel(boolean model) {
        this.model.set(model);
    }

    public BooleanProperty getModelProperty() {
        return model;
    }

}
