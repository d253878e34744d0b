/*
 * Checks ArrayUtil's insert, remove, search, compare and sort-index helpers at their edges: index
 * 0, the end, past the end, empty arrays and indexes out of range. Each call starts from the same
 * source array, and the expected results show the source is left unchanged.
 */
package zeyt.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

class ArrayUtilTest {

	@Test
	void insertAtTheEdges() {
		int[] a = {1, 2};
		assertArrayEquals(new int[] {9, 1, 2}, ArrayUtil.add(a, 0, 9));
		assertArrayEquals(new int[] {1, 2, 9}, ArrayUtil.add(a, 2, 9));
		// Inserting past the end pads with zeros: {1,2} with 9 at index 4 gives {1,2,0,0,9}.
		assertArrayEquals(new int[] {1, 2, 0, 0, 9}, ArrayUtil.add(a, 4, 9));
		assertArrayEquals(new int[] {9}, ArrayUtil.add(new int[0], 0, 9));
		assertArrayEquals(new int[] {8, 9, 1, 2}, ArrayUtil.addAll(a, 0, new int[] {8, 9}));
		assertArrayEquals(new int[] {1, 2, 0, 8}, ArrayUtil.addAll(a, 3, new int[] {8}));
		assertThrows(IndexOutOfBoundsException.class, () -> ArrayUtil.add(a, -1, 9));
		String[] s = (String[]) ArrayUtil.add((Object[]) new String[] {"a"}, 1, "b");
		assertArrayEquals(new String[] {"a", "b"}, s);
		// For object arrays the padding is null.
		assertArrayEquals(new String[] {"a", null, "b"}, ArrayUtil.add(new String[] {"a"}, 2, "b"));
	}

	@Test
	void removeAtTheEdges() {
		int[] a = {1, 2, 3};
		assertArrayEquals(new int[] {2, 3}, ArrayUtil.remove(a, 0));
		assertArrayEquals(new int[] {1, 2}, ArrayUtil.remove(a, 2));
		assertThrows(IndexOutOfBoundsException.class, () -> ArrayUtil.remove(a, 3));
		assertThrows(IndexOutOfBoundsException.class, () -> ArrayUtil.remove(new String[0], 0));
		// Removing an absent value returns the very same array instance.
		assertSame(a, ArrayUtil.removeValue(a, 7));
		// Each "a" in the second array removes one "a", and "c", which is absent, is ignored,
		// leaving {"b"}.
		assertArrayEquals(new String[] {"b"},
				ArrayUtil.removeValues(new String[] {"a", "b", "a"}, new String[] {"a", "a", "c"}));
	}

	@Test
	void searchAtTheEdges() {
		int[] a = {5, 6, 7};
		assertEquals(2, ArrayUtil.indexOf(a, 7));
		assertEquals(-1, ArrayUtil.indexOf(a, 0, 2, 7)); // end is exclusive
		assertEquals(-1, ArrayUtil.indexOf(a, 1, 1, 6));
		assertTrue(ArrayUtil.contains(a, 1, 10, 7)); // count clipped to the array
		assertFalse(ArrayUtil.contains(a, 0, 2, 7));
		assertEquals(1, ArrayUtil.indexOf(new String[] {"x", null}, null));
		// Reading past the end pads with 0: two values from index 2 of {5,6,7} give {7,0}.
		assertArrayEquals(new int[] {7, 0}, ArrayUtil.subFromLen(a, 2, 2));
		// Trailing zeros still count: with equal leading values and the second array two longer,
		// the result is -2, not 0.
		assertEquals(-2, ArrayUtil.compare(new int[] {1, 2}, new int[] {1, 2, 0, 0}));
	}

	@Test
	void sortIndexOrdersTheValues() {
		// Returns positions in ascending order of value: 10 sits at 1, 20 at 2 and 30 at 0.
		assertArrayEquals(new int[] {1, 2, 0}, ArrayUtil.getSortIndex(new int[] {30, 10, 20}));
		// With a start of 2 and a count of 3, positions stay absolute: 7 at 4, 8 at 3, 9 at 2.
		assertArrayEquals(new int[] {4, 3, 2}, ArrayUtil.getSortIndex(new int[] {0, 0, 9, 8, 7}, 2, 3));
		assertEquals(0, ArrayUtil.getSortIndex(new int[0]).length);

		// 500 seeded values in -25..24 force duplicates; the loop checks that the index is a
		// permutation and that the values it points to never decrease.
		int[] a = new int[500];
		Random r = new Random(1);
		for (int i = 0; i < a.length; i++) {
			a[i] = r.nextInt(50) - 25;
		}
		int[] idx = ArrayUtil.getSortIndex(a);
		boolean[] seen = new boolean[a.length];
		for (int i = 0; i < idx.length; i++) {
			assertFalse(seen[idx[i]]);
			seen[idx[i]] = true;
			if (i > 0) {
				assertTrue(a[idx[i - 1]] <= a[idx[i]]);
			}
		}
	}
}
