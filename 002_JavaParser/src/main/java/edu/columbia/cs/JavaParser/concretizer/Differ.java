/*
 * Compares, for each of 75 examples, the candidate patches in two report folders against the known
 * fixed code. It also writes each candidate, applied to its buggy file, into a per-example folder
 * under diffs. For example i, a FixedCodeChecker supplies the fixed subtree. The first report line
 * gives the buggy file path and line, and later tab-separated lines give a patch and its
 * probability. The two reports are merged, keeping the higher probability, and the patches are
 * sorted by score; each one is applied, reparsed, written out and checked for an exact or
 * substring match. Exact-match ranks and substring matches are logged at the end.
 */
package edu.columbia.cs.JavaParser.concretizer;

import com.github.javaparser.ast.Node;

import edu.columbia.cs.JavaParser.ASTNode;
import edu.columbia.cs.JavaParser.SyntaxTreeProcessor;
import edu.columbia.cs.JavaParser.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

public class Differ {
    public static void main(String [] args) throws FileNotFoundException {

        // Maps an example index to the 1-based rank of the first patch equal to the fixed code;
        // later equal patches for the same index are not recorded.
        Map<Integer, Integer> exactEqual = new HashMap<>();
        // Keyed by the example index, a tab and the fixed code text, so each example collects its
        // substring-matching patch codes in one list.
        Map<String,List<String>> subStrMatch = new HashMap<>();

        // Its constructor reads em.txt and parses every listed fixed file, so fixedCodes[i]
        // matches report i.txt only if em.txt lists the examples in the same order.
        FixedCodeChecker checker = new FixedCodeChecker();

        String originalResultFolder = "report/generated_report";
        String typeBasedResultFolder = "report/generated_report_type";

        File destFolder = new File ("diffs");

        if (!destFolder.exists())
            destFolder.mkdirs();
        // Must not exceed the 75 slots the checker allocates, or fixedCodes[i] throws.
        int totalExamples = 75;

        Set<String> rules = new TreeSet<>();
        Set<String> nts = new TreeSet<>();
        Set<String> ts = new TreeSet<>();

        for(int i = 0 ; i < totalExamples; i++){
            System.out.println(i);
            Node actualFixedNode = checker.fixedCodes[i];
            ASTNode fixedTree = ASTNode.getWritableAST(actualFixedNode, false);
            String fixedCode = fixedTree.toString();

            String orgFile = originalResultFolder + "/" + i + ".txt";
            String typeFile = typeBasedResultFolder + "/" + i + ".txt";
            try {
                Scanner orgScanner = new Scanner(new File(orgFile));

                // The header holds the buggy file path and line number separated by a tab; it is
                // copied untrimmed to info.txt before being parsed.
                String pathProperty = orgScanner.nextLine();
                
                File outputFolder = new File(destFolder, i + "");

                if (!outputFolder.exists())
                    outputFolder.mkdirs();
                
                PrintWriter infoFile = new PrintWriter(new File(outputFolder,"info.txt"));
                
                infoFile.println(pathProperty);
                infoFile.close();

                pathProperty = pathProperty.trim();
                // For a header such as path<TAB>42, pathParts[0] is the path and pathParts[1]
                // parses to 42; a header without a tab makes pathParts[1] throw.
                String[] pathParts = pathProperty.split("\t");


                String buggyFilePath = pathParts[0];
                int ln = Integer.parseInt(pathParts[1]);

                SyntaxTreeProcessor buggyTreeProcessor = new SyntaxTreeProcessor(new File(buggyFilePath));
                
                // Finds the buggy subtree at line ln with the same two steps the checker uses on
                // the fixed file, so both sides are located the same way.
                Node subTreeB = buggyTreeProcessor.findInitialTreeIntroducedInLine(ln);
                subTreeB = buggyTreeProcessor.refineNode(subTreeB, ln);


                BuggyFile buggyFileObject = new BuggyFile(buggyFilePath);

                Node subTreeF = checker.fixedCodes[i];
                // The constants collected from the fixed subtree are passed to getASTNode below,
                // which builds each patch tree.
                Map<String, List<String>> constantSymbolTable = Util.extractConstantSymbolTableFromFixedcode(subTreeF);

                // Keys are patch code strings; if the original report repeats a key, the later
                // probability overwrites the earlier one.
                Map<String,Float> patchMap = new HashMap<>();

                while(orgScanner.hasNextLine()){
                    String line = orgScanner.nextLine().trim();
                    String [] parts = line.split("\t");
                    // Lines that do not split into exactly two fields are skipped.
                    if(parts.length == 2){
                        String codeJson = parts[0].trim();
                        Float probability = Float.parseFloat(parts[1]);
                        patchMap.put(codeJson, probability);
                    }
                }
                orgScanner.close();



                Scanner typeScanner = new Scanner(new File(typeFile));

                // skip the path header line
                typeScanner.nextLine();

                // merge type-based results, keeping the higher probability per patch
                while(typeScanner.hasNextLine()){
                    String line = typeScanner.nextLine().trim();
                    String [] parts = line.split("\t");
                    if(parts.length == 2){
                        String codeJson = parts[0].trim();
                        Float probability = Float.parseFloat(parts[1]);

                        if(patchMap.containsKey(codeJson)){
                            Float orgProb = patchMap.get(codeJson);
                            // E.g. 0.2 in the original report and 0.5 here leaves 0.5, while 0.5
                            // then 0.2 keeps 0.5.
                            if(probability > orgProb)
                                patchMap.put(codeJson, probability);
                        }else{
                            patchMap.put(codeJson, probability);
                        }
                    }
                }
                typeScanner.close();

                List<ASTNode> patches = new ArrayList<>();
                for(String codeJscon: patchMap.keySet()){
                    ASTNode tree = ASTNode.getASTNode(codeJscon, constantSymbolTable);
                    tree.setScore(patchMap.get(codeJscon));
                    patches.add(tree);
                }

                // Ranks the patches with ScoreBasedComparator; pidx below numbers them in this
                // order, starting at 1.
                Collections.sort(patches, new ASTNode.ScoreBasedComparator());

                List<String> patchedCodes = new ArrayList<>();

                List<String> patchFileCodes = new ArrayList<>();

                int pidx = 0;
                int faultyPatch = 0;
                for(ASTNode patch: patches){
                    pidx++;

                    rules.addAll(patch.getRules());
                    nts.addAll(patch.getNonTerminals());
                    ts.addAll(patch.getTerminals());

                    String patchCode = patch.getCode();
                    patchedCodes.add(patchCode);

                    // Splices the patch code into the buggy file in place of subTreeB.
                    String patchedFile = buggyFileObject.applyPatch(subTreeB, patchCode);

                    // Reparsing normalizes the patched source by printing it without comments; if
                    // parsing fails, the raw spliced text is written instead and faultyPatch
                    // counts it.
                    try{
                        SyntaxTreeProcessor patched = new SyntaxTreeProcessor(patchedFile, false);
                        patchedFile = Util.printNodeWithoutComment(patched.getRootNode());
                    }catch (Exception ex){
                        faultyPatch++;
                    }
                    
                    patchFileCodes.add(patchedFile);

                    // The name is the rank, a space and the score to 20 decimals; e.g. rank 3 with
                    // score 0.25 gives "3 0.25000000000000000000.patch".
                    String fileName = new StringBuilder().append(pidx).append(" ").
                            append(String.format("%.20f", patch.getScore())).append(".patch").toString();

                    PrintWriter patchWriter = new PrintWriter(new File(outputFolder,fileName));
                    patchWriter.println(patchedFile);
                    patchWriter.close();

                    // Exact equality with the fixed subtree wins; only if it fails is the patch
                    // code checked as a plain substring of the fixed code text.
                    if(BuggyFile.isEqualWithPatch(actualFixedNode, patchCode)){
                        if(!exactEqual.containsKey(i)){
                            Util.logln("Found Correct : " + i + "\tIndex : " + pidx + "\n" + buggyFilePath);
                            exactEqual.put(i, pidx);
                        }
                    }else if(fixedCode.contains(patchCode)){
                        List<String> sCode = new ArrayList<>();
                        if(subStrMatch.containsKey(i + "\t" + fixedCode)){
                            sCode = subStrMatch.get(i + "\t" + fixedCode);
                        }
                        sCode.add(patchCode);
                        subStrMatch.put(i + "\t" + fixedCode, sCode);
                    }
                }            
            } catch (FileNotFoundException e) {
                // A missing report file ends work on that example only; the loop continues with
                // the next index.
                e.printStackTrace();
            }
        }

        Util.logln(exactEqual);
        Util.logln(subStrMatch);

        for(String s: rules){
        }


        for(String s: nts){
        }


        for(String s: ts){
        }
    }

}
