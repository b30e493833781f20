/*
 * Compiles the sample once for Java 8, runs Phosphor's Instrumenter on it in a child JVM in both
 * control-track modes, and keeps the two output directories in static fields. Before each test the
 * recorder's map is emptied. The tests then check the emitted class bytes, call the instrumented
 * classify through a fresh class loader, feed array companions to the recorder directly, and
 * exercise the recorder's HashMap.
 */
package edu.evvonia.taint;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.columbia.cs.psl.phosphor.runtime.Taint;
import edu.columbia.cs.psl.phosphor.struct.ControlTaintTagStack;
import edu.columbia.cs.psl.phosphor.struct.LazyIntArrayIntTags;
import edu.columbia.cs.psl.phosphor.struct.TaintedIntWithObjTag;

/**
 * The example's sample, compiled for Java 8 and instrumented by Phosphor's Instrumenter with the
 * factory that phosphor-mv names, in multi-taint (-controlTrack) and int-tag (-lightControlTrack)
 * mode; the multi-taint form is run with tainted and untainted arguments (int-tag code needs an
 * int-tag Phosphor runtime, which the published jar is not).
 */
class BranchTaintTest {

	@TempDir
	static Path dir;
	static Path multi;
	static Path ints;

	/**
	 * Runs the Instrumenter in a separate java process on the test's classpath, writing into a
	 * directory named after the mode; if the process exits non-zero, the test fails with its
	 * merged output.
	 */
	static Path instrument(Path in, String mode) throws Exception {
		Path out = dir.resolve(mode);
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"edu.columbia.cs.psl.phosphor.Instrumenter", mode, in.toString(), out.toString())
				.redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the child cannot block on a full pipe.
		String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), log);
		return out;
	}

	@BeforeAll
	static void instrumentSample() throws Exception {
		Path in = dir.resolve("in");
		// The source path is relative, so the tests must run from the module directory.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d",
				in.toString(), "example/sample/Sample.java"));
		multi = instrument(in, "-controlTrack");
		ints = instrument(in, "-lightControlTrack");
	}

	@BeforeEach
	void emptyRecorder() {
		// branchTags is static, so it is emptied before each test.
		BranchTaintRecorder.branchTags.clear();
	}

	static Method classify(Path instrumented, Class<?>... parameters) throws Exception {
		// The loader's parent is the test's own loader, so the instrumented class links against
		// the same BranchTaintRecorder the test reads.
		ClassLoader loader = new URLClassLoader(new URL[] { instrumented.toUri().toURL() },
				BranchTaintTest.class.getClassLoader());
		return loader.loadClass("sample.Sample").getMethod("classify$$PHOSPHORTAGGED", parameters);
	}

	@Test
	void factoryEmitsRecorderCallsWithLocationLabels() throws Exception {
		// ISO-8859-1 maps each byte to one char, so constant-pool strings can be searched as text.
		String multiClass = new String(Files.readAllBytes(multi.resolve("sample/Sample.class")), StandardCharsets.ISO_8859_1);
		String intClass = new String(Files.readAllBytes(ints.resolve("sample/Sample.class")), StandardCharsets.ISO_8859_1);
		for (String cls : new String[] { multiClass, intClass }) {
			assertTrue(cls.contains("edu/evvonia/taint/BranchTaintRecorder"));
			assertTrue(cls.contains("sample/Sample@9"));
			assertTrue(cls.contains("sample/Sample@12"));
		}
		// Each mode calls the add overload for its own tag type: Taint and String in multi-taint
		// mode, int and String in int-tag mode.
		assertTrue(multiClass.contains("(Ledu/columbia/cs/psl/phosphor/runtime/Taint;Ljava/lang/String;)V"));
		assertTrue(intClass.contains("(ILjava/lang/String;)V"));
	}

	@Test
	void onlyTaintedBranchesAreRecordedWithTagsOred() throws Exception {
		Method m = classify(multi, Taint.class, int.class, ControlTaintTagStack.class, TaintedIntWithObjTag.class);
		// An untainted call leaves the map empty.
		m.invoke(null, null, 11, new ControlTaintTagStack(), new TaintedIntWithObjTag());
		assertEquals("", BranchTaintRecorder.branchTags.toString());
		// With label 1 and x = 11, both branches record tag 1, and the result is 1 from x > 10.
		TaintedIntWithObjTag ret = (TaintedIntWithObjTag) m.invoke(null, new Taint<Integer>(1), 11,
				new ControlTaintTagStack(), new TaintedIntWithObjTag());
		assertEquals(1, ret.val);
		m.invoke(null, new Taint<Integer>(4), 3, new ControlTaintTagStack(), new TaintedIntWithObjTag());
		// Label 4 with x = 3 ORs into both entries, giving 1 | 4 = 5.
		assertEquals(5, tagAt("sample/Sample@9"));
		assertEquals(5, tagAt("sample/Sample@12"));

	}

	@Test
	void arrayCompanionIsRecordedWhenAnElementIsTainted() {
		// The cast picks the Object overload. Of null, an all-zero tag array and a tagged one,
		// only the last is stored, with 2 | 4 = 6.
		BranchTaintRecorder.add((Object) null, "a/B@1");
		BranchTaintRecorder.add(new LazyIntArrayIntTags(new int[] { 1, 2 }, new int[] { 0, 0 }), "a/B@2");
		BranchTaintRecorder.add(new LazyIntArrayIntTags(new int[] { 1, 2 }, new int[] { 2, 4 }), "a/B@3");
		assertEquals("a/B@3 6\n", BranchTaintRecorder.branchTags.toString());
	}

	static int tagAt(String srcLoc) {
		// Walks each bucket's chain and returns -1 when the location is absent.
		for (BranchTaintNode n : BranchTaintRecorder.branchTags.getRootNodes()) {
			for (; n != null; n = n.getNext()) {
				if (n.getSrcLoc().equals(srcLoc)) {
					return n.getTag();
				}
			}
		}
		return -1;
	}

	@Test
	void hashMapUpdatesRehashesClearsAndPrints() {
		HashMap map = new HashMap();
		// A second put to the same key ORs 1 and 2 into 3 rather than adding an entry.
		map.put("p/A@1", 1);
		map.put("p/A@1", 2);
		assertEquals("p/A@1 3\n", map.toString());
		for (int k = 0; k < 200; k++) {
			map.put("p/B@" + k, k);
		}
		// After 201 keys the table has grown past the length of 20 that clear restores.
		assertTrue(map.getLength() > 20);
		String all = map.toString();
		// toString prints one line per entry, so there are 201 lines.
		assertEquals(201, all.split("\n").length);
		for (int k = 0; k < 200; k++) {
			assertTrue(all.contains("p/B@" + k + " " + k + "\n"));
		}
		map.clear();
		assertEquals("", map.toString());
		assertEquals(20, map.getLength());
		assertEquals(0, map.getCount());
	}
}
