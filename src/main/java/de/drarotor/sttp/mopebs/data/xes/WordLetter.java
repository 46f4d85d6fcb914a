/*
 * Holds one node of a prefix tree: a letter, a counter and child nodes keyed by letter. addLetter
 * finds or creates the child, increases its count and returns it, so chained calls walk one path
 * and count the words that pass through each prefix.
 */
package de.drarotor.sttp.mopebs.data.xes;

import java.util.ArrayList;
import java.util.HashMap;

public class WordLetter {
	private String letter;
	private long count = 0;
	
	private HashMap<String, WordLetter> postLetters;
	
	public WordLetter(String letter) {
		this.letter = letter;
		this.postLetters = new HashMap<>();
	}
	
	public WordLetter addLetter(String letter) {
		if (!postLetters.containsKey(letter)) {
			WordLetter l = new WordLetter(letter);
			postLetters.put(letter, l);
		}
		WordLetter l = postLetters.get(letter);
		l.increaseCount();
		
		return l;
	}
	
	public String getLetter() {
		return letter;
	}
	
	public void increaseCount() {
		count++;
	}
	
	public long getCount() {
		return count;
	}
	
	/**
	 * Returns a new list in HashMap order, so the order of the children is not defined.
	 */
	public ArrayList<WordLetter> getPostLetters() {
		ArrayList<WordLetter> post = new ArrayList<>();
		post.addAll(postLetters.values());
		return post;
	}

}
