/*
 * Runs each program's main the way its users start it and checks what it prints or writes.
 * SyntaxTreeProcessor and BuggyFile run inside this JVM with System.out captured, and
 * FixedCodeChecker runs on a temporary file. ConcretizeSource and Differ run in child JVMs started
 * in a folder holding a small example set, and their ranked patch files and log lines are then
 * compared.
 */
package edu.columbia.cs.JavaParser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.columbia.cs.JavaParser.concretizer.BuggyFile;
import edu.columbia.cs.JavaParser.concretizer.ConcretizeSource;
import edu.columbia.cs.JavaParser.concretizer.Differ;
import edu.columbia.cs.JavaParser.concretizer.FixedCodeChecker;

/**
 * One test a program, each started the way its users start it.
 */
class ProgramsTest {

	/**
	 * Like Runnable but allowed to throw, so a main declaring checked exceptions fits in a lambda.
	 */
	interface Main {
		void run() throws Exception;
	}

	/**
	 * Output goes to a UTF-8 buffer while main runs; finally restores System.out even when main
	 * throws, so later tests print normally.
	 */
	static String captured(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	@Test
	void syntaxTreeProcessorPrintsTreeAndWritableAst() throws Exception {
		String out = captured(() -> SyntaxTreeProcessor.main(new String[0]));
		assertTrue(out.contains("class A {"));
		assertTrue(out.contains("FieldDeclaration"));
		assertTrue(out.contains("SimpleName = rootNode"));
		assertTrue(out.contains("; = ;"));
	}

	@Test
	void buggyFileLocatesLineTwentyAndPatchesIt() throws Exception {
		String out = captured(() -> BuggyFile.main(new String[0]));
		String[] lines = out.split("\n");
		assertEquals("String line = scanner.nextLine();", lines[0]);
		assertEquals("String line = scanner.nextLine();", lines[1]);
		assertEquals("true", lines[2]);
		assertTrue(out.contains("   String line \n\t\t= scanner.nextLine()\n; \n"));
		assertTrue(out.contains("public class POC {"));
	}

	@Test
	void fixedCodeCheckerPrintsFileWithoutComments(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("A.java");
		Files.writeString(file, "/** doc */\nclass A {\n  // note\n  int f() { return 1; /* x */ }\n}\n");
		String out = captured(() -> FixedCodeChecker.main(new String[] { file.toString() }));
		assertFalse(out.contains("doc") || out.contains("note") || out.contains("x */"), out);
		assertTrue(out.contains("return 1;"));
	}

	/**
	 * Buggy and fixed differ only in the operator of the statement on the third line, the file and
	 * line em.txt names.
	 */
	static final String BUGGY = "class A {\n\tint f(int a) {\n\t\tint b = a - 1;\n\t\treturn b;\n\t}\n}\n";
	static final String FIXED = BUGGY.replace("a - 1", "a + 1");
	/**
	 * An abstract candidate for that statement: its valueless leaves are filled from the fixed
	 * code's constants, PrimitiveType with int, the two SimpleNames with b then a, the literal
	 * with 1, giving int b = a + 1 ;.
	 */
	static final String EXACT = "{\"type\":\"ExpressionStmt\",\"children\":[{\"type\":\"VariableDeclarationExpr\",\"children\":"
			+ "[{\"type\":\"VariableDeclarator\",\"children\":[{\"type\":\"PrimitiveType\"},{\"type\":\"SimpleName\"},"
			+ "{\"type\":\"=\",\"value\":\"=\"},{\"type\":\"BinaryExpr\",\"children\":[{\"type\":\"NameExpr\",\"children\":"
			+ "[{\"type\":\"SimpleName\"}]},{\"type\":\"+\",\"value\":\"+\"},{\"type\":\"IntegerLiteralExpr\"}]}]}]},"
			+ "{\"type\":\";\",\"value\":\";\"}]}";
	/**
	 * Only the right-hand side a + 1: it has the top score, 0.9, so it ranks first, yet it is not
	 * the whole fixed statement.
	 */
	static final String CONTAINED = "{\"type\":\"BinaryExpr\",\"children\":[{\"type\":\"NameExpr\",\"children\":"
			+ "[{\"type\":\"SimpleName\",\"value\":\"a\"}]},{\"type\":\"+\",\"value\":\"+\"},{\"type\":\"IntegerLiteralExpr\"}]}";
	/**
	 * EXACT with - in place of +, so it concretizes to the buggy statement.
	 */
	static final String WRONG = EXACT.replace("\"+\"", "\"-\"");

	/**
	 * Lays out the relative paths the programs read from their working folder. EXACT is in both
	 * reports, at 0.5 and 0.7, yet only three patches are expected, the 0.7 one among them. The
	 * last report line has no score and gives no patch.
	 */
	static void writeExampleSet(Path dir) throws Exception {
		Files.createDirectories(dir.resolve("projects/p"));
		Files.createDirectories(dir.resolve("Fixed/p"));
		Files.createDirectories(dir.resolve("report/generated_report"));
		Files.createDirectories(dir.resolve("report/generated_report_type"));
		Files.writeString(dir.resolve("projects/p/A.java"), BUGGY);
		Files.writeString(dir.resolve("Fixed/p/A.java"), FIXED);
		Files.writeString(dir.resolve("em.txt"), "projects/p/A.java\t3\n");
		Files.writeString(dir.resolve("report/generated_report/0.txt"),
				"projects/p/A.java\t3\n" + EXACT + "\t0.5\n" + CONTAINED + "\t0.9\nnot a candidate\n");
		Files.writeString(dir.resolve("report/generated_report_type/0.txt"),
				"projects/p/A.java\t3\n" + EXACT + "\t0.7\n" + WRONG + "\t0.1\n");
	}

	/**
	 * A fresh JVM with this test's class path and the example folder as working directory; stderr
	 * is merged so a non-zero exit shows all output in the failure message.
	 */
	static String runInFolder(Class<?> program, Path dir) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), program.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	static void checkRankedPatches(Path folder, String out) throws Exception {
		String[] names = folder.toFile().list();
		Arrays.sort(names);
		List<String> expected = new ArrayList<>();
		// Names are rank and score with 20 decimals; formatting the same float values here gives
		// the same digits, and sorted, ranks 1 to 3 come before info.txt.
		expected.add("1 " + String.format("%.20f", 0.9f) + ".patch");
		expected.add("2 " + String.format("%.20f", 0.7f) + ".patch");
		expected.add("3 " + String.format("%.20f", 0.1f) + ".patch");
		expected.add("info.txt");
		assertEquals(expected, Arrays.asList(names));
		assertEquals("projects/p/A.java\t3\n", Files.readString(folder.resolve("info.txt")));
		// Rank 2, EXACT, holds the fixed statement and rank 3, WRONG, the buggy one.
		assertTrue(Files.readString(folder.resolve(expected.get(1))).contains("int b = a + 1;"));
		assertTrue(Files.readString(folder.resolve(expected.get(2))).contains("int b = a - 1;"));
		assertTrue(Files.readString(folder.resolve(expected.get(0))).contains("\t\t  a + 1 \n"));
		// The correct candidate sits at rank 2 for report 0.
		assertTrue(out.contains("Found Correct : 0\tIndex : 2\nprojects/p/A.java"), out);
		assertTrue(out.contains("{0=2}"), out);
		assertTrue(out.contains("{0\tint b = a + 1 ;=[a + 1]}"), out);
	}

	@Test
	void concretizeSourceRanksAppliesAndLogsMatches(@TempDir Path dir) throws Exception {
		writeExampleSet(dir);
		String out = runInFolder(ConcretizeSource.class, dir);
		checkRankedPatches(dir.resolve("patches/0"), out);
	}

	@Test
	void differWritesRankedPatchesToDiffs(@TempDir Path dir) throws Exception {
		writeExampleSet(dir);
		String out = runInFolder(Differ.class, dir);
		checkRankedPatches(dir.resolve("diffs/0"), out);
	}
}
