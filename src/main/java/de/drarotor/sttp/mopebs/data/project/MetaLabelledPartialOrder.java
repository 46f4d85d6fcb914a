/*
 * Stores the project-level record of one labelled partial order, namely its name, file path, info
 * text and two flags, in JavaFX properties. The annotated getters map these values to XML. getPath
 * looks for the file beside the current project when the stored path no longer exists.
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

@XmlRootElement(name = "labelledpartialorder")
public class MetaLabelledPartialOrder {

    /**
     * Defaults: the name Labelled Partial Order, specification false, valid true, and empty path
     * and info.
     */
    private final StringProperty name = new SimpleStringProperty("Labelled Partial Order");
    private final BooleanProperty specification = new SimpleBooleanProperty(false);
    private final BooleanProperty valid = new SimpleBooleanProperty(true);
    private final StringProperty path = new SimpleStringProperty("");
    private final StringProperty info = new SimpleStringProperty("");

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

    @XmlElement(name = "path")
    public String getPath() {
        // Example: the stored path /old/a.lpo is missing, the name is a.lpo and the project file
        // is /work/p.xml, so /work/a.lpo is tried. If that file exists its absolute path is
        // returned; otherwise /old/a.lpo comes back unchanged. JAXB reads this getter when saving,
        // so the saved path is the resolved one.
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

    @XmlElement(name = "valid")
    public boolean isValid() {
        return valid.get();
    }

    public void setValid(boolean valid) {
        this.valid.set(valid);
    }

    public BooleanProperty getValidProperty() {
        return valid;
    }

    @XmlElement(name = "specification")
    public boolean isSpecification() {
        return specification.get();
    }

    public void setSpecification(boolean specification) {
        this.specification.set(specification);
    }

    public BooleanProperty getSpecificationProperty() {
        return specification;
    }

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

}
