/*
 * Stand-in for the collection library's array search helper.
 */
package arrays;

public final class ArraySearch {
    /**
     * Binary search of the first size entries of a sorted array: the index of value, or the
     * complement of its insertion point when it is absent.
     */
    public static int binarySearch(int[] hashes, int size, int value) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int hash = hashes[mid];
            if (hash < value) {
                low = mid + 1;
            } else if (hash > value) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return ~low;
    }
}
