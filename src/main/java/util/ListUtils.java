/*
 * Reverse-index list access.
 */
package util;

import java.util.List;

public class ListUtils {
	/**
	 * The element n places from the end: 1 is the last.
	 */
	public static Object getFromEnd(List list, int n) {
		// n must be 1 to size(), else get throws IndexOutOfBoundsException.
		return list.get(list.size() - n);
	}
}
