package com.obdelio.util;

import java.lang.reflect.Array;

/**
 * Array transformation static methods. 
 */
public final class ArrayUtil {
    private ArrayUtil() {}
    
    /**
     * Trim array to the specified size. 
     * 
     * @param <T> type of the array element
     * @param array an array
     * @param size new length of the array; must be <= {@code array.length}.
     * 
     * @return the specified {@code array} if {@code array.length} is equal 
     * to {@code size}; a new (smaller) array otherwise (with same content 
     * as {@code array}).
     */
    public static final <T> T[] trimToSize(T[] array, int size) {
        // Returns the same instance when the size already matches, so callers must not assume a
        // copy. A size above array.length makes arraycopy throw.
        if (array.length == size) {
            return array;
        }
        
        // Array.newInstance with the runtime component type keeps the result the same array class
        // as the input, so a String[] stays a String[].
        @SuppressWarnings("unchecked")
        final T[] array2 = (T[]) Array.newInstance(
            array.getClass().getComponentType(), size);
        System.arraycopy(array, 0, array2, 0, size);
        
        return array2;
    }
    
    /**
     * Insert a single element into an array. 
     * 
     * @param <T> type of the array element
     * @param array an array
     * @param i position where the new element must be inserted; 0 is the 
     * first element of the specified {@code array}; length of the specified
     * {@code array} is the first position beyond the last element of the
     * specified {@code array}. 
     * @param elem the element to insert
     * 
     * @return a new array whose length is {@code array.length+1}.
     */
    public static final <T> T[] insert(T[] array, int i, T elem) {
        // i must lie in 0..array.length, otherwise arraycopy throws. Example: inserting x at 1
        // into [a,b,c] copies a, shifts b and c to indices 2 and 3, then stores x, giving
        // [a,x,b,c].
        @SuppressWarnings("unchecked")
        final T[] array2 = (T[]) Array.newInstance(
            array.getClass().getComponentType(), array.length+1);
        
        if (i > 0) {
            System.arraycopy(array, 0, array2, 0, i);
        }
        
        final int len = array.length-i;
        if (len > 0) {
            System.arraycopy(array, i, array2, i+1, len);
        }
        
        array2[i] = elem;
        return array2;
    }
    
    /**
     * Insert elements into an array. 
     * 
     * @param <T> type of the array element
     * @param array an array
     * @param i position where the new elements must be inserted; 0 is the 
     * first element of the specified {@code array}; length of the specified
     * {@code array} is the first position beyond the last element of the 
     * specified {@code array}.
     * @param elems elements to insert
     * 
     * @return a new array whose length is {@code array.length+elems.length}.
     */
    public static final <T> T[] insert(T[] array, int i, T[] elems) {
        // An empty elems still yields a new array, equal to a copy of array.
        final int len2 = elems.length;
        @SuppressWarnings("unchecked")
        final T[] array2 = (T[]) Array.newInstance(
            array.getClass().getComponentType(), array.length+len2);
        
        if (i > 0) {
            System.arraycopy(array, 0, array2, 0, i);
        }
        
        final int len = array.length-i;
        if (len > 0) {
            System.arraycopy(array, i, array2, i+len2, len);
        }
        
        // Storing an element that the runtime component type cannot hold throws
        // ArrayStoreException.
        for (int m = 0; m < len2; ++m) {
            array2[i+m] = elems[m];
        }
        
        return array2;
    }
    
    /**
     * Prepend an element to an array. 
     * 
     * @param <T> type of the array element
     * @param array an array
     * @param elem an element
     * 
     * @return a new array with {@code elem} as its starting element and 
     * elements of the specified {@code array} following this first element.
     */
    public static final <T> T[] prepend(T[] array, T elem) {
        return insert(array, 0, elem);
    }
    
    /**
     * Append an element to an array. 
     * 
     * @param <T> type of the array element
     * @param array an array
     * @param elem an element
     * 
     * @return a new array with {@code elem} as its ending element and 
     * elements of the specified {@code array} preceding this last element.
     */
    public static final <T> T[] append(T[] array, T elem) {
        return insert(array, array.length, elem);
    }
    
    /**
     * Remove the first occurrence of an element from an array. 
     * 
     * @param <T> type of the array element
     * @param array an array
     * @param elem an element to be removed from the specified {@code array}
     * 
     * @return the first occurrence of {@code elem} is removed from 
     * the specified {@code array} and a new array is produced; 
     * the specified {@code array} if it does not contain the specified
     * element.
     */
    public static final <T> T[] remove(T[] array, T elem) {
        // Matches with equals through indexOf, and returns the same instance when elem is absent.
        int idx = indexOf(array, elem);
        if (idx < 0) {
            return array;
        }
        
        return removeAt(array, idx);
    }
    
    /**
     * Returns the index of the first occurrence of an element in an array. 
     * 
     * @param <T> type of the array element
     * @param array an array
     * @param elem an element
     * 
     * @return the smallest index {@code i} for which 
     * {@code array[i].equals(elem)} is {@code true}, or -1
     */
    public static final <T> int indexOf(T[] array, T elem) {
        // A null elem matches a null entry. Otherwise equals is called on the array entry, not on
        // elem.
        for (int i = 0; i < array.length; ++i) {
            Object e = array[i];
            
            if ((e == null && elem == null) ||
                 (e != null && e.equals(elem))) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Search an array for a specific element. 
     * 
     * @param <T> type of the array element
     * @param array an array
     * @param elem an element to be searched into the array
     * 
     * @return the smallest index {@code i} for which 
     * {@code array[i]==elem}, or -1
     */
    public static final <T> int find(T[] array, T elem) {
        // Identity comparison only; equal but distinct objects are not found.
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == elem) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Remove an element from the specified array. 
     * 
     * @param <T> type of the array element
     * @param array an array
     * @param i index of element to remove
     * 
     * @return a new array with an element of the specified {@code array} 
     * removed.
     */
    public static final <T> T[] removeAt(T[] array, int i) {
        return removeAt(array, i, 1);
    }
    
    /**
     * Remove a contiguous range of elements from the specified array. 
     * 
     * @param <T> type of the array element
     * @param array an array
     * @param i index of the first (contiguous) element to remove
     * @param len number of contiguous elements to remove
     * 
     * @return a new array with elements of the specified {@code array} 
     * removed.
     */
    public static final <T> T[] removeAt(T[] array, int i, int len) {
        // The range i..i+len must lie inside array. Example: removing 2 at 1 from [a,b,c,d] gives
        // m=3 and k=1, copying a and then d into [a,d]. A len of 0 yields a copy.
        @SuppressWarnings("unchecked")
        final T[] array2 = (T[]) Array.newInstance(
            array.getClass().getComponentType(), array.length-len);
        
        if (i > 0) {
            System.arraycopy(array, 0, array2, 0, i);
        }
        
        final int m = i+len;
        final int k = array.length-m;
        if (k > 0) {
            System.arraycopy(array, m, array2, i, k);
        }
        
        return array2;
    }
    
    /**
     * Reverses this array. 
     * 
     * @param <T> type of the array element
     * @param array an array
     */
    public static final <T> void reverse(T[] array) {
        // Works in place. The middle element of an odd-length array stays put.
        for (int beg = 0, end = array.length-1; 
                 beg < end;
                 ++beg, --end) {
            T tmp = array[beg];
            array[beg] = array[end];
            array[end] = tmp;
        }
    }
}
