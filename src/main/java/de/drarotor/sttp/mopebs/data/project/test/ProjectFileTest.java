/*
 * Checks that a Project written by saveAs and read back by Project.load keeps its entries. The
 * first test stores a name, a description, a requirement task, a Petri net entry and a labelled
 * partial order entry, then compares each loaded field. The second links a task and an object both
 * ways and checks the reference names and the loaded links. It also checks that saveAs returns
 * false for a folder target.
 */
package de.drarotor.sttp.mopebs.data.project.test;

import de.drarotor.sttp.mopebs.data.project.MetaLabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.project.MetaPetriNet;
import de.drarotor.sttp.mopebs.data.project.Project;
import de.drarotor.sttp.mopebs.data.project.RequirementObject;
import de.drarotor.sttp.mopebs.data.project.RequirementTask;

import java.io.File;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectFileTest {

	/**
	 * TemporaryFolder gives each test a fresh folder and removes it afterwards, so both tests can
	 * use project.xml.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void saveAsAndLoadKeepTheEntries() throws Exception {
		Project project = new Project();
		project.setName("Name");
		project.setDescription("Description");
		RequirementTask task = new RequirementTask();
		task.setName("Task");
		task.setDescription("Does it");
		project.getRequirementTasks().add(task);
		MetaPetriNet net = new MetaPetriNet();
		net.setName("net.pnml");
		// newFile creates an empty file, so the stored path names a file that exists.
		net.setPath(tmp.newFile("net.pnml").getAbsolutePath());
		net.setModel(true);
		project.getPetriNets().add(net);
		MetaLabelledPartialOrder lpo = new MetaLabelledPartialOrder();
		lpo.setName("order.lpo");
		lpo.setPath(tmp.newFile("order.lpo").getAbsolutePath());
		lpo.setSpecification(true);
		lpo.setInfo("Info");
		project.getLabelledPartialOrders().add(lpo);

		File file = new File(tmp.getRoot(), "project.xml");
		project.saveAs(file);
		Project loaded = Project.load(file);

		Assert.assertEquals(file, loaded.getProjectFile());
		Assert.assertEquals("Name", loaded.getName());
		Assert.assertEquals("Description", loaded.getDescription());
		Assert.assertEquals("Task", loaded.getRequirementTasks().get(0).getName());
		Assert.assertEquals("Does it", loaded.getRequirementTasks().get(0).getDescription());
		Assert.assertEquals(net.getPath(), loaded.getPetriNets().get(0).getPath());
		Assert.assertTrue(loaded.getPetriNets().get(0).isModel());
		MetaLabelledPartialOrder loadedLpo = loaded.getLabelledPartialOrders().get(0);
		Assert.assertEquals("order.lpo", loadedLpo.getName());
		Assert.assertEquals(lpo.getPath(), loadedLpo.getPath());
		Assert.assertTrue(loadedLpo.isSpecification());
		Assert.assertEquals("Info", loadedLpo.getInfo());
	}

	@Test
	public void referencesShowNamesAndSaveReportsFailure() throws Exception {
		Project project = new Project();
		RequirementTask task = new RequirementTask();
		task.setName("Task");
		RequirementObject object = new RequirementObject();
		object.setName("Object");
		project.getRequirementTasks().add(task);
		project.getRequirementObjects().add(object);
		task.getObjectReferences().add(object);
		object.getObjectReferences().add(task);
		// With one reference, getReferences gives just that entry's name.
		Assert.assertEquals("Object", task.getReferences());
		Assert.assertEquals("Task", object.getReferences());

		File file = new File(tmp.getRoot(), "project.xml");
		Assert.assertTrue(project.saveAs(file));
		Project loaded = Project.load(file);
		// assertSame requires the loaded task to point at the object instance held in the loaded
		// list, not at an equal copy.
		Assert.assertSame(loaded.getRequirementObjects().get(0), loaded.getRequirementTasks().get(0).getObjectReferences().get(0));

		// A folder cannot be opened as a file for writing, so saveAs must report the failure by
		// returning false rather than throwing.
		Assert.assertFalse(project.saveAs(tmp.newFolder("folder")));
	}
}
