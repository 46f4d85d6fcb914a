package de.drarotor.sttp.mopebs.util;

import de.drarotor.sttp.mopebs.classicui.MoPeBs;

import java.io.File;
import java.util.prefs.Preferences;

/**
 * This class uses the Preferences API of JAVA to store the location of several
 * files for fast access. This is realized using a singleton design pattern.
 * 
 * @see java.util.prefs.Preferences
 *
 */

public class LastFiles {

	private static final String PROJECT_KEY = "project";
	private static final String PROJECT_NAME_KEY = "projectname";

	private static final String PETRI_NET_KEY = "petriNet";
	private static final String LABELLED_PARTIAL_ORDER_KEY = "labelledPartialOrder";

	/**
	 * This lazy singleton is not synchronized.
	 */
	private static LastFiles instance = null;

	public static LastFiles getInstance() {
		if (instance == null) {
			instance = new LastFiles();
		}
		return instance;
	}

	private LastFiles() {
	}

	/**
	 * This returns null when no path is stored or when the stored file no longer exists.
	 */
	private File getFile(String key) {
		final String path = getValue(key);
		if (path != null) {
			final File file = new File(path);
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}

	private void setValue(String key, String value) {
		// All values live under the user preference node of the MoPeBs class's package.
		final Preferences prefs = Preferences.userNodeForPackage(MoPeBs.class);
		prefs.put(key, value);
	}

	private String getValue(String key) {
		final Preferences prefs = Preferences.userNodeForPackage(MoPeBs.class);
		return prefs.get(key, null);
	}

	/**
	 * An absolute path is stored so that the lookup does not depend on the working directory.
	 */
	private void setFile(String key, File file) {
		setValue(key, file.getAbsolutePath());
	}

	/* Project specific methods */

	public File getLastProjectFile() {
		return getFile(PROJECT_KEY);
	}

	public String getLastProjectName() {
		return getValue(PROJECT_NAME_KEY);
	}

	/**
	 * A null name makes Preferences.put throw after the project path has already been stored.
	 */
	public void setLastProject(File project, String name) {
		setFile(PROJECT_KEY, project);
		setValue(PROJECT_NAME_KEY, name);
	}

	/* Petri net specific methods */

	public File getLastPetriNet() {
		return getFile(PETRI_NET_KEY);
	}

	public void setLastPetriNet(File petriNet) {
		setFile(PETRI_NET_KEY, petriNet);
	}

	/* Labelled partial order specific methods */

	public File getLastLabelledPartialOrder() {
		return getFile(LABELLED_PARTIAL_ORDER_KEY);
	}

	public void setLastLabelledPartialOrder(File labelledPartialOrder) {
		setFile(LABELLED_PARTIAL_ORDER_KEY, labelledPartialOrder);
	}
}
