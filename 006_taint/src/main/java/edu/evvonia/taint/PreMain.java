/*
 * Java agent entry point: premain delegates to Phosphor's PreMain. The tagged variant first
 * installs BranchTaintTagFactory as Configuration.taintTagFactory and then calls premain.
 */
package edu.evvonia.taint;

import edu.columbia.cs.psl.phosphor.Configuration;
import edu.columbia.cs.psl.phosphor.struct.ControlTaintTagStack;

import java.lang.instrument.Instrumentation;

public class PreMain {

    public static void premain(String args, Instrumentation inst) {
        edu.columbia.cs.psl.phosphor.PreMain.premain(args, inst);
    }
    
    public static void premain$$PHOSPHORTAGGED(String args, Instrumentation inst, ControlTaintTagStack tag) {
        // Assigned before delegating, so the factory is already set when Phosphor's premain runs.
        Configuration.taintTagFactory = new BranchTaintTagFactory();
        premain(args, inst);
    }

}
