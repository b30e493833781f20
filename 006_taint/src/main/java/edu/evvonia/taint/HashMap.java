/*
 * Chained hash table from a source-location string to an int tag, built on BranchTaintNode chains.
 * put either updates the node whose location matches or prepends a new node to the bucket. count
 * tracks occupied buckets, not entries, and it alone decides when rehash doubles the table. The
 * $$PHOSPHORTAGGED variants ignore their stack argument and delegate to the plain methods.
 */
package edu.evvonia.taint;

import edu.columbia.cs.psl.phosphor.struct.ControlTaintTagStack;

import java.io.Serializable;

public class HashMap implements Serializable{

	private static final long serialVersionUID = 1835050522049547480L;
	
	/**
	 * Bucket heads, one chain per index; a null entry means the bucket is empty.
	 */
	private BranchTaintNode[] rootNodes;

	private int length = 20;	// The capacity of the map.
	private int count  = 0;	// The number of occupied buckets in the map.
	
	public HashMap(){
		this.rootNodes = new BranchTaintNode[this.length];
	}	
	
	public void put(String srcLoc, int tag){
		int hashCode = srcLoc.hashCode();
		// A negative remainder is flipped: hash -45 with length 20 gives -5, so index 5.
		int index = hashCode % this.length;
		if(index < 0){
			index = - index;
		}
		BranchTaintNode node = this.rootNodes[index];

		if(node != null){
			// find
			while(node != null){
				if(node.getSrcLoc().equals(srcLoc)){
					node.updateTag(tag);
					break;
				}
				node = node.getNext();
			}
			// The loop ends with node null only when no match was found. After a match it breaks
			// with node non-null, so nothing is added.
			if(node == null){
				// Not found, prepend a new node to the bucket.
				BranchTaintNode nn = new BranchTaintNode(srcLoc, tag, hashCode);
				nn.setNext(this.rootNodes[index]);
				this.rootNodes[index] = nn;
			}
		}else{
			this.rootNodes[index] = new BranchTaintNode(srcLoc, tag, hashCode);
			this.count ++;
			// rehash
			if(((float)this.count/this.length) > 0.75){
				rehash();
			}
		}		
	}


	/**
	 * Moves every node into an array twice as long, prepending each to its new bucket. count is
	 * rebuilt to match the new occupancy.
	 */
	private void rehash(){
		this.count = 0;
		BranchTaintNode[] newRootNodes = new BranchTaintNode[this.length * 2];
		for(int i=0; i<this.length; i++){
			BranchTaintNode node = this.rootNodes[i];
			while(node != null){
				BranchTaintNode nextNode = node.getNext();
				// The node computes its own index from the new length; the loop itself still walks
				// the old length.
				int index = node.hashCode(this.length*2);
				if(index < 0){
					index = -index;
				}
				if(newRootNodes[index] == null){
					node.setNext(null);	
					newRootNodes[index] = node;
					this.count ++;
				}else{
					node.setNext(newRootNodes[index]);
					newRootNodes[index] = node;
				}
				node = nextNode;
			}			
		}
		// length changes only after the loop, because the loop bound relies on the old value.
		this.length = this.length * 2;
		this.rootNodes = newRootNodes;
	}


	public BranchTaintNode[] getRootNodes() {
		return rootNodes;
	}

	public int getCount() {
		return count;
	}
	
	public int getCount$$PHOSPHORTAGGED(ControlTaintTagStack tag){
	    return this.getCount();
	}


	public int getLength() {
		return length;
	}
	
	public int getLength$$PHOSPHORTAGGED(ControlTaintTagStack tag){
    	return this.getLength();
    }

	/**
	 * Drops all nodes and returns to the initial capacity of 20.
	 */
	public void clear(){
		this.length = 20;
		this.count  = 0;
		this.rootNodes = new BranchTaintNode[this.length];
	}

	public void clear$$PHOSPHORTAGGED(ControlTaintTagStack tag){
	    this.clear();
	}

	/**
	 * One "srcLoc tag" line per entry, in bucket order and then chain order.
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<this.length; i++){
			BranchTaintNode node = this.rootNodes[i];
			while (node != null) {
				sb.append(node.getSrcLoc() + " " + node.getTag() + "\n");
				node = node.getNext();
			}
		}
		return sb.toString();
	}	
	
	public String toString$$PHOSPHORTAGGED(ControlTaintTagStack tag){
        return this.toString();
    }
}
