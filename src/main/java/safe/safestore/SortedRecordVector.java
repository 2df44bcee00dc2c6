package safe.safestore;

import java.util.Vector;

public final class SortedRecordVector extends Vector
{
	SortedRecordVector() {};

	SortedRecordVector(int size)
	{
		super(size);
	}


	private String sortKeyAt(int i)
	{
		return ((SafeBaseRecord)super.elementAt(i)).getSortKey();
	}
    private int lastIndex = -1;
    /**
     * Inserts the record keeping the vector ordered by sort key,
     * starting from the last insertion point when it is still valid.
     */
    public final synchronized void add(SafeBaseRecord record)
    {
    	if ((lastIndex >= 0) && (lastIndex < this.size()))
    	{
    	    this.lastIndex = this.insertSorted(this.lastIndex, record);
    	}
    	else
    	{
    	    // Line up the elements with a binary insertion method
    	    this.lastIndex = this.insertSorted( 0, record);
    	}
    }
    /**
     * Inserts the record at its sorted position, appending it directly
     * when it sorts after the element at lastIndex, and returns the
     * index where it was placed.
     */
    private synchronized int insertSorted(int lastIndex,SafeBaseRecord record)
    {
		int index = 0;

		int size = this.size();

		if (size == 0)
		{
		    super.addElement(record);
		}
		else
		if (((lastIndex) == (this.size()-1))&&
		    (record.getSortKey().compareTo(this.sortKeyAt(lastIndex)) >= 0))
		{
		    this.addElement(record);
		    index = lastIndex+1;
		}
		else
		if ((index=this.binarySearch(0,this.size()-1,record.getSortKey())) == -1)
		{
	            this.addElement(record);
	            index = size;
		}
		else
	    	    this.insertElementAt(record,index);
return index;
    }


    /**
     * Warning!
     * This routine returns the binary insertion point of a record
     * in the vector and never the first index found (as instead
     * it is done in a standard binary search).
     */
    private int binarySearch(int startIndex,int endIndex,String sortKey)
    {
		int pos=-1;
		if(startIndex<endIndex)
		{
		    int index = (startIndex+endIndex)/2;

		    if ( (index >= 1) &&
		         (sortKey.compareTo(this.sortKeyAt(index)) < 0) &&
		         (sortKey.compareTo(this.sortKeyAt(index-1)) > 0) )
		    {
		        // Optimizes the search for the insertion point
		        return index;
		    }
		    else
		    if (sortKey.compareTo(this.sortKeyAt(index)) < 0)
		    {
                        pos = this.binarySearch(startIndex,index-1, sortKey);
		    }
		    else
		    if (sortKey.compareTo(this.sortKeyAt(index)) > 0)
		    {
                        pos = this.binarySearch(index+1,endIndex,sortKey);
		    }
		    else
		    if (sortKey.equals(this.sortKeyAt(index)))
		    {
                        pos = index;
		    }

		}

		if (startIndex > endIndex)
		{
		    if ( (startIndex == 0) &&
		         (sortKey.compareTo(this.sortKeyAt(startIndex)) < 0) )
   		    {
		        // Adds before
		        pos = 0;
   		    }
		    else
		        pos = -1;
		}

		if (startIndex == endIndex)
		{
                    int index = startIndex;
		    if ( (startIndex >= 1) &&
		         (sortKey.compareTo(this.sortKeyAt(index)) < 0) &&
		         (sortKey.compareTo(this.sortKeyAt(index-1)) > 0) )
		    {
		        // Optimizes the search for the insertion point
		        return index;
		    }
		    else
		    if ( (startIndex == 0) &&
		         (sortKey.compareTo(this.sortKeyAt(startIndex)) < 0) )
		    {
		        // AGGIUNGE IN TESTA
		        return 0;
		    }
		}
    return pos;
	}

}
