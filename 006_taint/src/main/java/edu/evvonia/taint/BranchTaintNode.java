package edu.evvonia.taint;

import java.io.Serializable;

/**
 * One entry of HashMap's bucket chain: a branch location, its tag bits and the next node.
 */
public class BranchTaintNode implements Serializable {

	private static final long serialVersionUID = -2468392041537950914L;

	private final String srcLoc;
	private int tag;
	private final int hashCode;
	private BranchTaintNode next;

	public BranchTaintNode(String srcLoc, int tag, int hashCode) {
		this.srcLoc = srcLoc;
		this.tag = tag;
		this.hashCode = hashCode;
	}

	public String getSrcLoc() {
		return srcLoc;
	}

	public int getTag() {
		return tag;
	}

	/**
	 * ORs the new tag bits into the stored ones.
	 */
	public void updateTag(int tag) {
		this.tag |= tag;
	}

	public BranchTaintNode getNext() {
		return next;
	}

	public void setNext(BranchTaintNode next) {
		this.next = next;
	}

	/**
	 * The stored hash modulo length; negative for a negative hash, which HashMap negates.
	 */
	public int hashCode(int length) {
		return hashCode % length;
	}
}
