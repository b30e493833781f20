package edu.evvonia.taint;

import edu.columbia.cs.psl.phosphor.runtime.Taint;
import edu.columbia.cs.psl.phosphor.struct.LazyArrayIntTags;
import edu.columbia.cs.psl.phosphor.struct.LazyArrayObjTags;
import edu.columbia.cs.psl.phosphor.struct.LinkedList;

/**
 * Called by the code BranchTaintTagFactory emits at each conditional jump: records the branch
 * location "pkg/Cls@line" with the OR of its operand's tag bits when the operand is tainted.
 */
public class BranchTaintRecorder {

	/**
	 * Branch location to the OR of the tags seen there.
	 */
	public static HashMap branchTags = new HashMap();

	/**
	 * Int-tag mode: the operand's tag.
	 */
	public static void add(int tag, String srcLoc) {
		if (tag != 0) {
			branchTags.put(srcLoc, tag);
		}
	}

	/**
	 * Multi-taint mode: the operand's Taint, null when untainted.
	 */
	public static void add(Taint tag, String srcLoc) {
		if (tag != null) {
			branchTags.put(srcLoc, bits(tag));
		}
	}

	/**
	 * A primitive array's taint companion (LazyArrayIntTags or LazyArrayObjTags), or null.
	 */
	public static void add(Object arrayTags, String srcLoc) {
		boolean tainted = false;
		int tag = 0;
		if (arrayTags instanceof LazyArrayIntTags && ((LazyArrayIntTags) arrayTags).taints != null) {
			for (int t : ((LazyArrayIntTags) arrayTags).taints) {
				tainted |= t != 0;
				tag |= t;
			}
		} else if (arrayTags instanceof LazyArrayObjTags && ((LazyArrayObjTags) arrayTags).taints != null) {
			for (Taint t : ((LazyArrayObjTags) arrayTags).taints) {
				if (t != null) {
					tainted = true;
					tag |= bits(t);
				}
			}
		}
		if (tainted) {
			branchTags.put(srcLoc, tag);
		}
	}

	/**
	 * The OR of a Taint's Integer labels: its own and its dependencies'.
	 */
	private static int bits(Taint taint) {
		int tag = taint.lbl instanceof Integer ? (Integer) taint.lbl : 0;
		if (taint.dependencies != null) {
			for (LinkedList.Node<?> n = taint.dependencies.getFirst(); n != null; n = n.next) {
				if (n.entry instanceof Integer) {
					tag |= (Integer) n.entry;
				}
			}
		}
		return tag;
	}
}
