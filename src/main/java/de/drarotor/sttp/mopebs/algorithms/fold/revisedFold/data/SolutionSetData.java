/*
 * Bundles label data for a solution: a SolutionLabels pair, all labels, wrong pre-labels, lists of
 * spec pre-labels and per-label lists of spec post-labels. Every field starts as an empty
 * collection. Getters hand out the live objects for in-place filling, and setters store the
 * caller's object as given.
 */
package de.drarotor.sttp.mopebs.algorithms.fold.revisedFold.data;

import java.util.ArrayList;
import java.util.HashMap;

public class SolutionSetData 
{
	SolutionLabels labels = new SolutionLabels();
	ArrayList<String> allLabels = new ArrayList<String>();
	ArrayList<String> wrongPreLabels = new ArrayList<String>();
	ArrayList<ArrayList<String>> specPreLabels = new ArrayList<ArrayList<String>>();
	/**
	 * Maps a label to a list of label lists; there is no setter, so it is only filled through
	 * getSpecPostLabels.
	 */
	HashMap<String,ArrayList<ArrayList<String>>> specPostLabels = new HashMap<String,ArrayList<ArrayList<String>>>();

	public SolutionLabels getLabels() {
		return labels;
	}

	public void setLabels(SolutionLabels labels) {
		this.labels = labels;
	}

	public ArrayList<String> getAllLabels() {
		return allLabels;
	}

	public void setAllLabels(ArrayList<String> allLabels) {
		this.allLabels = allLabels;
	}

	public ArrayList<String> getWrongPreLabels() {
		return wrongPreLabels;
	}

	public void setWrongPreLabels(ArrayList<String> wrongPreLabels) {
		this.wrongPreLabels = wrongPreLabels;
	}

	public ArrayList<ArrayList<String>> getSpecPreLabels() {
		return specPreLabels;
	}

	public HashMap<String, ArrayList<ArrayList<String>>> getSpecPostLabels() {
		return specPostLabels;
	}

	public void setSpecPreLabels(ArrayList<ArrayList<String>> specPreLabels) {
		this.specPreLabels = specPreLabels;
	}
	

}
