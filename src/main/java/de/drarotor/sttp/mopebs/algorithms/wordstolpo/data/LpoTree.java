/*
 * A tree node holding a letter and an ordered list of child nodes, which add extends with whole
 * words.
 */
package de.drarotor.sttp.mopebs.algorithms.wordstolpo.data;

import de.drarotor.sttp.mopebs.data.xes.Word;

import java.util.ArrayList;

public class LpoTree {

	private String letter;
	private ArrayList<LpoTree> postset;

	public LpoTree(String letter) {
		this.letter = letter;
		postset = new ArrayList<>();
	}

	public void addPost(LpoTree tree) {
		postset.add(tree);
	}

	public void addAllPost(ArrayList<LpoTree> post) {
		postset.addAll(post);
	}

	public ArrayList<LpoTree> getPostset() {
		return postset;
	}

	public String getLetter() {
		return letter;
	}

	/**
	 * Appends w as a fresh chain of new nodes and never reuses existing children, so adding a word
	 * again creates a second branch.
	 */
	public void add(Word w) {
		LpoTree pre = this;
		for (String l : w) {
			LpoTree t = new LpoTree(l);
			pre.addPost(t);
			pre = t;
		}
	}

}
