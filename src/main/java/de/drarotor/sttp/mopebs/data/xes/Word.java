/*
 * Holds one sequence of letters and the count of traces it stands for, where -1 means no count has
 * been set. toString joins the letters with ", ", so [a, b] becomes "a, b".
 */
package de.drarotor.sttp.mopebs.data.xes;

import java.util.ArrayList;

public class Word extends ArrayList<String> {

	private static final long serialVersionUID = 1614112636003825732L;
	
	private long count = -1;
	
	public void setCount(long count) {
		this.count = count;
	}
	
	public long getCount() {
		return count;
	}
	
	@Override
	public String toString() {
		String word = "";
		for (String l : this) {
			word += l;
			word += ", ";
		}
		// An empty word has no trailing ", " to strip.
		return word.isEmpty() ? word : word.substring(0, word.length()-2);
	}
}
