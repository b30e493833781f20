/*
 * Parses Java source, given as a file or a string, into a JavaParser tree and finds the subtree
 * that a given line number introduces. findInitialTreeIntroducedInLine does a pre-order search for
 * the first node that begins on the line. refineNode then narrows or widens that node using the
 * line spans of its siblings, uncles and children. Each refined result passes through
 * goOneLevelUpForTrivialNodes, so bare names, literals, modifiers and leaves are replaced by their
 * parent. A constructor must parse and run the Util passes before any query, since every query
 * reads rootNode.
 */
package edu.columbia.cs.JavaParser;

import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Position;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.CharLiteralExpr;
import com.github.javaparser.ast.expr.DoubleLiteralExpr;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.LiteralStringValueExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.ThisExpr;
import com.github.javaparser.ast.type.WildcardType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

public class SyntaxTreeProcessor {
	/**
	 * Node kinds too small to stand alone as a located subtree. Membership is tested by exact
	 * runtime class, so a subclass of a listed type is caught only by the leaf test in
	 * goOneLevelUpForTrivialNodes.
	 */
	private static Class[] simpleClasses = {
		SimpleName.class, NameExpr.class, Modifier.class,
		DoubleLiteralExpr.class, ThisExpr.class, BooleanLiteralExpr.class,
		IntegerLiteralExpr.class, LiteralStringValueExpr.class, CharLiteralExpr.class,
		WildcardType.class
    };
	
	private static List<Class> trivialClasses = Arrays.asList(simpleClasses);
	
	/**
	 * Set only by the String constructor; the File constructor leaves it empty.
	 */
	private String fileText = "";
	private Node rootNode = null;
	public Node getRootNode() {
		return rootNode;
	}

	public void dfsPrint(){
		Util.prettyPrintTree(rootNode);
	}

	/**
	 * Returns the node itself when its class is not listed and it has at least one child.
	 * Otherwise it returns the parent, or the node again when it is the root.
	 */
	public Node goOneLevelUpForTrivialNodes(Node node){
		if(!trivialClasses.contains(node.getClass()) && node.getChildNodes().size() != 0){
			return node;
		}
		else{
			Optional<Node> parentOption = node.getParentNode();
			if(parentOption.isPresent())
				return parentOption.get();
			else
				return node;
		}
	}

	public Node refineNode(Node tree, int ln){
		// Several children of the parent begin on this line, so the statement is the parent rather
		// than one piece of it.
		if(doesSiblingHasSameLineNUmber(tree, ln)){
			return goOneLevelUpForTrivialNodes(tree.getParentNode().get());
		}
		// A sibling of the parent begins on this line, so the result widens to the grandparent.
		if(doesUncleHasSameLineNUmber(tree, ln)) {
			return goOneLevelUpForTrivialNodes(tree.getParentNode().get().getParentNode().get());
		}
		// Already spans a single line.
		if(tree.getBegin().get().line == tree.getEnd().get().line){
			return goOneLevelUpForTrivialNodes(tree);
		}
		// A multi-line if statement is narrowed to its first child instead of being taken whole; a
		// one-line if was already returned above.
		if(tree.getClass().getSimpleName().compareTo("IfStmt") == 0){
			return goOneLevelUpForTrivialNodes(tree.getChildNodes().get(0));
		}
		// If the first child starts on another line, refine from the parent.
		if(tree.getBegin().get().line != tree.getChildNodes().get(0).getBegin().get().line){
			return goOneLevelUpForTrivialNodes(refineNode(tree.getParentNode().get(), ln));
		}
		else{
			Node childInLine = null;
			int numChildWithSameLine = 0;
			for(Node child : tree.getChildNodes()){
				// A child qualifies when it lies on ln, spans ln and the next line, or spans the
				// previous line and ln. With ln = 10, a child on 10-10 or 9-10 matches and one on
				// 11-12 does not.
				if((child.getBegin().get().line == ln  && child.getEnd().get().line == ln) || (child.getBegin().get().line == ln && child.getEnd().get().line == ln+1)
					|| (child.getBegin().get().line == ln-1 && child.getEnd().get().line == ln)){
					if(childInLine == null)
						childInLine = child;
					numChildWithSameLine++;
				}
			}
			// Exactly one match narrows the result to that child; zero or several matches keep the
			// whole tree.
			if(numChildWithSameLine == 1){
				return goOneLevelUpForTrivialNodes(childInLine);
			}
			else{
				return goOneLevelUpForTrivialNodes(tree);
			}
		}
	}
		
	/**
	 * Counts the parent's children that begin on the line, the node itself included when it begins
	 * there, so true means at least two such children. Nodes without a position count as line -1
	 * and never match a real line.
	 */
	public boolean doesSiblingHasSameLineNUmber(Node node, int line){
		Optional<Node> parentOption = node.getParentNode();
		if (!parentOption.isPresent()) {
			return false;
		}
		int countSiblingWithSameLine = 0;
		List<Node> siblings = parentOption.get().getChildNodes();
		for(Node s : siblings){
			Optional<Position> beginPosition = s.getBegin();
			int ln = 0;
			if (!beginPosition.isPresent()) {
				ln = -1;
			}
			else {
				ln = beginPosition.get().line;
			}
			if(ln == line){
				countSiblingWithSameLine++;
			}
		}
		if(countSiblingWithSameLine > 1)
			return true;
		else
			return false;
	}
	
	/**
	 * The parent is among the grandparent's children and is not counted: only its siblings are
	 * uncles. Throws if the node has no parent.
	 */
	public boolean doesUncleHasSameLineNUmber(Node node, int line){
		Optional<Node> grandParentOption = node.getParentNode().get().getParentNode();
		if (!grandParentOption.isPresent()) {
			return false;
		}
		int countSiblingWithSameLine = 0;
		List<Node> uncles = grandParentOption.get().getChildNodes();
		for(Node u : uncles){
			Optional<Position> beginPosition = u.getBegin();
			int ln = 0;
			if (!beginPosition.isPresent()) {
				ln = -1;
			}
			else {
				ln = beginPosition.get().line;
			}
			if(ln == line && u != node.getParentNode().get()){
				countSiblingWithSameLine++;
			}
		}
		if(countSiblingWithSameLine > 0)
			return true;
		else
			return false;
	}
	/**
	 * Returns null when no node begins on lineNo. If the first match shares its line with a
	 * sibling, the parent is returned, so a line holding several statements yields their enclosing
	 * node.
	 */
	public Node findInitialTreeIntroducedInLine(int lineNo){
		// Pre-order traversal for the first node that begins at lineNo.
		Stack<Node> stack = new Stack<Node>();
		
		stack.add(rootNode);
		while(!stack.empty()){
			Node node = stack.pop();
			
			Optional<Position> beginPosition = node.getBegin();
			int ln = 0;
			if (!beginPosition.isPresent()) {
				ln = -1;
			}
			else {
				ln = beginPosition.get().line;
			}
			if(ln == lineNo){
				if(!doesSiblingHasSameLineNUmber(node, lineNo))
					return node;
				else
					return node.getParentNode().get();
			}
			else{
				List<Node> children = node.getChildNodes();
				// Children are pushed last-first so the leftmost is popped next, which keeps the
				// search in source order.
				for(int i=children.size()-1;i>=0;i--){
					Node child = children.get(i);
					stack.add(child);
				}
			}
		}
		return null;
	}
	
	
	public SyntaxTreeProcessor(File inputFile) throws FileNotFoundException{
		// The configuration is static to StaticJavaParser, so it also holds for later parses,
		// including those made by the String constructor.
		ParserConfiguration config = new ParserConfiguration().setAttributeComments(true).setStoreTokens(true);
		StaticJavaParser.setConfiguration(config);
		rootNode = StaticJavaParser.parse (inputFile);
		Util.removeCommentRecursive(rootNode);
		Util.createSmbolTable(rootNode);
	}
	
	/**
	 * Depth-first walk. The TreeSet sorts the names and folds overloads, and same-named methods in
	 * different classes, into one entry.
	 */
	public Set<String> getDeclaredMethodNames(){
		Set<String> methodNames = new TreeSet<String>();
		Stack<Node> stack = new Stack<Node>();
		stack.add(rootNode);
		while(!stack.empty()){
			Node top = stack.pop();
			if(top instanceof MethodDeclaration){
				methodNames.add(((MethodDeclaration)top).getName().asString());
			}
			for(Node child : top.getChildNodes()){
				stack.add(child);
			}
		}
		return methodNames;
	}
	/**
	 * Parses the text itself rather than a path, using whatever configuration StaticJavaParser
	 * holds at that moment.
	 */
	public SyntaxTreeProcessor(String text, boolean file){
		fileText = text;
		rootNode = StaticJavaParser.parse(fileText);
		Util.removeCommentRecursive(rootNode);
		Util.createSmbolTable(rootNode);
	}
	/**
	 * Demo that parses an embedded class, prints the JavaParser tree, then converts it with
	 * ASTNode.getWritableAST and pretty-prints that form.
	 */
	public static void main(String args[]){
		String fileText = "class A{\n"+
                "	private static Node rootNode = new Node(), childNode = new Node();\n"+
                "	public Node findInitialTreeIntroducedInLine(int lineNo) {\n"+
                "		Stack<Node> stack = new Stack<Node>();\n"+
                "		stack.add(rootNode);\n"+
                "		while(!stack.empty()) {\n"+
                "			Node node = stack.pop();\n"+
                "			Optional<Position> beginPosition = node.getBegin();\n"+
                "			int ln = 0;\n"+
                "			if (!beginPosition.isPresent()) {\n"+
                "				ln = -1;\n"+
                "			}\n"+
                "			else {\n"+
                "				ln = beginPosition.get().line;\n"+
                "			}\n"+
                "			{\n"+
                "				List<Node> children = node.getChildNodes();\n"+
                "				for(double ln = children.size() - 1; ln >= 0; ln--){\n"+
                "					Node child = children.get(ln);\n"+
                "					stack.add(child);\n"+
                "				}\n"+
                "			}\n"+
                "		}\n"+
                "		return null;\n"+
                "	}\n"+
                "}";
		SyntaxTreeProcessor processor = new SyntaxTreeProcessor(fileText, true);
		System.out.println(processor.rootNode.toString());
		ASTNode node = ASTNode.getWritableAST(processor.rootNode, false);
		node.prettyPrint();
	}
}
