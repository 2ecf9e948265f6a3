package pastry;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A collection of other nodes that are numerically closest.
 *
 */
public class LeafSet implements Serializable {
	private static final long serialVersionUID = 5961505218635330650L;
	
	/**
	 * Comparator that sorts {@link Endpoint}s using their NodeIDs.
	 */
	private class LeafComparator implements Comparator<Endpoint> {
	    public int compare(Endpoint o1, Endpoint o2) {
	        if( o1 == null ) {
	            if( o2 == null )
	                return 0;
	            else
	                return 1;
	        } else {
	            if( o2 == null )
	                return -1;
	            else
	                return o1.nodeId.compareTo(o2.nodeId);
	        }
	    }
	}
	
	protected LinkedList<Endpoint>		lessThan = new LinkedList<Endpoint>();
	protected LinkedList<Endpoint>		greaterThan = new LinkedList<Endpoint>();
	protected int						maxSize;
	
	protected Date				lastMod;
	
	public LeafSet() {
		this(Configuration.L);
	}
	
	/** 
	 * Maximum size should be L/2 for each half
	 */
	public LeafSet(int l) {
		super();
		maxSize = l;
		lastMod = new Date();
	}
	
	/**
	 * Returns the last modification date.
	 * @return last modification date
	 */
	public Date getLastModification() {
		return lastMod;
	}
	
	/** 
	 * Merge the argument onto this, updating the modification date if a change is made.
	 * Note that myId is needed since the leaf set does not store the owner's id.
	 */
	public void merge(LeafSet s, NodeID myId) {
		Endpoint[] leaves = s.getLeaves();
		for( Endpoint l : leaves ) {
			if( l.nodeId.compareTo(myId) != 0 ) {
				this.update(l, myId);
			}
		}
	}
	
	/**
	 * Updates this with an endpoint
	 * 
	 * @param e		Endpoint with which to update
	 */
	public void update(Endpoint e, NodeID myId) {
		assert( !myId.equals(e.nodeId) ); // shouldn't try to insert myself!
		if( myId.compareTo(e.nodeId) == 0 )
			System.err.println("tried to add myself to my leaf set!");
		
		if( lessThan.contains(e) || greaterThan.contains(e) )
			return;
		
		if( e.nodeId.compareTo(myId) < 0 ) {
			lessThan.add(e);
			Collections.sort(lessThan, new LeafComparator());
			
			if( lessThan.size() > maxSize/2 ) {
				lessThan.removeFirst();
			}
			lastMod = new Date();
				
		}
		else { // should never be equal
			greaterThan.add(e);
			Collections.sort(greaterThan, new LeafComparator());
			
			if( greaterThan.size() > maxSize/2 ) {
				greaterThan.removeLast();
			}
			lastMod = new Date();
		}
	}

    /**
     * Check if a node is within the range of the closest nodes in Leaf Set.
     * 
     * @return true if it is within the range, and false otherwise.
     */
    public boolean isInRange(NodeID id) {
        boolean inside = false;
        Endpoint min = getFirst();
        Endpoint max = getLast();
        
        if( min != null && max != null ) {
            if( (min.nodeId.compareTo(id) <= 0) && (id.compareTo(max.nodeId) <= 0) )
                inside = true;
        }
        
        return inside;
    }
    
	/**
	 * Find the nearest leaf node with respect to a node ID.  
	 * If this leaf set is empty, null is returned.
	 *
	 * @return the closest endpoint that differs the least along the 
	 * numeric ring space, or null if no Endpoints were present
	 */
	public Endpoint findNearestLeaf(NodeID id) {
	    Endpoint e1 = findClosestLeafIn(id, lessThan);
	    Endpoint e2 = findClosestLeafIn(id, greaterThan);

	    if( e1 == null ) {
	        if( e2 == null ) {
	            return null;
	        }
	        else {
	            return e2;
	        }
	    }
	    else if( e2 == null ) {
	        return e1;
	    }
	    else {
	        NodeID closer = id.closerTo(e1.nodeId, e2.nodeId);
	        return (closer == e1.nodeId) ? e1 : e2;
	    }
	}

	/**
	 * Find the nearest leaf node within a specific linked list.
	 * If list is empty, null is returned.
	 * 
	 * @param id	NodeID to find nearest Endpoint to
	 * @param list	LinkedList of endpoints from which to find the closest
	 * @return		the nearest endpoint in the list
	 */
    private Endpoint findClosestLeafIn(NodeID id, LinkedList<Endpoint> list) {
        Endpoint closest = null;
        
        for( Iterator<Endpoint> i = list.iterator() ; i.hasNext() ; ) {
            Endpoint leaf = i.next();
            if( closest == null ) {
                closest = leaf;
            } else {
                if( id.closerTo(leaf.nodeId, closest.nodeId) == leaf.nodeId )
                    closest = leaf;
            }
        }
        
        return closest;
    }
	
	/**
	 * Returns all leaves in an array
	 * @return all leaves, lower half first
	 */
	public Endpoint[] getLeaves() {
		LinkedList<Endpoint> union = new LinkedList<Endpoint>();
		union.addAll(lessThan);
		union.addAll(greaterThan);
		
		Endpoint[] a = new Endpoint[union.size()];
		a = union.toArray(a);
		return a;
	}

	/**
	 * Returns the first (and lowest) NodeID in the Leaf Set.
	 * @return the smallest nodeID
	 */
	public Endpoint getFirst() {
		Iterator<Endpoint> i = null;
		
		if( lessThan.isEmpty() )
			i = greaterThan.iterator();
		else
			i = lessThan.iterator();
		
		while( i.hasNext() ) {
			Endpoint e = i.next();
			
			if( e != null )
				return e;
		}
		return null;
	}
	
	/**
	 * Returns the last NodeID in the leafset.
	 * @return closest node from the numeric ring, return necessary
	 * to handle when your node is at positions 4 and keys range
	 * from (6 ... 3) -- your node is at the largest point of the ring.
	 */
	public Endpoint getLast() {
		LinkedList<Endpoint> list = null;
		
		if( greaterThan.isEmpty() )
			list = lessThan;
		else
			list = greaterThan;
		
		for( int i=list.size()-1 ; i>=0 ; i-- ) {
			if( list.get(i) != null )
				return list.get(i);
		}
		return null;
	}
	
	/**
	 * Removes a leaf from the leaf set.
	 * @param e		Endpoint to remove
	 */
	public void removeLeaf(Endpoint e) {
		if( greaterThan.contains(e) ) {
			greaterThan.remove(e);
			lastMod = new Date();
		}
		if( lessThan.contains(e) ) {
			lessThan.remove(e);
			lastMod = new Date();
		}
	}
}
