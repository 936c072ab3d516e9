package com.dorrinia.workspace.search;

import java.util.Set;

/**
 * Latest data from user search including query, resulting found items etc.
 *
 */
public class NextSearchData
{

    /**
     * Data kept between pages of one search, so the next request can continue from nextStart.
     */
    private int nextStart;
    private String queryString;
    /**
     * The sets are kept as given, not copied, so changes made by the caller show up here.
     */
    private Set<Long> foundItems;
    //Set of spaces in which currently the search is performed
    private Set<Long> spaces;
    private long creationTimestamp;
    
    /**
     * Creates a new instance
     * @param nextStart position in results from which new searched may start
     * @param foundItems found items so far
     * @param queryString query performed
     * @param spaces spaces in which the search was performed
     */
    public NextSearchData(int nextStart, Set<Long> foundItems, String queryString, Set<Long> spaces)
    {
        this.nextStart = nextStart;
        this.foundItems = foundItems;
        this.queryString = queryString;
        this.spaces = spaces;
        // Recorded when the object is built, so its age can be measured.
        this.creationTimestamp = System.currentTimeMillis();
    }

    /**
     * Returns items that were found so far
     * @return Returns the foundItems.
     */
    public Set<Long> getFoundItems()
    {
        return foundItems;
    }

    /**
     * Returns index from which the next results start
     * @return Returns the nextStart.
     */
    public int getNextStart()
    {
        return nextStart;
    }

    public long getCreationTimestamp()
    {
        return creationTimestamp;
    }

    public String getQueryString()
    {
        return queryString;
    }

    public Set<Long> getSpaces()
    {
        return spaces;
    }
    
    
}
