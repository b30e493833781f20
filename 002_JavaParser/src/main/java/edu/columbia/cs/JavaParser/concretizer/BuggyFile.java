/*
 * Holds a source file line by line so that text can be cut out or replaced by JavaParser
 * positions. getBuggyCode extracts the text between two positions. applyPatch rebuilds the whole
 * file with a node's span swapped for new code. isEqualWithPatch compares a fixed node with
 * candidate code while ignoring whitespace. Lines and columns follow JavaParser's 1-based,
 * inclusive positions.
 */
package edu.columbia.cs.JavaParser.concretizer;

import com.github.javaparser.Position;
import com.github.javaparser.ast.Node;

import edu.columbia.cs.JavaParser.SyntaxTreeProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class BuggyFile {
	/**
	 * Keys run from 1 to maxLine, and a missing key yields null, so every requested line must lie
	 * in that range.
	 */
	Map<Integer, String> buggyFile = null;
	// line number -> code of that line
	int maxLine = -1;
	public BuggyFile(String path) throws FileNotFoundException{
		buggyFile = new HashMap<Integer, String>();
		Scanner scanner = new Scanner(new File(path));
		int ln = 1;
		while(scanner.hasNextLine()){
			String line = scanner.nextLine();
			buggyFile.put(ln, line);
			ln++;
		}
		maxLine = ln-1;
		scanner.close();
	}
	
	/**
	 * Columns are 1-based and inclusive: begin column 5 and end column 12 on one line give
	 * substring(4, 12), which is columns 5 through 12. Lines are joined with newlines, and the
	 * last has none.
	 */
	public String getBuggyCode(int beginLine, int beginColumn, int endLine, int endColumn){
		String text = "";
		for(int li = beginLine; li <= endLine; li++){
			String line = buggyFile.get(li);
			// The first line starts at 'beginColumn - 1', the last line ends at 'endColumn';
			// all other lines are taken whole.
			
			int bci = 0; int eci = line.length();
			if (li == beginLine)
				bci  = beginColumn - 1;
			if (li == endLine)
				eci = endColumn;
			String endToken = "";
			if (li != endLine) endToken = "\n";
			text += line.substring(bci, eci) + endToken;
		}
		return text;
	}
	
	public String getBuggyCode(Position beginPos, Position endPos){
		int beginLine = beginPos.line;
		int endLine = endPos.line;
		int beginColumn = beginPos.column;
		int endColumn = endPos.column;
		return getBuggyCode(beginLine, beginColumn, endLine, endColumn);
	}
	
	public String applyPatch(Node buggyTree, String newCode){
		Position beginPosition = buggyTree.getBegin().get();
		Position endPosition = buggyTree.getEnd().get();
		String text = "";
		//From line 1 to beginPosition.line -1 we will just add the code of buggyFile.
		for(int i=1;i<beginPosition.line;i++){
			text += buggyFile.get(i) + "\n";
		}
		// The padding spaces keep newCode from fusing with neighbouring tokens.
		text += buggyFile.get(beginPosition.line).substring(0, beginPosition.column-1) + " ";
		text += " "+newCode + " ";
		text += buggyFile.get(endPosition.line).substring(endPosition.column) + "\n";
		for(int i=endPosition.line+1;i<=maxLine;i++){
			text += buggyFile.get(i) + "\n";
		}
		
		return text;
	}

	/**
	 * Matches when the whitespace-separated words agree one by one, or failing that, when both
	 * texts agree after all spaces, tabs and newlines are dropped. For example, 'a = b ;' and
	 * 'a=b;' differ in word count but both become 'a=b;'.
	 */
	public static boolean isEqualWithPatch(Node fixedTree, String patchedCode) {
		String actualFixCode = fixedTree.toString().trim();

		String[] fixedWords = actualFixCode.split("[ \t\n]+");
		String[] patchedWords = patchedCode.trim().split("[ \t\n]+");
		
		String escapedFixLine = "";
		for(String word : fixedWords){
			escapedFixLine += word.trim();
		}
		String escapedPatch = "";
		for(String word : patchedWords){
			escapedPatch += word.trim();
		}
		boolean match = true;
		if(fixedWords.length == patchedWords.length){
			for(int i=0;i<fixedWords.length;i++){
				if(fixedWords[i].compareTo(patchedWords[i]) != 0){
					match = false;
					break;
				}
			}
			if(match){
				return true;
			}
		}
		if(escapedFixLine.compareTo(escapedPatch) == 0){
			return true;
		}
		return false;
	}
	public static void main(String args[]){
		try {
			String filePath = "src/main/java/edu/columbia/cs/JavaParser/POC.java";
			SyntaxTreeProcessor buggyTreeProcessor = new SyntaxTreeProcessor(new File(filePath));
			int ln = 20;
			Node subTreeB = buggyTreeProcessor.findInitialTreeIntroducedInLine(ln);
			subTreeB = buggyTreeProcessor.refineNode(subTreeB, ln);
			System.out.println(subTreeB.toString());
			BuggyFile buggyFile = new BuggyFile(filePath);
			System.out.println(buggyFile.getBuggyCode(subTreeB.getBegin().get(), subTreeB.getEnd().get()));
			String replacement = " String line \n\t\t= scanner.nextLine()\n;";
			System.out.println(isEqualWithPatch(subTreeB, replacement));
			System.out.println("=========================================================================");
			System.out.println(buggyFile.applyPatch(subTreeB, replacement));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
