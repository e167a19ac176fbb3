/*
 * Holds a growable list of Filter conditions that starts empty. getFilterList returns the live
 * list, so callers add filters through it.
 */
package se.velrivio.synchronization;

import java.util.ArrayList;
import java.util.List;

public class EntityFilter
{
	private List<Filter> FilterList;

	public EntityFilter()
    {
    	FilterList = new ArrayList<Filter>();
    }

    public List<Filter> getFilterList()
    {
        return FilterList;
    }
}
