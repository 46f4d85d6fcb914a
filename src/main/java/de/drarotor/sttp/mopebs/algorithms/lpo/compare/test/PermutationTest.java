/*
 * Checks Permutation's enumeration for zero, one and three elements, and that reset replays the
 * full set.
 */
package de.drarotor.sttp.mopebs.algorithms.lpo.compare.test;

import de.drarotor.sttp.mopebs.algorithms.lpo.compare.Permutation;

import org.junit.Assert;
import org.junit.Test;

public class PermutationTest {

	@Test
	public void emptyPermutation() {

		// With zero elements no ordering is stored, so even the first call yields null.
		Permutation perm = new Permutation(0);
		Assert.assertTrue(perm.getNextPermutation() == null);
	}

	@Test
	public void onePermutation() {

		Permutation perm = new Permutation(1);
		int[] p = perm.getNextPermutation();
		Assert.assertTrue(p != null);
		Assert.assertTrue(p.length == 1);
		Assert.assertTrue(p[0] == 0);
		Assert.assertTrue(perm.getNextPermutation() == null);
	}

	@Test
	public void threePermutation() {

		Permutation perm = new Permutation(3);
		int[] p = perm.getNextPermutation();
		Assert.assertTrue(p != null);
		Assert.assertTrue(p.length == 3);
		// Each row is one expected ordering plus a fourth cell that is set to 1 once that ordering
		// has been returned. The final loop thereby proves that all six were seen.
		int[][] permutations = { { 0, 1, 2, 0 }, { 0, 2, 1, 0 }, { 1, 0, 2, 0 }, { 1, 2, 0, 0 }, { 2, 0, 1, 0 },
				{ 2, 1, 0, 0 } };
		int cnt = 0;
		do {

			cnt++;
			boolean found = false;
			for (int i = 0; i < permutations.length; i++) {

				int j;
				for (j = 0; j < 3; j++) {

					// found is set only when all three entries of a row match; a mismatch breaks
					// out to the next row.
					if (p[j] != permutations[i][j]) {

						break;
					} else if (j == 2) {
						found = true;
						permutations[i][3] = 1;
					}
					;
				}
			}
			Assert.assertTrue(found);
		} while ((p = perm.getNextPermutation()) != null);
		Assert.assertTrue(cnt == 6);
		for (int i = 0; i < permutations.length; i++) {

			Assert.assertTrue(permutations[i][3] == 1);
		}

		// After reset the same six orderings must come again. They are checked against a fresh
		// table because the first table is now fully marked.
		perm.reset();
		p = perm.getNextPermutation();
		Assert.assertTrue(p != null);
		Assert.assertTrue(p.length == 3);
		int[][] permutations2 = { { 0, 1, 2, 0 }, { 0, 2, 1, 0 }, { 1, 0, 2, 0 }, { 1, 2, 0, 0 }, { 2, 0, 1, 0 },
				{ 2, 1, 0, 0 } };
		permutations = permutations2;
		cnt = 0;
		do {

			cnt++;
			boolean found = false;
			for (int i = 0; i < permutations.length; i++) {

				int j;
				for (j = 0; j < 3; j++) {

					if (p[j] != permutations[i][j]) {

						break;
					} else if (j == 2) {
						found = true;
						permutations[i][3] = 1;
					}
					;
				}
			}
			Assert.assertTrue(found);
		} while ((p = perm.getNextPermutation()) != null);
		Assert.assertTrue(cnt == 6);
		for (int i = 0; i < permutations.length; i++) {

			Assert.assertTrue(permutations[i][3] == 1);
		}

	}
}
