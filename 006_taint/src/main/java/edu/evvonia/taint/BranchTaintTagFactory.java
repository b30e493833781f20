/*
 * Emits the extra bytecode that the Phosphor instrumenter places before each jump instruction. For
 * conditional jumps it passes the taint tag of each compared operand, with a "class@line" label,
 * to the static method BranchTaintRecorder.add. When implicit tracking is on and propagation is
 * not disabled, it also pushes those tags onto the method's master ControlTaintTagStack. It stores
 * the returned EnqueuedTaint in the local slot Phosphor keeps for that branch. methodEntered and
 * lineNumberVisited supply the label, so both must have run before a jump is visited for its label
 * to be current.
 */
package edu.evvonia.taint;

import edu.columbia.cs.psl.phosphor.Configuration;
import edu.columbia.cs.psl.phosphor.TaintUtils;
import edu.columbia.cs.psl.phosphor.instrumenter.DataAndControlFlowTagFactory;
import edu.columbia.cs.psl.phosphor.instrumenter.LocalVariableManager;
import edu.columbia.cs.psl.phosphor.instrumenter.TaintPassingMV;
import edu.columbia.cs.psl.phosphor.org.objectweb.asm.Label;
import edu.columbia.cs.psl.phosphor.org.objectweb.asm.MethodVisitor;
import edu.columbia.cs.psl.phosphor.org.objectweb.asm.Opcodes;
import edu.columbia.cs.psl.phosphor.org.objectweb.asm.Type;
import edu.columbia.cs.psl.phosphor.struct.ControlTaintTagStack;

public class BranchTaintTagFactory extends DataAndControlFlowTagFactory {

	/**
	 * Internal name of the class being instrumented, as passed to methodEntered (for example
	 * "a/b/C"). It is the part of the label before the "@".
	 */
	private String className;
	/**
	 * Last source line passed to lineNumberVisited. It stays 0 until one is seen, so a jump
	 * visited before any line entry is labeled "a/b/C@0".
	 */
	private int currentLine;

	/**
	 * Each case must consume the taint tags that Phosphor keeps just below each operand and leave
	 * only the bare operands for the jump. Otherwise the operand stack would not match what the
	 * jump instruction expects.
	 */
	@Override
	public void jumpOp(int opcodeAndArgument, int branchStarting, Label label, MethodVisitor mv,
			LocalVariableManager lvs, TaintPassingMV ta) {
		// In this branch the tags are both recorded and pushed onto the control stack. The else
		// branch only records them.
		if (Configuration.IMPLICIT_TRACKING && !Configuration.WITHOUT_PROPOGATION) {
			switch (opcodeAndArgument) {
			case Opcodes.IFEQ:
			case Opcodes.IFNE:
			case Opcodes.IFLE:
			case Opcodes.IFGE:
			case Opcodes.IFGT:
			case Opcodes.IFLT:
				// Stack [tag, value]: SWAP gives [value, tag], and DUP keeps a copy of the tag for
				// the control-stack push after add consumes one.
				mv.visitInsn(Opcodes.SWAP);
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(this.className + "@" + this.currentLine);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(BranchTaintRecorder.class), "add", "("
						+ Configuration.TAINT_TAG_DESC + "Ljava/lang/String;)V", false);
				// Turns [value, tag] into [value, master, tag, enqueued] so that push can consume
				// the last three. Its EnqueuedTaint result goes back to this branch's slot,
				// leaving only the value for the jump.
				mv.visitVarInsn(Opcodes.ALOAD, lvs.getIdxOfMasterControlLV());
				mv.visitInsn(Opcodes.SWAP);
				mv.visitVarInsn(Opcodes.ALOAD, ta.taintTagsLoggedAtJumps[branchStarting]);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(ControlTaintTagStack.class), "push",
						"(" + Configuration.TAINT_TAG_DESC
								+ "Ledu/columbia/cs/psl/phosphor/struct/EnqueuedTaint;)Ledu/columbia/cs/psl/phosphor/struct/EnqueuedTaint;",
						false);
				mv.visitVarInsn(Opcodes.ASTORE, ta.taintTagsLoggedAtJumps[branchStarting]);
				mv.visitJumpInsn(opcodeAndArgument, label);
				break;
			case Opcodes.IF_ICMPEQ:
			case Opcodes.IF_ICMPNE:
			case Opcodes.IF_ICMPGE:
			case Opcodes.IF_ICMPGT:
			case Opcodes.IF_ICMPLE:
			case Opcodes.IF_ICMPLT:
				// Scratch slot that holds the second operand's tag while the first operand's tag
				// is dug out from under both values.
				int tmp = lvs.getTmpLV(Type.INT_TYPE);
				// Stack [t1, v1, t2, v2]: SWAP and DUP expose t2, which is recorded, and the
				// remaining copy is parked in the scratch slot.
				mv.visitInsn(Opcodes.SWAP);
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(this.className + "@" + this.currentLine);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(BranchTaintRecorder.class), "add", "("
						+ Configuration.TAINT_TAG_DESC + "Ljava/lang/String;)V", false);
				mv.visitInsn(TaintUtils.IS_TMP_STORE);
				mv.visitVarInsn(Configuration.TAINT_STORE_OPCODE, tmp);
				// [t1, v1, v2] becomes [v1, v2, t1, v1, v2] and then [v1, v2, t1], bringing the
				// first tag to the top above both values.
				mv.visitInsn(Opcodes.DUP2_X1);
				mv.visitInsn(Opcodes.POP2);
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(this.className + "@" + this.currentLine);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(BranchTaintRecorder.class), "add", "("
						+ Configuration.TAINT_TAG_DESC + "Ljava/lang/String;)V", false);

				// Builds [v1, v2, master, t1, master, t2, slot b]. The first push consumes t2, and
				// the second push, using slot b+1, consumes t1. Each EnqueuedTaint is stored back
				// into the slot it came from.
				mv.visitVarInsn(Opcodes.ALOAD, lvs.getIdxOfMasterControlLV());
				mv.visitInsn(Opcodes.SWAP);
				mv.visitVarInsn(Opcodes.ALOAD, lvs.getIdxOfMasterControlLV());
				mv.visitVarInsn(Configuration.TAINT_LOAD_OPCODE, tmp);
				// Freed only after its last load has been emitted, so the slot cannot be handed
				// out again in between.
				lvs.freeTmpLV(tmp);
				mv.visitVarInsn(Opcodes.ALOAD, ta.taintTagsLoggedAtJumps[branchStarting]);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(ControlTaintTagStack.class), "push",
						"(" + Configuration.TAINT_TAG_DESC
								+ "Ledu/columbia/cs/psl/phosphor/struct/EnqueuedTaint;)Ledu/columbia/cs/psl/phosphor/struct/EnqueuedTaint;",
						false);
				mv.visitVarInsn(Opcodes.ASTORE, ta.taintTagsLoggedAtJumps[branchStarting]);
				// Each of the two operands has its own slot, branchStarting and branchStarting +
				// 1.
				mv.visitVarInsn(Opcodes.ALOAD, ta.taintTagsLoggedAtJumps[branchStarting + 1]);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(ControlTaintTagStack.class), "push",
						"(" + Configuration.TAINT_TAG_DESC
								+ "Ledu/columbia/cs/psl/phosphor/struct/EnqueuedTaint;)Ledu/columbia/cs/psl/phosphor/struct/EnqueuedTaint;",
						false);
				mv.visitVarInsn(Opcodes.ASTORE, ta.taintTagsLoggedAtJumps[branchStarting + 1]);
				mv.visitJumpInsn(opcodeAndArgument, label);
				break;
			case Opcodes.IF_ACMPEQ:
			case Opcodes.IF_ACMPNE:
				// Only primitive arrays, including multidimensional ones whose element type is
				// primitive, carry an extra item under the reference. It is swapped to the top and
				// recorded as an Object. Plain object references pass through untouched.
				Type typeOnStack = ta.getTopOfStackType();
				if (typeOnStack.getSort() == Type.ARRAY && typeOnStack.getElementType().getSort() != Type.OBJECT) {
					mv.visitInsn(Opcodes.SWAP);
					mv.visitLdcInsn(this.className + "@" + this.currentLine);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(BranchTaintRecorder.class), "add",
							"(Ljava/lang/Object;Ljava/lang/String;)V", false);
				}
				Type secondOnStack = ta.getStackTypeAtOffset(1);
				if (secondOnStack.getSort() == Type.ARRAY && secondOnStack.getElementType().getSort() != Type.OBJECT) {
					// For the second operand, DUP2_X1 and POP2 move the item lying beneath both
					// references to the top, leaving the two references in their original order.
					mv.visitInsn(Opcodes.DUP2_X1);
					mv.visitInsn(Opcodes.POP2);
					mv.visitLdcInsn(this.className + "@" + this.currentLine);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(BranchTaintRecorder.class), "add",
							"(Ljava/lang/Object;Ljava/lang/String;)V", false);
				}
				// Each operand is unboxed in turn. The second SWAP restores the original order so
				// the comparison sees its operands as written.
				if (Configuration.WITH_UNBOX_ACMPEQ && (opcodeAndArgument == Opcodes.IF_ACMPEQ || opcodeAndArgument == Opcodes.IF_ACMPNE)) {
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(TaintUtils.class), "ensureUnboxed",
							"(Ljava/lang/Object;)Ljava/lang/Object;", false);
					mv.visitInsn(Opcodes.SWAP);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(TaintUtils.class), "ensureUnboxed",
							"(Ljava/lang/Object;)Ljava/lang/Object;", false);
					mv.visitInsn(Opcodes.SWAP);
				}
				mv.visitJumpInsn(opcodeAndArgument, label);
				break;
			// Unconditional jumps compare nothing, so nothing is recorded or pushed.
			case Opcodes.GOTO:
				mv.visitJumpInsn(opcodeAndArgument, label);
				break;
			case Opcodes.IFNULL:
			case Opcodes.IFNONNULL:
				Type typeOnSt = ta.getTopOfStackType();
				// Unlike the comparison cases, this also requires a one-dimensional array. Only
				// then is the item under the reference both recorded and pushed onto the control
				// stack with the Object overload of push.
				if (typeOnSt.getSort() == Type.ARRAY && typeOnSt.getElementType().getSort() != Type.OBJECT
						&& typeOnSt.getDimensions() == 1) {
					mv.visitInsn(Opcodes.SWAP);
					mv.visitInsn(Opcodes.DUP);
					mv.visitLdcInsn(this.className + "@" + this.currentLine);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(BranchTaintRecorder.class), "add",
							"(Ljava/lang/Object;Ljava/lang/String;)V", false);
					mv.visitVarInsn(Opcodes.ALOAD, lvs.getIdxOfMasterControlLV());
					mv.visitInsn(Opcodes.SWAP);
					mv.visitVarInsn(Opcodes.ALOAD, ta.taintTagsLoggedAtJumps[branchStarting]);
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(ControlTaintTagStack.class), "push",
							"(Ljava/lang/Object;Ledu/columbia/cs/psl/phosphor/struct/EnqueuedTaint;)Ledu/columbia/cs/psl/phosphor/struct/EnqueuedTaint;",
							false);
					mv.visitVarInsn(Opcodes.ASTORE, ta.taintTagsLoggedAtJumps[branchStarting]);
				} else {
					// Any other reference is duplicated and the reference itself is pushed as the
					// Object tag, so its taint joins the control stack without being recorded.
					mv.visitInsn(Opcodes.DUP);
					mv.visitVarInsn(Opcodes.ALOAD, lvs.getIdxOfMasterControlLV());
					mv.visitInsn(Opcodes.SWAP);
					mv.visitVarInsn(Opcodes.ALOAD, ta.taintTagsLoggedAtJumps[branchStarting]);
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(ControlTaintTagStack.class), "push",
							"(Ljava/lang/Object;Ledu/columbia/cs/psl/phosphor/struct/EnqueuedTaint;)Ledu/columbia/cs/psl/phosphor/struct/EnqueuedTaint;",
							false);
					mv.visitVarInsn(Opcodes.ASTORE, ta.taintTagsLoggedAtJumps[branchStarting]);
				}
				mv.visitJumpInsn(opcodeAndArgument, label);
				break;
			default:
				// Other jump opcodes (for example JSR) fail at instrumentation time instead of
				// producing a stack layout the jump cannot use.
				throw new IllegalStateException("Unimplemented: " + opcodeAndArgument);
			}
		} else {
			// Without implicit tracking, tags are only stripped and recorded. No control-stack
			// pushes or per-branch slots are touched.
			switch (opcodeAndArgument) {
			case Opcodes.IFNULL:
			case Opcodes.IFNONNULL:
				Type typeOnSt = ta.getTopOfStackType();
				// No dimension check here, so primitive arrays of any depth have their extra item
				// recorded.
				if (typeOnSt.getSort() == Type.ARRAY && typeOnSt.getElementType().getSort() != Type.OBJECT) {
					mv.visitInsn(Opcodes.SWAP);
					mv.visitLdcInsn(this.className + "@" + this.currentLine);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(BranchTaintRecorder.class), "add",
							"(Ljava/lang/Object;Ljava/lang/String;)V", false);
				}
				mv.visitJumpInsn(opcodeAndArgument, label);
				break;
			case Opcodes.IFEQ:
			case Opcodes.IFNE:
			case Opcodes.IFLE:
			case Opcodes.IFGE:
			case Opcodes.IFGT:
			case Opcodes.IFLT:
				mv.visitInsn(Opcodes.SWAP);
				mv.visitLdcInsn(this.className + "@" + this.currentLine);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(BranchTaintRecorder.class), "add", "("
						+ Configuration.TAINT_TAG_DESC + "Ljava/lang/String;)V", false);
				mv.visitJumpInsn(opcodeAndArgument, label);
				break;
			case Opcodes.IF_ICMPEQ:
			case Opcodes.IF_ICMPNE:
			case Opcodes.IF_ICMPGE:
			case Opcodes.IF_ICMPGT:
			case Opcodes.IF_ICMPLE:
			case Opcodes.IF_ICMPLT:
				mv.visitInsn(Opcodes.SWAP);
				mv.visitLdcInsn(this.className + "@" + this.currentLine);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(BranchTaintRecorder.class), "add", "("
						+ Configuration.TAINT_TAG_DESC + "Ljava/lang/String;)V", false);
				// Same reshuffle as in the implicit branch: after t2 is recorded, [t1, v1, v2]
				// becomes [v1, v2, t1] so t1 can be recorded.
				mv.visitInsn(Opcodes.DUP2_X1);
				mv.visitInsn(Opcodes.POP2);
				mv.visitLdcInsn(this.className + "@" + this.currentLine);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(BranchTaintRecorder.class), "add", "("
						+ Configuration.TAINT_TAG_DESC + "Ljava/lang/String;)V", false);
				mv.visitJumpInsn(opcodeAndArgument, label);
				break;
			case Opcodes.IF_ACMPEQ:
			case Opcodes.IF_ACMPNE:
				Type typeOnStack = ta.getTopOfStackType();
				if (typeOnStack.getSort() == Type.ARRAY && typeOnStack.getElementType().getSort() != Type.OBJECT) {
					mv.visitInsn(Opcodes.SWAP);
					mv.visitLdcInsn(this.className + "@" + this.currentLine);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(BranchTaintRecorder.class), "add",
							"(Ljava/lang/Object;Ljava/lang/String;)V", false);
				}
				Type secondOnStack = ta.getStackTypeAtOffset(1);
				if (secondOnStack.getSort() == Type.ARRAY && secondOnStack.getElementType().getSort() != Type.OBJECT) {
					mv.visitInsn(Opcodes.DUP2_X1);
					mv.visitInsn(Opcodes.POP2);
					mv.visitLdcInsn(this.className + "@" + this.currentLine);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(BranchTaintRecorder.class), "add",
							"(Ljava/lang/Object;Ljava/lang/String;)V", false);
				}
			    if (Configuration.WITH_UNBOX_ACMPEQ && (opcodeAndArgument == Opcodes.IF_ACMPEQ || opcodeAndArgument == Opcodes.IF_ACMPNE)) {
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(TaintUtils.class), "ensureUnboxed",
                            "(Ljava/lang/Object;)Ljava/lang/Object;", false);
                    mv.visitInsn(Opcodes.SWAP);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(TaintUtils.class), "ensureUnboxed",
                            "(Ljava/lang/Object;)Ljava/lang/Object;", false);
                    mv.visitInsn(Opcodes.SWAP);
                }
				mv.visitJumpInsn(opcodeAndArgument, label);
				break;
			case Opcodes.GOTO:
				mv.visitJumpInsn(opcodeAndArgument, label);
				break;
			default:
				// This branch throws IllegalArgumentException, while the implicit branch throws
				// IllegalStateException for the same unhandled opcode.
				throw new IllegalArgumentException("Unimplemented: " + opcodeAndArgument);
			}
		}
	}

	@Override
	public void lineNumberVisited(int line) {
		super.lineNumberVisited(line);
		// The superclass handles the line first, then the line is kept for the labels of the jumps
		// that follow.
		this.currentLine = line;
	}

	@Override
	public void methodEntered(String internalName, String methodName, String descriptor, MethodVisitor mv,
			LocalVariableManager lvs, TaintPassingMV ta) {
		super.methodEntered(internalName, methodName, descriptor, mv, lvs, ta);
		// Set once per method, so every label inside it shares this class name.
		this.className = internalName;
	}
}
