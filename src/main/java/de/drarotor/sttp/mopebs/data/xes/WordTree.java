/*
 * Builds a prefix tree of traces. Callers call newWord before each trace and then addLetter for
 * each letter in it, which moves a pointer down from the root. The root counts the words started,
 * and each node counts the words that share its prefix.
 */
package de.drarotor.sttp.mopebs.data.xes;

import java.util.ArrayList;

public class WordTree {
	
	private WordLetter root;
	private WordLetter pointer;
	
	private ArrayList<String> letters = new ArrayList<>();
	
	public WordTree() {
		this.root = new WordLetter("RootNode");
		pointer = root;
	}
	
	public WordLetter getRoot() {
		return root;
	}
	
	public void addLetter(String letter) {
	
		if (!letters.contains(letter)) {
			letters.add(letter);
		}
		
		// The root is counted only when a word's first letter arrives, so a newWord call with no
		// letters counts nothing.
		if (pointer == root) {	
			root.increaseCount();
		}		
		pointer = pointer.addLetter(letter);
	}
	
	public ArrayList<String> getLetters() {
		return letters;
	}
	
	public void newWord() {
		pointer = root;
	}
	
	
	public ArrayList<Word> getWords() {
		ArrayList<Word> words = new ArrayList<>();
		recursiveGetWords(root.getPostLetters(), words, new Word());
		return words;
	}
	
	/**
	 * Adds a word only at a leaf, with that leaf's count. A word that ends at an inner node gets
	 * no entry, and an empty tree yields one empty word with count -1.
	 */
	private void recursiveGetWords(ArrayList<WordLetter> post, ArrayList<Word> words, Word word) {
		if (!post.isEmpty()) {
			for (WordLetter l : post) {
				Word w = new Word();
				w.addAll(word);
				w.add(l.getLetter());
				w.setCount(l.getCount());
				recursiveGetWords(l.getPostLetters(), words, w);
			}
		} else {
			words.add(word);
		}
	}

	public long getNumberOfWords() {
		return root.getCount();
	}
	
	
}
