import edu.columbia.cs.psl.phosphor.runtime.Taint;
import edu.columbia.cs.psl.phosphor.struct.ControlTaintTagStack;
import edu.columbia.cs.psl.phosphor.struct.TaintedIntWithObjTag;
import edu.evvonia.taint.BranchTaintRecorder;

import java.lang.reflect.Method;

/**
 * Calls the instrumented sample.Sample.classify with an argument tainted by label 4, then with an
 * untainted one, and prints the branch locations the recorder holds.
 */
public class RunSample {
    public static void main(String[] args) throws Exception {
        Method classify = Class.forName("sample.Sample").getMethod("classify$$PHOSPHORTAGGED",
                Taint.class, int.class, ControlTaintTagStack.class, TaintedIntWithObjTag.class);
        classify.invoke(null, new Taint<Integer>(4), 11, new ControlTaintTagStack(), new TaintedIntWithObjTag());
        classify.invoke(null, null, 3, new ControlTaintTagStack(), new TaintedIntWithObjTag());
        System.out.print(BranchTaintRecorder.branchTags);
    }
}
