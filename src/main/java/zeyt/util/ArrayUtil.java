package zeyt.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Array Utility
 * <p/>
 * Thread safe.<br>
 * 
 */
public class ArrayUtil {
	/**
	 * Private constructor: the class holds only static methods.
	 */
	private ArrayUtil() {
	}

// --------------------------------

	public static int[] getSortIndex(int[] a) {
		// Returns positions p so that a[p[0]] <= a[p[1]] <= ... while a stays unchanged. Example:
		// {30, 10, 20} gives {1, 2, 0}.
		return getSortIndex(a, 0, a.length);
	}

	/**
	 * The returned entries are absolute positions in array, off through off+len-1, not offsets
	 * from off. Off 2 with len 3 yields an ordering of {2, 3, 4}. A len of 0 gives an empty
	 * result.
	 */
	public static int[] getSortIndex(int[] array, int off, int len) {
		int[] index = new int[len];
		// Seeds index with off, off+1, ...; sort1 then permutes index positions 0..len-1.
		ArrayUtil.fillIncrementally(index, off, 1);

		sort1(array, index, 0, len);
		return index;
	}

	/**
	 * Sorts entries off..off+len-1 of index so that the array values they point to ascend. The
	 * array itself is never written. This is a three-way quicksort, so no order is promised among
	 * indices of equal values.
	 */
	private static void sort1(int[] array, int[] index, int off, int len) {
		// Ranges shorter than 7 are finished by insertion sort, comparing array values through the
		// index entries.
		if (len < 7) {
			for (int i = off; i < len + off; i++)
				for (int j = i; j > off && array[index[j - 1]] > array[index[j]]; j--) {
					swap(index, j, j - 1);
				}
			return;
		}
		// Pivot choice. For len 7 it is the middle entry. For 8 to 40 it is the median of first,
		// middle and last. Above 40 it is the median of three medians, each over entries s = len /
		// 8 apart; len 80 gives s = 10.
		int m = off + len / 2;
		if (len > 7) {
			int l = off;
			int n = off + len - 1;
			if (len > 40) {
				int s = len / 8;
				l = med3(array, index, l, l + s, l + 2 * s);
				m = med3(array, index, m - s, m, m + s);
				n = med3(array, index, n - 2 * s, n - s, n);
			}
			m = med3(array, index, l, m, n);
		}
		// Only the pivot value is kept, since index entries move during partitioning.
		int v = array[index[m]];

		// Partition invariant while scanning. index[off..a) and index(d..off+len) point to values
		// equal to the pivot, index[a..b) to smaller ones and index(c..d] to larger ones. b and c
		// close in from both ends.
		int a = off, b = a, c = off + len - 1, d = c;
		while (true) {
			// Values equal to the pivot are parked at the left end by swapping them to a, so the
			// recursion never sees them again.
			while (b <= c && array[index[b]] <= v) {
				if (array[index[b]] == v) {
					swap(index, a++, b);
				}
				b++;
			}
			// Mirror of the left scan: values equal to the pivot are parked at the right end at d.
			while (c >= b && array[index[c]] >= v) {
				if (array[index[c]] == v) {
					swap(index, c, d--);
				}
				c--;
			}
			if (b > c) {
				break;
			}
			// Both scans stopped here: index[b] points to a value larger than the pivot and
			// index[c] to a smaller one. Exchanging them lets both scans continue.
			swap(index, b++, c--);
		}

		int n = off + len;
		// Brings the left block of equals to just before b. Only min(a - off, b - a) swaps are
		// needed: with 2 equals and 5 smaller values, swapping 2 entries gives 5 smaller, then 2
		// equal.
		int s = Math.min(a - off, b - a);
		vecswap(index, off, b - s, s);
		// Same for the right block of equals, which holds n - d - 1 entries. They move to start at
		// b, ahead of the larger values.
		s = Math.min(d - c, n - d - 1);
		vecswap(index, b, n - s, s);

		// b - a is the count of strictly smaller values, now at the front. Only ranges of two or
		// more entries need more sorting.
		if ((s = b - a) > 1) {
			sort1(array, index, off, s);
		}
		// d - c is the count of strictly larger values, now occupying the last s positions before
		// n.
		if ((s = d - c) > 1) {
			sort1(array, index, n - s, s);
		}

	}

	/**
	 * Returns whichever of the positions a, b, c into index points to the median of the three
	 * values. On ties one of the tied positions is returned.
	 */
	private static int med3(int[] array, int[] index, int a, int b, int c) {
		int _a = array[index[a]];
		int _b = array[index[b]];
		int _c = array[index[c]];
		return (_a < _b ? (_b < _c ? b : _a < _c ? c : a) : (_b > _c ? b
				: _a > _c ? c : a));
	}

	private static void swap(int[] x, int a, int b) {
		int t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

	private static void vecswap(int[] x, int a, int b, int n) {
		for (int i = 0; i < n; i++, a++, b++) {
			swap(x, a, b);
		}
	}

// --------------------------------

	/**
	 * Fill an array with incremental values.
	 * <p/>
	 * A[i] = A[i-1] + increment<br>
	 * A[0] = startValue
	 * <p/>
	 * Example:<br>
	 * fillIncrementally(A, 10, 5); OUT: A = 10, 15, 20, 25, 30, ..
	 * <p/>
	 * 
	 * @param array
	 * @param startValue
	 * @param increment
	 */
	public static void fillIncrementally(int[] array, int startValue,
			int increment) {
		// value wraps around on int overflow, as Java int addition does. An empty array is left
		// untouched.
		for (int i = 0, value = startValue; i < array.length; i++, value += increment) {
			array[i] = value;
		}
	}

	/**
	 * Return a sub array.
	 * <p>
	 * Example subFromLen({1, 3, 5, 7, 9}, 2, 3) returns {5, 7, 9}
	 * <p>
	 * The returned array always has "len" elements; positions past the end
	 * of the given array keep their default value.
	 * 
	 * @param array
	 * @param from
	 *            start index in the given array
	 * @param len
	 *            length of the returned array
	 * @return
	 */
	public static int[] subFromLen(int[] array, int from, int len) {
		// len is the result length, so a negative len throws NegativeArraySizeException here. When
		// from is at or past the end, the result holds only default values.
		int[] newArray = new int[len];
		if (from < array.length) {
			// Clips the copy to the elements that exist. Length 5, from 3 and len 4 copy two
			// elements and leave two zeros.
			if (from + len >= array.length) {
				len = array.length - from;
			}

			// Skips the copy when len is 0. A negative from reaches arraycopy, which throws
			// IndexOutOfBoundsException.
			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}

		return newArray;
	}

	public static String toString(int[] array, String del) {
		// A new StringBuffer is used per call. An empty array gives an empty string.
		return append(new StringBuffer(), array, del).toString();
	}

	public static StringBuffer append(StringBuffer sb, int[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			// The delimiter goes only between elements: {1, 2, 3} with ", " gives "1, 2, 3".
			if (i > 0) {
				sb.append(del);
			}
			sb.append(array[i]);
		}
		return sb;
	}

	/**
	 * Add an element to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static int[] add(int[] array, int objToAdd) {
		// Always returns a new array one longer, also when array is empty.
		int[] newArray = new int[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return newArray;
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static int indexOf(int[] array, int value) {
		return indexOf(array, 0, array.length, value);
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param from
	 *            start index (inclusive)
	 * @param end
	 *            end index (exclusive)
	 * @param value
	 * @return
	 */
	public static int indexOf(int[] array, int from, int end, int value) {
		// end is the exclusive end index, not a count from from. The contains
		// overload with start and len does that conversion itself.
		for (int i = from; i < end; i++) {
			if (array[i] == value) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Remove the first occurrence of a value from an array
	 * 
	 * @param array
	 * @param value
	 * @return new array
	 */
	public static int[] removeValue(int[] array, int value) {
		// Returns the same instance when the value is absent and a new, shorter array otherwise,
		// so callers cannot count on a copy.
		int indx = indexOf(array, value);
		if (indx != -1) {
			return remove(array, indx);
		}

		return array;
	}

	/**
	 * Remove an element from an array
	 * 
	 * @param array
	 * @param index
	 *            element to remove
	 * @return new array
	 */
	public static int[] remove(int[] array, int index) {
		// Out-of-range indexes throw instead of returning the input; on an empty array every index
		// throws. The message holds the length, then the index.
		if (index >= 0 && index < array.length) {
			int[] newArray = new int[array.length - 1];
			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}
			// Skipped when the last element is removed, since nothing follows it.
			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length
						- 1 - index);
			}

			return newArray;
		} else
			throw new IndexOutOfBoundsException(" " + array.length + ","
					+ index);
	}

	/**
	 * Add an element to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static int[] add(int[] array, int index, int objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		// An index past the end grows the array and leaves the gap at default values: add({1, 2},
		// 4, 9) gives {1, 2, 0, 0, 9}.
		int newLen = Math.max(array.length, index) + 1;
		int[] newArray = new int[newLen];
		// Written before the copies; no copy targets position index, so it is not overwritten.
		newArray[index] = objToAdd;

		// Also covers an empty array, where the copy has length 0.
		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length
					- index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}

		return newArray;
	}

	/**
	 * Add an array to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static int[] addAll(int[] array, int[] objToAdd) {
		int newLen = array.length + objToAdd.length;
		int[] newArray = new int[newLen];

		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length,
					objToAdd.length);
		}

		return newArray;
	}

	/**
	 * Add an array to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static int[] addAll(int[] array, int index, int[] objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		// Same growth rule as the single add. addAll({1, 2, 3}, 1, {8, 9}) gives {1, 8, 9, 2, 3};
		// addAll({1}, 3, {8}) gives {1, 0, 0, 8}.
		int newLen = Math.max(array.length, index) + objToAdd.length;
		int[] newArray = new int[newLen];

		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length,
						array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length,
						array.length - index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			// Copied last, into the slots left open by the shifted tail or after the gap.
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}

		return newArray;
	}

	public static int[] initArray(int size, int value) {
		// A negative size yields an empty array rather than an exception.
		return initArray(new int[size < 0 ? 0 : size], value);
	}

	/**
	 * Fills in place and returns the same instance, so the result aliases the argument.
	 */
	public static int[] initArray(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return array;
	}

	public static boolean contains(int[] array, int value) {
		if (indexOf(array, 0, array.length, value) > -1)
			return true;
		return false;
	}

	public static boolean contains(int[] array, int start, int len, int value) {
		// Turns start and count into the exclusive end that indexOf expects, clipped to the array.
		// Start 2 with len 10 on length 5 scans 2..4. A negative start still throws.
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1)
			return true;
		return false;
	}

	public static void initFromLen(int[] array, int start, int len, int value) {
		// Only existing positions are written; a range reaching past the end is clipped, not an
		// error.
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}

// --------------------------------

	/**
	 * Return a sub array.
	 * <p>
	 * Example subFromLen({1, 3, 5, 7, 9}, 2, 3) returns {5, 7, 9}
	 * <p>
	 * The returned array always has "len" elements; positions past the end
	 * of the given array keep their default value.
	 * 
	 * @param array
	 * @param from
	 *            start index in the given array
	 * @param len
	 *            length of the returned array
	 * @return
	 */
	public static long[] subFromLen(long[] array, int from, int len) {
		long[] newArray = new long[len];
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}

			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}

		return newArray;
	}

	public static String toString(long[] array, String del) {
		return append(new StringBuffer(), array, del).toString();
	}

	public static StringBuffer append(StringBuffer sb, long[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			sb.append(array[i]);
		}
		return sb;
	}

	/**
	 * Add an element to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static long[] add(long[] array, long objToAdd) {
		long[] newArray = new long[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return newArray;
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static int indexOf(long[] array, long value) {
		return indexOf(array, 0, array.length, value);
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param from
	 *            start index (inclusive)
	 * @param end
	 *            end index (exclusive)
	 * @param value
	 * @return
	 */
	public static int indexOf(long[] array, int from, int end, long value) {
		for (int i = from; i < end; i++) {
			if (array[i] == value) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Remove the first occurrence of a value from an array
	 * 
	 * @param array
	 * @param value
	 * @return new array
	 */
	public static long[] removeValue(long[] array, long value) {
		int indx = indexOf(array, value);
		if (indx != -1) {
			return remove(array, indx);
		}

		return array;
	}

	/**
	 * Remove an element from an array
	 * 
	 * @param array
	 * @param index
	 *            element to remove
	 * @return new array
	 */
	public static long[] remove(long[] array, int index) {
		if (index >= 0 && index < array.length) {
			long[] newArray = new long[array.length - 1];
			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}
			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length
						- 1 - index);
			}

			return newArray;
		} else
			throw new IndexOutOfBoundsException(" " + array.length + ","
					+ index);
	}

	/**
	 * Add an element to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static long[] add(long[] array, int index, long objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + 1;
		long[] newArray = new long[newLen];
		newArray[index] = objToAdd;

		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length
					- index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}

		return newArray;
	}

	/**
	 * Add an array to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static long[] addAll(long[] array, long[] objToAdd) {
		int newLen = array.length + objToAdd.length;
		long[] newArray = new long[newLen];

		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length,
					objToAdd.length);
		}

		return newArray;
	}

	/**
	 * Add an array to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static long[] addAll(long[] array, int index, long[] objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + objToAdd.length;
		long[] newArray = new long[newLen];

		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length,
						array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length,
						array.length - index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}

		return newArray;
	}

	public static long[] initArray(int size, long value) {
		return initArray(new long[size < 0 ? 0 : size], value);
	}

	public static long[] initArray(long[] array, long value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return array;
	}

	public static boolean contains(long[] array, long value) {
		if (indexOf(array, 0, array.length, value) > -1)
			return true;
		return false;
	}

	public static boolean contains(long[] array, int start, int len, long value) {
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1)
			return true;
		return false;
	}

	public static void initFromLen(long[] array, int start, int len, long value) {
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}

// --------------------------------

	/**
	 * Return a sub array.
	 * <p>
	 * Example subFromLen({1, 3, 5, 7, 9}, 2, 3) returns {5, 7, 9}
	 * <p>
	 * The returned array always has "len" elements; positions past the end
	 * of the given array keep their default value.
	 * 
	 * @param array
	 * @param from
	 *            start index in the given array
	 * @param len
	 *            length of the returned array
	 * @return
	 */
	public static boolean[] subFromLen(boolean[] array, int from, int len) {
		boolean[] newArray = new boolean[len];
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}

			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}

		return newArray;
	}

	public static String toString(boolean[] array, String del) {
		return append(new StringBuffer(), array, del).toString();
	}

	public static StringBuffer append(StringBuffer sb, boolean[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			// Each element is written as "true" or "false".
			sb.append(array[i]);
		}
		return sb;
	}

	/**
	 * Add an element to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static boolean[] add(boolean[] array, boolean objToAdd) {
		boolean[] newArray = new boolean[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return newArray;
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static int indexOf(boolean[] array, boolean value) {
		return indexOf(array, 0, array.length, value);
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param from
	 *            start index (inclusive)
	 * @param end
	 *            end index (exclusive)
	 * @param value
	 * @return
	 */
	public static int indexOf(boolean[] array, int from, int end, boolean value) {
		for (int i = from; i < end; i++) {
			if (array[i] == value) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Remove the first occurrence of a value from an array
	 * 
	 * @param array
	 * @param value
	 * @return new array
	 */
	public static boolean[] removeValue(boolean[] array, boolean value) {
		int indx = indexOf(array, value);
		if (indx != -1) {
			return remove(array, indx);
		}

		return array;
	}

	/**
	 * Remove an element from an array
	 * 
	 * @param array
	 * @param index
	 *            element to remove
	 * @return new array
	 */
	public static boolean[] remove(boolean[] array, int index) {
		if (index >= 0 && index < array.length) {
			boolean[] newArray = new boolean[array.length - 1];
			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}
			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length
						- 1 - index);
			}

			return newArray;
		} else
			throw new IndexOutOfBoundsException(" " + array.length + ","
					+ index);
	}

	/**
	 * Add an element to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static boolean[] add(boolean[] array, int index, boolean objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + 1;
		boolean[] newArray = new boolean[newLen];
		newArray[index] = objToAdd;

		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length
					- index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}

		return newArray;
	}

	/**
	 * Add an array to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static boolean[] addAll(boolean[] array, boolean[] objToAdd) {
		int newLen = array.length + objToAdd.length;
		boolean[] newArray = new boolean[newLen];

		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length,
					objToAdd.length);
		}

		return newArray;
	}

	/**
	 * Add an array to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static boolean[] addAll(boolean[] array, int index, boolean[] objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + objToAdd.length;
		boolean[] newArray = new boolean[newLen];

		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length,
						array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length,
						array.length - index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}

		return newArray;
	}

	public static boolean[] initArray(int size, boolean value) {
		return initArray(new boolean[size < 0 ? 0 : size], value);
	}

	public static boolean[] initArray(boolean[] array, boolean value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return array;
	}

	public static boolean contains(boolean[] array, boolean value) {
		if (indexOf(array, 0, array.length, value) > -1)
			return true;
		return false;
	}

	public static boolean contains(boolean[] array, int start, int len, boolean value) {
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1)
			return true;
		return false;
	}

	public static void initFromLen(boolean[] array, int start, int len, boolean value) {
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}

// --------------------------------

	/**
	 * Return a sub array.
	 * <p>
	 * Example subFromLen({1, 3, 5, 7, 9}, 2, 3) returns {5, 7, 9}
	 * <p>
	 * The returned array always has "len" elements; positions past the end
	 * of the given array keep their default value.
	 * 
	 * @param array
	 * @param from
	 *            start index in the given array
	 * @param len
	 *            length of the returned array
	 * @return
	 */
	public static byte[] subFromLen(byte[] array, int from, int len) {
		byte[] newArray = new byte[len];
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}

			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}

		return newArray;
	}

	public static String toString(byte[] array, String del) {
		return append(new StringBuffer(), array, del).toString();
	}

	public static StringBuffer append(StringBuffer sb, byte[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			// The byte widens to int, so each byte prints as a signed decimal: (byte) 200 prints
			// -56.
			sb.append(array[i]);
		}
		return sb;
	}

	/**
	 * Add an element to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static byte[] add(byte[] array, byte objToAdd) {
		byte[] newArray = new byte[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return newArray;
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static int indexOf(byte[] array, byte value) {
		return indexOf(array, 0, array.length, value);
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param from
	 *            start index (inclusive)
	 * @param end
	 *            end index (exclusive)
	 * @param value
	 * @return
	 */
	public static int indexOf(byte[] array, int from, int end, byte value) {
		for (int i = from; i < end; i++) {
			if (array[i] == value) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Remove the first occurrence of a value from an array
	 * 
	 * @param array
	 * @param value
	 * @return new array
	 */
	public static byte[] removeValue(byte[] array, byte value) {
		int indx = indexOf(array, value);
		if (indx != -1) {
			return remove(array, indx);
		}

		return array;
	}

	/**
	 * Remove an element from an array
	 * 
	 * @param array
	 * @param index
	 *            element to remove
	 * @return new array
	 */
	public static byte[] remove(byte[] array, int index) {
		if (index >= 0 && index < array.length) {
			byte[] newArray = new byte[array.length - 1];
			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}
			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length
						- 1 - index);
			}

			return newArray;
		} else
			throw new IndexOutOfBoundsException(" " + array.length + ","
					+ index);
	}

	/**
	 * Add an element to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static byte[] add(byte[] array, int index, byte objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + 1;
		byte[] newArray = new byte[newLen];
		newArray[index] = objToAdd;

		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length
					- index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}

		return newArray;
	}

	/**
	 * Add an array to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static byte[] addAll(byte[] array, byte[] objToAdd) {
		int newLen = array.length + objToAdd.length;
		byte[] newArray = new byte[newLen];

		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length,
					objToAdd.length);
		}

		return newArray;
	}

	/**
	 * Add an array to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static byte[] addAll(byte[] array, int index, byte[] objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + objToAdd.length;
		byte[] newArray = new byte[newLen];

		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length,
						array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length,
						array.length - index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}

		return newArray;
	}

	public static byte[] initArray(int size, byte value) {
		return initArray(new byte[size < 0 ? 0 : size], value);
	}

	public static byte[] initArray(byte[] array, byte value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return array;
	}

	public static boolean contains(byte[] array, byte value) {
		if (indexOf(array, 0, array.length, value) > -1)
			return true;
		return false;
	}

	public static boolean contains(byte[] array, int start, int len, byte value) {
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1)
			return true;
		return false;
	}

	public static void initFromLen(byte[] array, int start, int len, byte value) {
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}

// --------------------------------

	/**
	 * Return a sub array.
	 * <p>
	 * Example subFromLen({1, 3, 5, 7, 9}, 2, 3) returns {5, 7, 9}
	 * <p>
	 * The returned array always has "len" elements; positions past the end
	 * of the given array keep their default value.
	 * 
	 * @param array
	 * @param from
	 *            start index in the given array
	 * @param len
	 *            length of the returned array
	 * @return
	 */
	public static char[] subFromLen(char[] array, int from, int len) {
		char[] newArray = new char[len];
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}

			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}

		return newArray;
	}

	public static String toString(char[] array, String del) {
		return append(new StringBuffer(), array, del).toString();
	}

	public static StringBuffer append(StringBuffer sb, char[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			// Chars are appended as characters, not numeric codes, so {'a', 'b'} with "" gives
			// "ab".
			sb.append(array[i]);
		}
		return sb;
	}

	/**
	 * Add an element to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static char[] add(char[] array, char objToAdd) {
		char[] newArray = new char[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return newArray;
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static int indexOf(char[] array, char value) {
		return indexOf(array, 0, array.length, value);
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param from
	 *            start index (inclusive)
	 * @param end
	 *            end index (exclusive)
	 * @param value
	 * @return
	 */
	public static int indexOf(char[] array, int from, int end, char value) {
		for (int i = from; i < end; i++) {
			if (array[i] == value) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Remove the first occurrence of a value from an array
	 * 
	 * @param array
	 * @param value
	 * @return new array
	 */
	public static char[] removeValue(char[] array, char value) {
		int indx = indexOf(array, value);
		if (indx != -1) {
			return remove(array, indx);
		}

		return array;
	}

	/**
	 * Remove an element from an array
	 * 
	 * @param array
	 * @param index
	 *            element to remove
	 * @return new array
	 */
	public static char[] remove(char[] array, int index) {
		if (index >= 0 && index < array.length) {
			char[] newArray = new char[array.length - 1];
			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}
			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length
						- 1 - index);
			}

			return newArray;
		} else
			throw new IndexOutOfBoundsException(" " + array.length + ","
					+ index);
	}

	/**
	 * Add an element to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static char[] add(char[] array, int index, char objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + 1;
		char[] newArray = new char[newLen];
		newArray[index] = objToAdd;

		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length
					- index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}

		return newArray;
	}

	/**
	 * Add an array to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static char[] addAll(char[] array, char[] objToAdd) {
		int newLen = array.length + objToAdd.length;
		char[] newArray = new char[newLen];

		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length,
					objToAdd.length);
		}

		return newArray;
	}

	/**
	 * Add an array to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static char[] addAll(char[] array, int index, char[] objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + objToAdd.length;
		char[] newArray = new char[newLen];

		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length,
						array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length,
						array.length - index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}

		return newArray;
	}

	public static char[] initArray(int size, char value) {
		return initArray(new char[size < 0 ? 0 : size], value);
	}

	public static char[] initArray(char[] array, char value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return array;
	}

	public static boolean contains(char[] array, char value) {
		if (indexOf(array, 0, array.length, value) > -1)
			return true;
		return false;
	}

	public static boolean contains(char[] array, int start, int len, char value) {
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1)
			return true;
		return false;
	}

	public static void initFromLen(char[] array, int start, int len, char value) {
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}

// --------------------------------

	/**
	 * Return a sub array.
	 * <p>
	 * Example subFromLen({1, 3, 5, 7, 9}, 2, 3) returns {5, 7, 9}
	 * <p>
	 * The returned array always has "len" elements; positions past the end
	 * of the given array keep their default value.
	 * 
	 * @param array
	 * @param from
	 *            start index in the given array
	 * @param len
	 *            length of the returned array
	 * @return
	 */
	public static float[] subFromLen(float[] array, int from, int len) {
		float[] newArray = new float[len];
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}

			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}

		return newArray;
	}

	public static String toString(float[] array, String del) {
		return append(new StringBuffer(), array, del).toString();
	}

	public static StringBuffer append(StringBuffer sb, float[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			sb.append(array[i]);
		}
		return sb;
	}

	/**
	 * Add an element to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static float[] add(float[] array, float objToAdd) {
		float[] newArray = new float[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return newArray;
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static int indexOf(float[] array, float value) {
		return indexOf(array, 0, array.length, value);
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param from
	 *            start index (inclusive)
	 * @param end
	 *            end index (exclusive)
	 * @param value
	 * @return
	 */
	public static int indexOf(float[] array, int from, int end, float value) {
		for (int i = from; i < end; i++) {
			// Compares with ==, so NaN is never found and 0.0f matches -0.0f.
			if (array[i] == value) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Remove the first occurrence of a value from an array
	 * 
	 * @param array
	 * @param value
	 * @return new array
	 */
	public static float[] removeValue(float[] array, float value) {
		int indx = indexOf(array, value);
		if (indx != -1) {
			return remove(array, indx);
		}

		return array;
	}

	/**
	 * Remove an element from an array
	 * 
	 * @param array
	 * @param index
	 *            element to remove
	 * @return new array
	 */
	public static float[] remove(float[] array, int index) {
		if (index >= 0 && index < array.length) {
			float[] newArray = new float[array.length - 1];
			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}
			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length
						- 1 - index);
			}

			return newArray;
		} else
			throw new IndexOutOfBoundsException(" " + array.length + ","
					+ index);
	}

	/**
	 * Add an element to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static float[] add(float[] array, int index, float objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + 1;
		float[] newArray = new float[newLen];
		newArray[index] = objToAdd;

		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length
					- index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}

		return newArray;
	}

	/**
	 * Add an array to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static float[] addAll(float[] array, float[] objToAdd) {
		int newLen = array.length + objToAdd.length;
		float[] newArray = new float[newLen];

		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length,
					objToAdd.length);
		}

		return newArray;
	}

	/**
	 * Add an array to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static float[] addAll(float[] array, int index, float[] objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + objToAdd.length;
		float[] newArray = new float[newLen];

		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length,
						array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length,
						array.length - index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}

		return newArray;
	}

	public static float[] initArray(int size, float value) {
		return initArray(new float[size < 0 ? 0 : size], value);
	}

	public static float[] initArray(float[] array, float value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return array;
	}

	public static boolean contains(float[] array, float value) {
		if (indexOf(array, 0, array.length, value) > -1)
			return true;
		return false;
	}

	public static boolean contains(float[] array, int start, int len, float value) {
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1)
			return true;
		return false;
	}

	public static void initFromLen(float[] array, int start, int len, float value) {
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}

// --------------------------------

	/**
	 * Return a sub array.
	 * <p>
	 * Example subFromLen({1, 3, 5, 7, 9}, 2, 3) returns {5, 7, 9}
	 * <p>
	 * The returned array always has "len" elements; positions past the end
	 * of the given array keep their default value.
	 * 
	 * @param array
	 * @param from
	 *            start index in the given array
	 * @param len
	 *            length of the returned array
	 * @return
	 */
	public static double[] subFromLen(double[] array, int from, int len) {
		double[] newArray = new double[len];
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}

			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}

		return newArray;
	}

	public static String toString(double[] array, String del) {
		return append(new StringBuffer(), array, del).toString();
	}

	public static StringBuffer append(StringBuffer sb, double[] array, String del) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}
			sb.append(array[i]);
		}
		return sb;
	}

	/**
	 * Add an element to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static double[] add(double[] array, double objToAdd) {
		double[] newArray = new double[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return newArray;
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static int indexOf(double[] array, double value) {
		return indexOf(array, 0, array.length, value);
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param from
	 *            start index (inclusive)
	 * @param end
	 *            end index (exclusive)
	 * @param value
	 * @return
	 */
	public static int indexOf(double[] array, int from, int end, double value) {
		for (int i = from; i < end; i++) {
			// Compares with ==, so NaN is never found and 0.0 matches -0.0.
			if (array[i] == value) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Remove the first occurrence of a value from an array
	 * 
	 * @param array
	 * @param value
	 * @return new array
	 */
	public static double[] removeValue(double[] array, double value) {
		int indx = indexOf(array, value);
		if (indx != -1) {
			return remove(array, indx);
		}

		return array;
	}

	/**
	 * Remove an element from an array
	 * 
	 * @param array
	 * @param index
	 *            element to remove
	 * @return new array
	 */
	public static double[] remove(double[] array, int index) {
		if (index >= 0 && index < array.length) {
			double[] newArray = new double[array.length - 1];
			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}
			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length
						- 1 - index);
			}

			return newArray;
		} else
			throw new IndexOutOfBoundsException(" " + array.length + ","
					+ index);
	}

	/**
	 * Add an element to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static double[] add(double[] array, int index, double objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + 1;
		double[] newArray = new double[newLen];
		newArray[index] = objToAdd;

		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length
					- index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}

		return newArray;
	}

	/**
	 * Add an array to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static double[] addAll(double[] array, double[] objToAdd) {
		int newLen = array.length + objToAdd.length;
		double[] newArray = new double[newLen];

		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length,
					objToAdd.length);
		}

		return newArray;
	}

	/**
	 * Add an array to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static double[] addAll(double[] array, int index, double[] objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + objToAdd.length;
		double[] newArray = new double[newLen];

		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length,
						array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length,
						array.length - index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}

		return newArray;
	}

	public static double[] initArray(int size, double value) {
		return initArray(new double[size < 0 ? 0 : size], value);
	}

	public static double[] initArray(double[] array, double value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return array;
	}

	public static boolean contains(double[] array, double value) {
		if (indexOf(array, 0, array.length, value) > -1)
			return true;
		return false;
	}

	public static boolean contains(double[] array, int start, int len, double value) {
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1)
			return true;
		return false;
	}

	public static void initFromLen(double[] array, int start, int len, double value) {
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}

// --------------------------------

	/**
	 * Return a new empty array of the given length with the same component
	 * type as the given array.
	 * 
	 * @param array
	 * @param len
	 * @return
	 */
	public static Object[] newObjArray(Object[] array, int len) {
		// The new array keeps the runtime component type of array, so results of the Object[]
		// methods can be cast back, for instance to String[]. Storing an element of another type
		// throws ArrayStoreException.
		Class cls = array.getClass().getComponentType(); // Ex. if
															// array=String[]..
															// cls =
															// String.class
		return (Object[]) Array.newInstance(cls, len);
	}

	/**
	 * Return a sub array.
	 * <p>
	 * Example subFromLen({1, 3, 5, 7, 9}, 2, 3) returns {5, 7, 9}
	 * <p>
	 * The returned array always has "len" elements; positions past the end
	 * of the given array are null.
	 * 
	 * @param array
	 * @param from
	 *            start index in the given array
	 * @param len
	 *            length of the returned array
	 * @return
	 */
	public static Object[] subFromLen(Object[] array, int from, int len) {
		// Through newObjArray, padding slots past the end are null and the component type matches
		// array.
		Object[] newArray = newObjArray(array, len);
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}

			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}

		return newArray;
	}

	/**
	 * Add an element to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            element to add to the list (Object type)
	 * @return new array
	 */
	public static Object[] add(Object[] array, Object objToAdd) {
		Object[] newArray = newObjArray(array, array.length + 1);
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		// Throws ArrayStoreException if objToAdd cannot be stored in the component type of array.
		newArray[array.length] = objToAdd;
		return newArray;
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static int indexOf(Object[] array, Object value) {
		return indexOf(array, 0, array.length, value);
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param from
	 *            start index (inclusive)
	 * @param end
	 *            end index (exclusive)
	 * @param value
	 * @return
	 */
	public static int indexOf(Object[] array, int from, int end, Object value) {
		for (int i = from; i < end; i++) {
			// The identity check comes first and also matches a null element against a null value.
			if (array[i] == value) {
				return i;
			}
			// equals is called on the array element, not on value.
			if (array[i] != null && value != null && array[i].equals(value)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Remove the first occurrence of a value from an array
	 * 
	 * @param array
	 * @param value
	 * @return new array
	 */
	public static Object[] removeValue(Object[] array, Object value) {
		int indx = indexOf(array, value);
		if (indx != -1) {
			return remove(array, indx);
		}

		return array;
	}

	/**
	 * Remove an element from an array
	 * 
	 * @param array
	 * @param index
	 *            element to remove
	 * @return new array
	 */
	public static Object[] remove(Object[] array, int index) {
		if (index >= 0 && index < array.length) {
			// The shorter array keeps the component type of array.
			Object[] newArray = newObjArray(array, array.length - 1);
			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}
			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length
						- 1 - index);
			}

			return newArray;
		} else
			throw new IndexOutOfBoundsException(" " + array.length + ","
					+ index);
	}

	/**
	 * Add an element to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static Object[] add(Object[] array, int index, Object objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + 1;
		Object[] newArray = newObjArray(array, newLen);
		newArray[index] = objToAdd;

		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length
					- index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}

		return newArray;
	}

	/**
	 * Add an array to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static Object[] addAll(Object[] array, Object[] objToAdd) {
		int newLen = array.length + objToAdd.length;
		Object[] newArray = newObjArray(array, newLen);

		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			// Elements of objToAdd must fit the component type of array, or arraycopy throws
			// ArrayStoreException.
			System.arraycopy(objToAdd, 0, newArray, array.length,
					objToAdd.length);
		}

		return newArray;
	}

	/**
	 * Add an array to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static Object[] addAll(Object[] array, int index, Object[] objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + objToAdd.length;
		// Same growth and gap rule as the int version; gap slots are null.
		Object[] newArray = newObjArray(array, newLen);

		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length,
						array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length,
						array.length - index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}

		return newArray;
	}

	/**
	 * Initialize the array common cls.
	 * 
	 * @param cls
	 * @param size
	 *            size of the array
	 * @param value
	 *            Obj value to initialize all list
	 * @return
	 */
	public static Object[] initArray(Class cls, int size, Object value) {
		// cls must be a reference type. A primitive class yields a primitive array, and the cast
		// to Object[] throws ClassCastException.
		Object[] newArray = (Object[]) Array
				.newInstance(cls, size < 0 ? 0 : size);
		return initArray(newArray, value);
	}

	/**
	 * init array with value
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static Object[] initArray(Object[] array, Object value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
		return array;
	}

	/**
	 * init array2 with value
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static Object[] initArray2(Object[][] array, Object value) {
		// Each row is filled to its own length, so rows may differ in size. A null row throws
		// NullPointerException. The outer array is returned as it is.
		for (int i = array.length - 1; i >= 0; i--) {
			for (int j = array[i].length - 1; j >= 0; j--) {
				array[i][j] = value;
			}
		}
		return array;
	}

	public static boolean contains(Object[] array, Object value) {
		if (indexOf(array, 0, array.length, value) > -1)
			return true;
		return false;
	}

	public static boolean contains(Object[] array, int start, int len, Object value) {
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1)
			return true;
		return false;
	}

	public static void initFromLen(Object[] array, int start, int len, Object value) {
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}

	public static String toString(Object[] array, String del) {
		// Null elements become empty text, so {"a", null, "b"} with "," gives "a,,b".
		return append(new StringBuffer(), array, del, "").toString();
	}

	public static StringBuffer append(StringBuffer sb, Object[] array,
			String del, String ifNull) {
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(del);
			}

			// ifNull is written for null elements. If ifNull is itself null, StringBuffer writes
			// "null".
			String s = array[i] == null ? ifNull : array[i].toString();
			sb.append(s);
		}
		return sb;
	}

	//String[]

	public static String[] initArray(int size, String value) {
		return initArray(new String[size < 0 ? 0 : size], value);
	}

	public static String[] initArray(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}

		return array;
	}

	/**
	 * Return a sub array.
	 * <p>
	 * Example subFromLen({1, 3, 5, 7, 9}, 2, 3) returns {5, 7, 9}
	 * <p>
	 * The returned array always has "len" elements; positions past the end
	 * of the given array are null.
	 * 
	 * @param array
	 * @param from
	 *            start index in the given array
	 * @param len
	 *            length of the returned array
	 * @return
	 */
	public static String[] subFromLen(String[] array, int from, int len) {
		// Unlike the Object[] version, the result is always a plain String[], whatever the runtime
		// type of array.
		String[] newArray = new String[len];
		if (from < array.length) {
			if (from + len >= array.length) {
				len = array.length - from;
			}

			if (len > 0) {
				System.arraycopy(array, from, newArray, 0, len);
			}
		}

		return newArray;
	}

	/**
	 * Add an element to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static String[] add(String[] array, String objToAdd) {
		String[] newArray = new String[array.length + 1];
		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		newArray[array.length] = objToAdd;
		return newArray;
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param value
	 * @return
	 */
	public static int indexOf(String[] array, String value) {
		return indexOf(array, 0, array.length, value);
	}

	/**
	 * Return the index of the object to find or -1 if it's not contained in
	 * list.
	 * 
	 * @param array
	 * @param from
	 *            start index (inclusive)
	 * @param end
	 *            end index (exclusive)
	 * @param value
	 * @return
	 */
	public static int indexOf(String[] array, int from, int end, String value) {
		for (int i = from; i < end; i++) {
			if (array[i] == value) {
				return i;
			}
			if (array[i] != null && value != null && array[i].equals(value)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Remove the first occurrence of a value from an array
	 * 
	 * @param array
	 * @param value
	 * @return new array
	 */
	public static String[] removeValue(String[] array, String value) {
		int indx = indexOf(array, value);
		if (indx != -1) {
			return remove(array, indx);
		}

		return array;
	}

	/**
	 * Remove the first occurrence of each of the given values from an array
	 * 
	 * @param array
	 * @param values
	 * @return new array
	 */
	public static String[] removeValues(String[] array, String[] values) {
		// A null array or null values returns the argument itself. Otherwise a new array is always
		// returned, even when nothing matched.
		if (array == null || values == null) {
			return array;
		}

		ArrayList<String> al = new ArrayList<String>(Arrays.asList(array));
		for (int i = 0; i < values.length; i++) {
			// Each entry removes at most one occurrence, so duplicates in values remove further
			// copies: {"a", "b", "a"} minus {"a", "a"} gives {"b"}. Matching uses equals, and null
			// entries match null elements.
			int ind = al.indexOf(values[i]);
			if (ind >= 0) {
				al.remove(ind);
			}
		}

		return al.toArray(new String[0]);
	}

	/**
	 * Remove an element from an array
	 * 
	 * @param array
	 * @param index
	 *            element to remove
	 * @return new array
	 */
	public static String[] remove(String[] array, int index) {
		if (index >= 0 && index < array.length) {
			String[] newArray = new String[array.length - 1];
			if (index > 0) {
				System.arraycopy(array, 0, newArray, 0, index);
			}
			if (index + 1 < array.length) {
				System.arraycopy(array, index + 1, newArray, index, array.length
						- 1 - index);
			}

			return newArray;
		} else
			throw new IndexOutOfBoundsException(" " + array.length + ","
					+ index);
	}

	/**
	 * Add an element to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            element to add to the list
	 * @return new array
	 */
	public static String[] add(String[] array, int index, String objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + 1;
		String[] newArray = new String[newLen];
		newArray[index] = objToAdd;

		if (index == 0) {
			System.arraycopy(array, 0, newArray, 1, array.length);
		} else if (index < array.length) {
			System.arraycopy(array, 0, newArray, 0, index);
			System.arraycopy(array, index, newArray, index + 1, array.length
					- index);
		} else if (index >= array.length) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}

		return newArray;
	}

	/**
	 * Add an array to the end of an array
	 * 
	 * @param array
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static String[] addAll(String[] array, String[] objToAdd) {
		int newLen = array.length + objToAdd.length;
		String[] newArray = new String[newLen];

		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}
		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, array.length,
					objToAdd.length);
		}

		return newArray;
	}

	/**
	 * Add strings to the end of an array
	 * 
	 * @param array
	 * @param collectionOfStrings
	 *            elements to add to the list
	 * @return new array
	 */
	public static String[] addAll(String[] array, Collection collectionOfStrings) {
		// The size is taken from size() before iterating, so the collection must not change in
		// between.
		int newLen = array.length + collectionOfStrings.size();
		String[] newArray = new String[newLen];

		if (array.length > 0) {
			System.arraycopy(array, 0, newArray, 0, array.length);
		}

		int i = array.length;
		Object obj = null;

		for (Iterator iter = collectionOfStrings.iterator(); iter
				.hasNext();) {
			obj = iter.next();
			// Non-null elements are converted with toString, so the collection need not hold
			// Strings; null elements stay null.
			newArray[i++] = obj == null ? null : obj.toString();
		}

		return newArray;
	}

	/**
	 * Add an array to a specific index
	 * 
	 * @param array
	 * @param index
	 *            index in the list
	 * @param objToAdd
	 *            elements to add to the list
	 * @return new array
	 */
	public static String[] addAll(String[] array, int index, String[] objToAdd) {
		if (index < 0)
			throw new IndexOutOfBoundsException(" " + index);

		int newLen = Math.max(array.length, index) + objToAdd.length;
		String[] newArray = new String[newLen];

		if (array.length != 0) {
			if (index == 0) {
				System.arraycopy(array, 0, newArray, objToAdd.length,
						array.length);
			} else if (index < array.length) {
				System.arraycopy(array, 0, newArray, 0, index);
				System.arraycopy(array, index, newArray, index + objToAdd.length,
						array.length - index);
			} else if (index >= array.length) {
				System.arraycopy(array, 0, newArray, 0, array.length);
			}
		}

		if (objToAdd.length > 0) {
			System.arraycopy(objToAdd, 0, newArray, index, objToAdd.length);
		}

		return newArray;
	}

	public static boolean contains(String[] array, String value) {
		if (indexOf(array, 0, array.length, value) > -1)
			return true;
		return false;
	}

	public static boolean contains(String[] array, int start, int len, String value) {
		int end = Math.min(start + len, array.length);
		if (indexOf(array, start, end, value) > -1)
			return true;
		return false;
	}

	public static void initFromLen(String[] array, int start, int len, String value) {
		int end = Math.min(start + len, array.length);
		for (int i = start; i < end; i++) {
			array[i] = value;
		}
	}

	public static int compare(int[] o1, int[] o2) {
		int compLen = Math.min(o1.length, o2.length);
		for (int i = 0; i < compLen; i++) {
			int j = Util.compare(o1[i], o2[i]);
			if (j != 0) {
				return j;
			}
		}

		// This gives lexicographic order: on a common prefix the shorter array sorts first. The
		// result is the length difference, not just its sign: {1, 2} against {1, 2, 0, 0} gives
		// -2.
		return o1.length - o2.length;
	}

	public static int compare(long[] o1, long[] o2) {
		int compLen = Math.min(o1.length, o2.length);
		for (int i = 0; i < compLen; i++) {
			int j = Util.compare(o1[i], o2[i]);
			if (j != 0) {
				return j;
			}
		}

		return o1.length - o2.length;
	}

	public static int compare(boolean[] o1, boolean[] o2) {
		int compLen = Math.min(o1.length, o2.length);
		for (int i = 0; i < compLen; i++) {
			int j = Util.compare(o1[i], o2[i]);
			if (j != 0) {
				return j;
			}
		}

		return o1.length - o2.length;
	}

	public static int compare(Comparable[] o1, Comparable[] o2) {
		int compLen = Math.min(o1.length, o2.length);
		for (int i = 0; i < compLen; i++) {
			// A null element in o1 throws NullPointerException; nulls in o2 are passed to
			// compareTo.
			int j = o1[i].compareTo(o2[i]);
			if (j != 0) {
				return j;
			}
		}

		return o1.length - o2.length;
	}

	public static int compare(Object[] o1, Object[] o2, Comparator c) {
		int compLen = Math.min(o1.length, o2.length);
		for (int i = 0; i < compLen; i++) {
			// c alone decides how null elements compare.
			int j = c.compare(o1[i], o2[i]);
			if (j != 0) {
				return j;
			}
		}

		return o1.length - o2.length;
	}

}
