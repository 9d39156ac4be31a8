package com.brivivik.whs.util;

import java.util.ArrayList;
import java.util.List;

public class ListExtensions
{
	// Move the object at index1 to index2
	public static <T> List<T> moveObjectAtIndex(List<T> array, int index1, int index2)
	{
		// index2 counts positions after the removal, e.g. moving 0 to 2 in [a,b,c,d] gives
		// [b,c,a,d]. The given list is changed in place and returned.
		T object = array.get(index1);
		array.remove(index1);
		if (index2==array.size())
		{
			array.add(object);
		}
		else
			array.add(index2, object);
		return array;
	}
	
	//Get a new list chopped to size (previous list edits will not change the chopped output)
    public static <T> List<List<T>> chopped(List<T> list, final int L)
    {
        List<List<T>> parts = new ArrayList<List<T>>();
        final int N = list.size();
        // L must be positive. With N=5 and L=2 the parts are [0,2), [2,4) and [4,5); an empty list
        // gives no parts.
        for (int i = 0; i < N; i += L)
        {
        	List<T> subList = list.subList(i, Math.min(N, i + L));
        	// subList is a view of the source, so it is copied to detach the part from later
        	// edits.
        	ArrayList<T> subListNoConnection = new ArrayList<T>(subList);
        	
            parts.add(subListNoConnection);
        }
        return parts;
    }
}
