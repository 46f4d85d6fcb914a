/*
 * Precomputes every ordering of 0..n-1 in lexicographic order on construction, then hands them out
 * one at a time through a cursor that reset rewinds. calc fixes the first position and
 * recursiveGenerate fills the rest, skipping values already used. All n! arrays are held at once,
 * which is 3,628,800 arrays for n = 10.
 */
package de.drarotor.sttp.mopebs.algorithms.lpo.compare;

import java.util.Arrays;
import java.util.Vector;

/**
 * Recursive implementation of a N out of N Permutation Algorithm
 */
public class Permutation {

	private int numberOfElements;

	private Vector<int[]> permutations;

	private int current;

	public Permutation(int numberOfElements) {

		this.numberOfElements = numberOfElements;
		this.permutations = new Vector<int[]>();
		this.current = -1;
		calc();
	}

	/**
	 * Returns the stored array itself, not a copy. Past the end it keeps returning null until
	 * reset. With n = 0 nothing is stored, so the first call already gives null.
	 */
	public int[] getNextPermutation() {

		current++;
		if (current < this.permutations.size())
			return this.permutations.get(current);
		else
			return null;
	}

	private void calc() {

		for (int i = 0; i < numberOfElements; i++) {
			int[] perm = new int[numberOfElements];
			perm[0] = i;
			if (numberOfElements > 1)
				recursiveGenerate(perm, 1);
			else
				permutations.add(perm);
		}

	}

	public void reset() {
		this.current = -1;
	}

	private void recursiveGenerate(int[] perm, int index) {

		for (int i = 0; i < numberOfElements; i++) {

			boolean ok = true;
			for (int j = 0; j < index; j++) {

				if (perm[j] == i) {
					ok = false;
					break;
				}
			}
			if (ok) {
				perm[index] = i;
				if (index < numberOfElements - 1) {

					recursiveGenerate(perm, index + 1);
				} else {
					// perm is reused across the recursion, so each finished ordering is copied
					// before it is stored.
					permutations.addElement(Arrays.copyOf(perm, perm.length));
				}
			}
		}
	}

	public int getNumberOfElements() {
		return this.numberOfElements;
	}

	/**
	 * Prints all permutations of three elements.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		Permutation perm = new Permutation(3);
		int[] p = null;
		while ((p = perm.getNextPermutation()) != null) {
			System.out.print("[ ");
			for (int i = 0; i < p.length; i++) {
				System.out.print(p[i] + ", ");
			}
			System.out.println(" ]");
		}
	}

}
