package edu.columbia.cs.JavaParser;

import com.github.javaparser.JavaToken;
import com.github.javaparser.Position;
import com.github.javaparser.Range;
import com.github.javaparser.ast.Node;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A "writable" syntax tree: inner nodes carry a type and children, terminals a type and a value
 * (left out in the abstract form a model predicts). A candidate patch is one such tree with the
 * probability the model gave it as its score.
 */
public class ASTNode {
	private String type = null;
	private String value = null;
	// null for a terminal
	private List<ASTNode> children = null;
	private float score = 0;

	private ASTNode(String type, String value, List<ASTNode> children) {
		this.type = type;
		this.value = value;
		this.children = children;
	}

	private boolean isTerminal() {
		return children == null;
	}

	/**
	 * A leaf's text as the writable tree and the constant table hold it.
	 */
	static String leafText(Node leaf) {
		return leaf.toString().trim();
	}

	/**
	 * A node with children becomes an inner node whose children are, in source order, its child
	 * nodes and its own tokens (those outside every node below it) as terminals whose type is their
	 * text. A node without children becomes a terminal named after its class. A null node gives an
	 * empty tree whose code is "".
	 */
	public static ASTNode getWritableAST(Node node, boolean abstractConstants) {
		if (node == null) {
			return new ASTNode(null, null, new ArrayList<ASTNode>());
		}
		String type = node.getClass().getSimpleName();
		List<Node> childNodes = node.getChildNodes();
		if (childNodes.isEmpty()) {
			return new ASTNode(type, abstractConstants ? null : leafText(node), null);
		}
		Position start = node.getBegin().orElse(Position.HOME);
		List<Position> positions = new ArrayList<Position>();
		List<ASTNode> items = new ArrayList<ASTNode>();
		for (Node child : childNodes) {
			positions.add(child.getBegin().orElse(start));
			items.add(getWritableAST(child, abstractConstants));
		}
		if (node.getTokenRange().isPresent()) {
			List<Node> below = null;
			for (JavaToken token : node.getTokenRange().get()) {
				Range range = token.getRange().orElse(null);
				if (range == null || token.getCategory().isWhitespaceOrComment() || token.getText().isEmpty()) {
					continue;
				}
				if (below == null) {
					below = node.findAll(Node.class);
					below.remove(0);
				}
				if (!isCovered(range, below)) {
					positions.add(range.begin);
					items.add(new ASTNode(token.getText(), token.getText(), null));
				}
			}
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		order.sort(Comparator.comparing(positions::get));
		List<ASTNode> children = new ArrayList<ASTNode>();
		for (int i : order) {
			children.add(items.get(i));
		}
		return new ASTNode(type, null, children);
	}

	private static boolean isCovered(Range token, List<Node> nodes) {
		for (Node n : nodes) {
			if (n.getRange().isPresent() && n.getRange().get().contains(token)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads one candidate patch, {"type": T, "children": [...]} or {"type": T, "value": V}, and
	 * gives the k-th terminal of type T without a value the k-th value listed for T (the last one
	 * when the list runs out; none when T has no entry).
	 */
	public static ASTNode getASTNode(String codeJson, Map<String, List<String>> constantSymbolTable) {
		JsonObject json = JsonParser.parseString(codeJson).getAsJsonObject();
		return fromJson(json, constantSymbolTable, new HashMap<String, Integer>());
	}

	private static ASTNode fromJson(JsonObject json, Map<String, List<String>> table, Map<String, Integer> used) {
		String type = json.get("type").getAsString();
		if (json.has("children")) {
			List<ASTNode> children = new ArrayList<ASTNode>();
			JsonArray array = json.getAsJsonArray("children");
			for (JsonElement child : array) {
				children.add(fromJson(child.getAsJsonObject(), table, used));
			}
			return new ASTNode(type, null, children);
		}
		String value = json.has("value") ? json.get("value").getAsString() : null;
		List<String> values = table.get(type);
		if (value == null && values != null && !values.isEmpty()) {
			int k = used.getOrDefault(type, 0);
			used.put(type, k + 1);
			value = values.get(Math.min(k, values.size() - 1));
		}
		return new ASTNode(type, value, null);
	}

	/**
	 * The terminals' values in order, joined by single spaces; a terminal without value gives its
	 * type.
	 */
	public String getCode() {
		List<String> words = new ArrayList<String>();
		collectTerminals(words);
		return String.join(" ", words);
	}

	private void collectTerminals(List<String> words) {
		if (isTerminal()) {
			String word = value != null ? value : type;
			if (!word.isEmpty()) {
				words.add(word);
			}
			return;
		}
		for (ASTNode child : children) {
			child.collectTerminals(words);
		}
	}

	@Override
	public String toString() {
		return getCode();
	}

	public void prettyPrint() {
		prettyPrint(0);
	}

	private void prettyPrint(int depth) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			line.append("  ");
		}
		line.append(type);
		if (isTerminal() && value != null) {
			line.append(" = ").append(value);
		}
		System.out.println(line);
		if (!isTerminal()) {
			for (ASTNode child : children) {
				child.prettyPrint(depth + 1);
			}
		}
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	/**
	 * "T -> C1 C2 ..." for every inner node, children named by their type.
	 */
	public Set<String> getRules() {
		Set<String> rules = new LinkedHashSet<String>();
		for (ASTNode inner : innerNodes(new ArrayList<ASTNode>())) {
			StringBuilder rule = new StringBuilder(inner.type).append(" ->");
			for (ASTNode child : inner.children) {
				rule.append(" ").append(child.type);
			}
			rules.add(rule.toString());
		}
		return rules;
	}

	public Set<String> getNonTerminals() {
		Set<String> types = new LinkedHashSet<String>();
		for (ASTNode inner : innerNodes(new ArrayList<ASTNode>())) {
			types.add(inner.type);
		}
		return types;
	}

	public Set<String> getTerminals() {
		List<String> words = new ArrayList<String>();
		collectTerminals(words);
		return new LinkedHashSet<String>(words);
	}

	private List<ASTNode> innerNodes(List<ASTNode> found) {
		if (!isTerminal() && type != null) {
			found.add(this);
			for (ASTNode child : children) {
				child.innerNodes(found);
			}
		}
		return found;
	}

	/**
	 * Higher score first, so rank 1 is the most probable candidate.
	 */
	public static class ScoreBasedComparator implements Comparator<ASTNode> {
		@Override
		public int compare(ASTNode a, ASTNode b) {
			return Float.compare(b.getScore(), a.getScore());
		}
	}
}
