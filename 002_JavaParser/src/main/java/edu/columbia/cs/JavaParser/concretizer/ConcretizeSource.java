/*
 * Turns ranked candidate patches into patched source files for a fixed set of examples. For each
 * example it finds the buggy subtree from the reported path and line and merges candidates from
 * two report folders. Each candidate is built as an ASTNode using constants taken from the known
 * fix, and every patched file is written into patches/<index>. It records which candidate matches
 * the fix exactly or as a substring. It relies on FixedCodeChecker.fixedCodes holding one fixed
 * node per example index.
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

public class ConcretizeSource {
	public static void main(String[] args) throws FileNotFoundException {
		// Read the report as well as the files to where to apply the changes.
		// Map from question number to the index of the correct patch. 
		// So question ids are from 0...
		Map<Integer, Integer> exactEqual = new HashMap<Integer, Integer>();
		// Keyed by the example index, a tab and the fix's text; each value collects the candidate
		// code contained in that text.
		Map<String, List<String>> subStrMatch = new HashMap<String, List<String>>();
		FixedCodeChecker checker = new FixedCodeChecker();
		String originalResultFolder = "report/generated_report";
		String typeBasedResultFolder = "report/generated_report_type";
		File destFolder = new File("patches");
		if(!destFolder.exists()){
			destFolder.mkdirs();
		}
		// Examples are read as indices 0 to 74, so fixedCodes needs at least 75 entries.
		int totalExamples = 75;
		Set<String> rules = new TreeSet<String>();
		Set<String> nonTerminals = new TreeSet<String>(); 
		Set<String> terminals = new TreeSet<String>();
		
		for(int i=0;i<totalExamples;i++){
			System.out.println(i);
			Node actualFixedNode = checker.fixedCodes[i];
			ASTNode fixedTree = ASTNode.getWritableAST(actualFixedNode, false);
			String fixedCode = fixedTree.toString();
			
			String orgFile = originalResultFolder + "/" + i + ".txt";
			String typeFile = typeBasedResultFolder + "/" + i + ".txt";
			try{
				Scanner orgScanner = new Scanner(new File(orgFile));
				// The first report line holds the buggy file path and the line number, separated
				// by a tab. It is copied to info.txt before it is trimmed.
				String pathProperty = orgScanner.nextLine();
				File outputFolder = new File(destFolder, i + "");
				if(!outputFolder.exists()){
					outputFolder.mkdirs();
				}
				PrintWriter infoFile = new PrintWriter(new File(outputFolder, "info.txt"));
				infoFile.println(pathProperty);
				infoFile.close();
				
				pathProperty = pathProperty.trim();
				String[] pathParts = pathProperty.split("\t");
				String buggyFilePath = pathParts[0];
				int ln = Integer.parseInt(pathParts[1]);
				SyntaxTreeProcessor buggyTreeProcessor = new SyntaxTreeProcessor(new File(buggyFilePath));
				Node subTreeB = buggyTreeProcessor.findInitialTreeIntroducedInLine(ln);
				subTreeB = buggyTreeProcessor.refineNode(subTreeB, ln);
				BuggyFile buggyFileObject = new BuggyFile(buggyFilePath);
				// Start working from this buggy file.
				Node subTreeF = checker.fixedCodes[i];
				Map<String, List<String>> constantSymbolTable = Util.extractConstantSymbolTableFromFixedcode(subTreeF);
				
				// Maps candidate code to its probability; lines that do not split into exactly two
				// tab fields are skipped.
				Map<String, Float> patchMap = new HashMap<String, Float>();
				while(orgScanner.hasNextLine()){
					String line = orgScanner.nextLine().trim();
					String[] parts = line.split("\t");
					if(parts.length == 2){
						String codeJson = parts[0].trim();
						Float probability = Float.parseFloat(parts[1]);
						patchMap.put(codeJson, probability);
					}
				}
				orgScanner.close();
				
				Scanner typeScanner = new Scanner(new File(typeFile));
				typeScanner.nextLine(); // Ignore this input.
				while(typeScanner.hasNextLine()){
					String line = typeScanner.nextLine().trim();
					String[] parts = line.split("\t");
					
					if(parts.length == 2){
						String codeJson = parts[0].trim();
						Float probability = Float.parseFloat(parts[1]);
						if(patchMap.containsKey(codeJson)){
							Float orgProb = patchMap.get(codeJson);
							// When both reports hold a candidate, the higher probability is kept.
							if(probability > orgProb){
								patchMap.put(codeJson, probability);
							}
						}
						else{
							patchMap.put(codeJson, probability);
						}
					}
				}
				typeScanner.close();
				List<ASTNode> patches = new ArrayList<ASTNode>();
				for(String codeJscon : patchMap.keySet()){
					ASTNode tree = ASTNode.getASTNode(codeJscon, constantSymbolTable);
					tree.setScore(patchMap.get(codeJscon));
					patches.add(tree);
				}
				// HashMap order is arbitrary, so only this sort fixes the rank that pidx gives
				// each patch file.
				Collections.sort(patches, new ASTNode.ScoreBasedComparator());
				List<String>patchedCodes = new ArrayList<String>();
				List<String> patchFileCodes = new ArrayList<String>();
				int pidx = 0;
				int faultyPatch = 0;
				for(ASTNode patch : patches){
					++ pidx;
					rules.addAll(patch.getRules());
					nonTerminals.addAll(patch.getNonTerminals());
					terminals.addAll(patch.getTerminals());
					String patchCode = patch.getCode();
					patchedCodes.add(patchCode);
					// Every candidate replaces the same refined span of the buggy file.
					String patchedFile = buggyFileObject.applyPatch(subTreeB, patchCode);
					// Reparsing reprints the file without comments. When it fails, the candidate
					// is counted in faultyPatch and the unparsed text is still written.
					try{
						SyntaxTreeProcessor patched = new SyntaxTreeProcessor(patchedFile, false);
						patchedFile = Util.printNodeWithoutComment(patched.getRootNode());
					}
					catch(Exception ex){
						faultyPatch+=1;
					}
					patchFileCodes.add(patchedFile);
					// File names hold the 1-based rank and the score to 20 decimals, e.g. '3
					// 0.12500000000000000000.patch'.
					String fileName = pidx + " " + String.format("%.20f", patch.getScore()) + ".patch";
					PrintWriter patchWriter = new PrintWriter(new File(outputFolder, fileName));
					patchWriter.println(patchedFile);
					patchWriter.close();
					if(BuggyFile.isEqualWithPatch(actualFixedNode, patchCode)){
						// Only the first exactly matching rank is kept for an example.
						if(exactEqual.containsKey(i)){
							continue;
						}
						else{
							Util.logln("Found Correct : " + i + "\tIndex : " +pidx + "\n" + buggyFilePath);
							exactEqual.put(i, pidx);
						}
					}
					else{
						if(fixedCode.contains(patchCode)){
							List<String> sCode = new ArrayList<String>();
							if(subStrMatch.containsKey(i + "\t" + fixedCode))
									sCode = subStrMatch.get(i + "\t" + fixedCode);
							sCode.add(patchCode);
							subStrMatch.put(i + "\t" + fixedCode, sCode);
						}
					}
				}
				
			}catch(FileNotFoundException e){
				// A missing report or source file skips just this example; other exceptions, such
				// as a malformed number, end the run.
				e.printStackTrace();
			}
		}
		Util.logln(exactEqual);
		Util.logln(subStrMatch);
		for(String rule : rules){}
		for(String rule : nonTerminals){}
		for(String rule : terminals){}
	}
}
