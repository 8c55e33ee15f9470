/*
 * Stand-in for the collection library's array-backed set: the sorted hashes of its entries and
 * the entries themselves, in the same order.
 */
package collection;

public class HashArraySet {
    public int size;
    public int[] hashes = new int[0];
    public Object[] array = new Object[0];
}
