package edu.columbia.cs.JavaParser;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.printer.configuration.DefaultConfigurationOption;
import com.github.javaparser.printer.configuration.DefaultPrinterConfiguration;
import com.github.javaparser.printer.configuration.DefaultPrinterConfiguration.ConfigOption;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers over JavaParser trees shared by the processor and the concretizer programs.
 */
public class Util {

	/**
	 * One node a line, indented by depth: class name, line range, and a leaf's text.
	 */
	public static void prettyPrintTree(Node node) {
		prettyPrintTree(node, 0);
	}

	private static void prettyPrintTree(Node node, int depth) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			line.append("  ");
		}
		line.append(node.getClass().getSimpleName());
		node.getRange().ifPresent(r -> line.append(" [").append(r.begin.line).append("-").append(r.end.line).append("]"));
		if (node.getChildNodes().isEmpty()) {
			line.append(" ").append(ASTNode.leafText(node));
		}
		logln(line);
		for (Node child : node.getChildNodes()) {
			prettyPrintTree(child, depth + 1);
		}
	}

	/**
	 * Removes every comment of the tree, attached or orphan.
	 */
	public static void removeCommentRecursive(Node node) {
		for (Comment comment : node.getAllContainedComments()) {
			comment.remove();
		}
		node.removeComment();
	}

	/**
	 * Each variable, field and parameter name declared in the tree, with its type as written.
	 */
	public static Map<String, String> createSmbolTable(Node node) {
		Map<String, String> table = new HashMap<String, String>();
		for (VariableDeclarator variable : node.findAll(VariableDeclarator.class)) {
			table.put(variable.getNameAsString(), variable.getTypeAsString());
		}
		for (Parameter parameter : node.findAll(Parameter.class)) {
			table.put(parameter.getNameAsString(), parameter.getTypeAsString());
		}
		return table;
	}

	public static String printNodeWithoutComment(Node node) {
		return node.toString(new DefaultPrinterConfiguration()
				.removeOption(new DefaultConfigurationOption(ConfigOption.PRINT_COMMENTS)));
	}

	/**
	 * For the leaves of the node (names and literals): type to its distinct values, in order of
	 * appearance.
	 */
	public static Map<String, List<String>> extractConstantSymbolTableFromFixedcode(Node node) {
		Map<String, List<String>> table = new LinkedHashMap<String, List<String>>();
		if (node == null) {
			return table;
		}
		List<Node> leaves = new ArrayList<Node>();
		for (Node n : node.findAll(Node.class)) {
			if (n.getChildNodes().isEmpty() && n.getBegin().isPresent()) {
				leaves.add(n);
			}
		}
		leaves.sort(Comparator.comparing(n -> n.getBegin().get()));
		for (Node leaf : leaves) {
			List<String> values = table.computeIfAbsent(leaf.getClass().getSimpleName(), k -> new ArrayList<String>());
			String text = ASTNode.leafText(leaf);
			if (!values.contains(text)) {
				values.add(text);
			}
		}
		return table;
	}

	public static void logln(Object o) {
		System.out.println(o);
	}
}
