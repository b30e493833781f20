/*
 * Pins the rules the concretizer programs rely on. It covers how SyntaxTreeProcessor.refineNode
 * narrows or widens the node found for a line, and how BuggyFile matches a patch and cuts or
 * rewrites source by column. It also covers how ASTNode writes, abstracts and fills trees, and how
 * candidates rank by score.
 */
package edu.columbia.cs.JavaParser;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.IfStmt;

import edu.columbia.cs.JavaParser.concretizer.BuggyFile;

/**
 * The rules the concretizer programs rest on.
 */
class RulesTest {

	/**
	 * Its lines are shaped for refineNode's cases: two statements on the third line, an if with
	 * its body on the next line, and a call and a chained call each broken over two lines.
	 */
	static final String SOURCE = "class B {\n"
			+ "\tvoid g(int x) {\n"
			+ "\t\tint a = 1; int c = 2;\n"
			+ "\t\tif (x > 0)\n"
			+ "\t\t\ta = 2;\n"
			+ "\t\tfoo(a,\n"
			+ "\t\t\tc);\n"
			+ "\t\tString s = bar(x)\n"
			+ "\t\t\t.trim();\n"
			+ "\t}\n"
			+ "}\n";

	@Test
	void refineNodeBranches() {
		SyntaxTreeProcessor p = new SyntaxTreeProcessor(SOURCE, false);
		MethodDeclaration method = p.getRootNode().findFirst(MethodDeclaration.class).get();
		BlockStmt body = method.getBody().get();
		// a statement sharing its line with a sibling gives the enclosing block
		assertSame(body, p.refineNode(body.getStatement(0), 3));
		assertSame(body, p.findInitialTreeIntroducedInLine(3));
		// a node whose uncle starts on the line gives the grandparent
		SimpleName x = body.findAll(MethodCallExpr.class).stream().filter(m -> m.getNameAsString().equals("bar"))
				.findFirst().get().getArgument(0).findFirst(SimpleName.class).get();
		assertEquals("bar(x)", p.refineNode(x, 8).toString());
		// an if over several lines narrows to its condition
		IfStmt ifStmt = (IfStmt) p.findInitialTreeIntroducedInLine(4);
		assertEquals("x > 0", p.refineNode(ifStmt, 4).toString());
		// the one child spanning the line and the next is taken
		assertEquals("foo(a, c)", p.refineNode(p.findInitialTreeIntroducedInLine(6), 6).toString());
		assertEquals("String s = bar(x).trim()", p.refineNode(p.findInitialTreeIntroducedInLine(8), 8).toString());
		// a block whose first child starts on a later line climbs to its parent
		assertSame(method, p.refineNode(body, 5));
		// A line past the end of the source gives null rather than an exception.
		assertNull(p.findInitialTreeIntroducedInLine(40));
		// Only declared methods count: foo, bar and trim are merely called.
		assertEquals(Set.of("g"), p.getDeclaredMethodNames());
	}

	@Test
	void patchMatchesByTokensOrWithoutWhitespace() {
		Node fixed = new SyntaxTreeProcessor("class A { void f() { int b = a + 1; } }", false).getRootNode()
				.findFirst(ExpressionStmt.class).get();
		// Extra spaces, a newline and a tab still match token by token.
		assertTrue(BuggyFile.isEqualWithPatch(fixed, " int  b\n=\ta + 1; "));
		// No spaces at all still matches, by comparing with whitespace removed.
		assertTrue(BuggyFile.isEqualWithPatch(fixed, "int b=a+1 ;"));
		assertFalse(BuggyFile.isEqualWithPatch(fixed, "int b = a - 1;"));
	}

	@Test
	void applyPatchReplacesNodeTextAndGetBuggyCodeCutsColumns(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("A.java");
		Files.writeString(file, "class A {\n  void f() {\n    int b = a - 1;\n  }\n}\n");
		SyntaxTreeProcessor p = new SyntaxTreeProcessor(file.toFile());
		Node node = p.refineNode(p.findInitialTreeIntroducedInLine(3), 3);
		BuggyFile buggy = new BuggyFile(file.toString());
		assertEquals("int b = a - 1;", buggy.getBuggyCode(node.getBegin().get(), node.getEnd().get()));
		// Columns are 1-based and both ends inclusive: in "    int b = a - 1;" column 9 is b and
		// column 13 is a, giving b = a.
		assertEquals("b = a", buggy.getBuggyCode(3, 9, 3, 13));
		// The whole file comes back with the node's text replaced by the patch padded with one
		// space each side, after the original four-space indent.
		assertEquals("class A {\n  void f() {\n      int b = a + 1; \n  }\n}\n", buggy.applyPatch(node, "int b = a + 1;"));
	}

	@Test
	void writableAstKeepsTokensInSourceOrderAndAbstractsLeaves() {
		// The block comment inside the statement must not turn into a token.
		Node stmt = new SyntaxTreeProcessor("class A { void f() { int b = /* c */ a + 1; } }", false).getRootNode()
				.findFirst(ExpressionStmt.class).get();
		assertEquals("int b = a + 1 ;", ASTNode.getWritableAST(stmt, false).getCode());
		ASTNode abstracted = ASTNode.getWritableAST(stmt, true);
		// Abstracted leaves show their class name, while tokens such as = and ; keep their text.
		assertEquals("PrimitiveType SimpleName = SimpleName + IntegerLiteralExpr ;", abstracted.getCode());
		assertTrue(abstracted.getRules().contains("BinaryExpr -> NameExpr + IntegerLiteralExpr"));
		assertEquals(Set.of("ExpressionStmt", "VariableDeclarationExpr", "VariableDeclarator", "BinaryExpr", "NameExpr"),
				abstracted.getNonTerminals());
		assertEquals("", ASTNode.getWritableAST(null, false).getCode());
		Map<String, List<String>> table = Util.extractConstantSymbolTableFromFixedcode(stmt);
		// Values come in order of appearance without repeats: b is declared before a is read.
		assertEquals(List.of("b", "a"), table.get("SimpleName"));
		assertEquals(List.of("1"), table.get("IntegerLiteralExpr"));
	}

	@Test
	void getAstNodeConcretizesAbstractTerminalsInOrder() {
		// The valueless SimpleNames take b, then a, then a again once the list runs out; the one
		// holding k keeps it and uses up no entry; StringLiteralExpr has no entry and prints its
		// type.
		String json = "{\"type\":\"X\",\"children\":[{\"type\":\"SimpleName\"},{\"type\":\"SimpleName\",\"value\":\"k\"},"
				+ "{\"type\":\"SimpleName\"},{\"type\":\"SimpleName\"},{\"type\":\"StringLiteralExpr\"},{\"type\":\";\",\"value\":\";\"}]}";
		ASTNode tree = ASTNode.getASTNode(json, Map.of("SimpleName", List.of("b", "a")));
		assertEquals("b k a a StringLiteralExpr ;", tree.getCode());
		// getTerminals is a set, so the repeated a appears once.
		assertEquals(Set.of("b", "k", "a", "StringLiteralExpr", ";"), tree.getTerminals());
	}

	@Test
	void candidatesRankHighestScoreFirst() {
		List<ASTNode> patches = new ArrayList<>();
		for (float score : new float[] { 0.2f, 0.9f, 0.5f }) {
			// Each score doubles as the terminal's text, so getCode shows which candidate landed
			// at which rank.
			ASTNode patch = ASTNode.getASTNode("{\"type\":\"T\",\"value\":\"" + score + "\"}", Collections.emptyMap());
			patch.setScore(score);
			patches.add(patch);
		}
		Collections.sort(patches, new ASTNode.ScoreBasedComparator());
		assertEquals(Arrays.asList("0.9", "0.5", "0.2"), Arrays.asList(patches.get(0).getCode(), patches.get(1).getCode(),
				patches.get(2).getCode()));
	}
}
