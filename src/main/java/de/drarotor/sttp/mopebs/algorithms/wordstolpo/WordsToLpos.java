/*
 * Turns the words of a WordTree into labelled partial orders. Words are grouped by how often each
 * letter occurs, and each word becomes a chain order. In a group of several orders, every label
 * pair seen as neighbours in both directions loses its direct arcs, and the chain is reconnected
 * around the gap. Orders that then coincide are dropped, and each remaining one is laid out and
 * saved to its temporary .lpo file.
 */
package de.drarotor.sttp.mopebs.algorithms.wordstolpo;

import de.drarotor.sttp.mopebs.algorithms.layout.acyclicLayouter.AcyclicEmbedder;
import de.drarotor.sttp.mopebs.algorithms.lpo.compare.LpoCompare;
import de.drarotor.sttp.mopebs.data.graph.Node;
import de.drarotor.sttp.mopebs.data.lpo.Event;
import de.drarotor.sttp.mopebs.data.lpo.LabelledPartialOrder;
import de.drarotor.sttp.mopebs.data.lpo.Order;
import de.drarotor.sttp.mopebs.data.lpo.writer.LpoWriter;
import de.drarotor.sttp.mopebs.data.project.Project;
import de.drarotor.sttp.mopebs.data.xes.Word;
import de.drarotor.sttp.mopebs.data.xes.WordTree;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class WordsToLpos {

	private WordsToLpos() {}

	/**
	 * Groups are handled one by one. Reduction and duplicate filtering run only when a group
	 * produced more than one order, so a group holding a single word yields a plain chain.
	 */
	public static ArrayList<LabelledPartialOrder> calculateLpos(WordTree tree, Project p) {
		ArrayList<ArrayList<Word>> wordSets = getWordSubsets(tree);
		ArrayList<LabelledPartialOrder> lpos = new ArrayList<>();
		System.out.println(wordSets.size() + " word sets found.");
		for (ArrayList<Word> set : wordSets) {
			HashMap<String, HashSet<String>> pairs = getLabelPairs(set);
			ArrayList<LabelledPartialOrder> setLpos = getLpos(set, p);
			if (setLpos.size() > 1) {
				HashMap<String, HashSet<String>> removed = new HashMap<>();
				for (Word w : set) {
					for (int i = 0; i < w.size() - 1; i++) {
						String f = w.get(i);
						String s = w.get(i+1);
						// A neighbour pair f,s qualifies when s is also directly followed by f in
						// some word of the group. For the words abc and bac, pairs maps a to {b}
						// and b to {a,c}, so a,b qualifies while b,c does not.
						if (pairs.containsKey(s) && pairs.get(s).contains(f)) {
							// removed is filled in both directions, so each unordered pair is
							// stripped from the orders only once per group.
							if (!removed.containsKey(f) || (removed.containsKey(f) && !removed.get(f).contains(s))) {
								for (LabelledPartialOrder lpo : setLpos) {
									removeArcs(lpo, f, s);
								}
								if (!removed.containsKey(f))
									removed.put(f, new HashSet<>());
								if (!removed.containsKey(s))
									removed.put(s, new HashSet<>());
								if(!removed.get(f).contains(s)) {
									removed.get(f).add(s);
								}
								if(!removed.get(s).contains(f)) {
									removed.get(s).add(f);
								}
							}
						}
					}
				}
				// Different words can reduce to the same order, so only the first of several equal
				// ones is kept.
				filterDuplicates(setLpos);
			}
			lpos.addAll(setLpos);
		}
		for (LabelledPartialOrder lpo : lpos) {
			AcyclicEmbedder.layout(lpo);
			LpoWriter writer = new LpoWriter(lpo);
			writer.save();
		}
		return lpos;
	}

	private static void filterDuplicates(ArrayList<LabelledPartialOrder> lpos) {
		for (int i = 0; i < lpos.size(); i++) {
			// j advances only when nothing was removed, because a removal shifts the next
			// candidate into index j.
			for (int j = i+1; j < lpos.size();) {
				if (areEqual(lpos.get(i), lpos.get(j))) {
					lpos.remove(j);
				} else {
					j++;
				}
			}
		}
	}

	private static boolean areEqual(LabelledPartialOrder l1, LabelledPartialOrder l2) {
		LpoCompare comp = new LpoCompare(l1);
		return comp.isSameAs(l2);
	}

	/**
	 * Removes the user-drawn arcs between f and s in either direction and bridges each gap.
	 * Skeleton predecessors of the removed arc's start get an arc to its end, and its start gets
	 * an arc to each skeleton successor of its end. For a chain x, a, b, y, removing a to b adds x
	 * to b and a to y.
	 */
	private static void removeArcs(LabelledPartialOrder lpo, String f, String s) {
		ArrayList<Order> toRemove = new ArrayList<>();
		for (Order o : lpo.getOrders()) {
			if (	(o.getStart().getLabel().equals(f) && o.getEnd().getLabel().equals(s)) ||
					(o.getStart().getLabel().equals(s) && o.getEnd().getLabel().equals(f))) {
				if (o.isUserDrawn()) {
					toRemove.add(o);
				}
			}
		}
		if (!toRemove.isEmpty()) {
			// Once any arc is to be removed, every arc not marked user-drawn is dropped before
			// bridging.
			ArrayList<Order> notUserDrawn = new ArrayList<>();
			for (Order o : lpo.getOrders()) {
				if (!o.isUserDrawn()) {
					notUserDrawn.add(o);
				}
			}
			lpo.getOrders().removeAll(notUserDrawn);
		}
		for (Order ro : toRemove) {
			lpo.getOrders().remove(ro);
			ArrayList<Node> pre = new ArrayList<>();
			ArrayList<Node> post = new ArrayList<>();
			for (Order o : lpo.getOrders()) {
				if (o.isSkeletton()) {
					if (o.getEnd().equals(ro.getStart())) pre.add(o.getStart());
					if (o.getStart().equals(ro.getEnd())) post.add(o.getEnd());
				}
			}
			for (Node start : pre) {
				Order no = new Order();
				no.setStart(start);
				no.setEnd(ro.getEnd());
				no.setUserDrawn(true);
				no.setSkeletton(true);
				lpo.getOrders().add(no);
			}
			for (Node end : post) {
				Order no = new Order();
				no.setStart(ro.getStart());
				no.setEnd(end);
				no.setUserDrawn(true);
				no.setSkeletton(true);
				lpo.getOrders().add(no);
			}
			lpo.recreate();
		}
	}

	private static ArrayList<LabelledPartialOrder> getLpos(ArrayList<Word> words, Project p) {
		ArrayList<LabelledPartialOrder> lpos = new ArrayList<>();
		for (Word w : words) {
			toLabelledPartialOrder(w, p, lpos);
		}
		return lpos;
	}

	/**
	 * An empty word adds nothing, and a failed temp-file creation skips the word, so the list can
	 * end up shorter than the input. The file is placed next to the project file when a project is
	 * given.
	 */
	private static void toLabelledPartialOrder(Word w, Project p, ArrayList<LabelledPartialOrder> lpos) {
		if(w.isEmpty()) return;
		File file = null;
		try {
			if (p != null) {
				file = File.createTempFile("lpoFromXes", ".lpo", p.getProjectFile().getParentFile());
			} else {
				file = File.createTempFile("lpoFromXes", ".lpo");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		LabelledPartialOrder lpo = new LabelledPartialOrder(file);
		Event e1 = new Event(), e2;
		e1.setLabel(w.get(0));
		lpo.addEvent(e1);
		// Each consecutive letter pair becomes one skeleton, user-drawn arc, so a word of n
		// letters gives n events and n - 1 arcs.
		for (int i = 1; i < w.size(); i++) {
			e2 = new Event();
			e2.setLabel(w.get(i));
			lpo.addEvent(e2);
			Order o = new Order();
			o.setStart(e1);
			o.setEnd(e2);
			o.setSkeletton(true);
			o.setUserDrawn(true);
			lpo.addOrder(o);
			e1 = e2;
		}
		lpo.recreate();
		lpos.add(lpo);
	}

	/**
	 * Maps each letter to the set of letters that directly follow it anywhere in the given words.
	 */
	private static HashMap<String, HashSet<String>> getLabelPairs(ArrayList<Word> words) {
		HashMap<String, HashSet<String>> pairs = new HashMap<>();
		for (Word w : words) {
			for (int i = 0; i < w.size() - 1; i++) {
				String first = w.get(i);
				String second = w.get(i + 1);
				if (!pairs.containsKey(first)) {
					pairs.put(first, new HashSet<>());
				}
				if (!pairs.get(first).contains(second)) {
					pairs.get(first).add(second);
				}
			}
		}
		return pairs;
	}

	/**
	 * Words with the same count of every letter share a group; for example, aab and aba over the
	 * letters [a, b] both give [2, 1]. Groups appear in the order of their first word.
	 */
	private static ArrayList<ArrayList<Word>> getWordSubsets(WordTree tree) {
		ArrayList<String> letters = tree.getLetters();
		ArrayList<Word> words = tree.getWords();
		ArrayList<long[]> letterCounts = new ArrayList<>();
		ArrayList<ArrayList<Word>> wordSets = new ArrayList<>();
		for (Word w : words) {
			long[] lc = getLetterCounts(w, letters);
			boolean found = false;
			for (int i = 0; i < letterCounts.size(); i++) {
				if (equals(letterCounts.get(i), lc)) {
					wordSets.get(i).add(w);
					found = true;
					break;
				}
			}
			if (!found) {
				letterCounts.add(lc);
				ArrayList<Word> set = new ArrayList<>();
				set.add(w);
				wordSets.add(set);
			}
		}
		return wordSets;
	}

	private static boolean equals(long[] long1, long[] long2) {
		if (long1.length == long2.length) {
			for (int i = 0; i < long1.length; i++) {
				if (long1[i] != long2[i])
					return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every letter of w must be in letters; otherwise indexOf gives -1 and the array access
	 * throws.
	 */
	private static long[] getLetterCounts(Word w, ArrayList<String> letters) {
		long[] lc = new long[letters.size()];
		for (String l : w) {
			int idx = letters.indexOf(l);
			lc[idx]++;
		}
		return lc;
	}

}
