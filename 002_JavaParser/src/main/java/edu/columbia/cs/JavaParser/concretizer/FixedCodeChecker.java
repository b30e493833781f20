/*
 * Loads the examples listed in em.txt, each line a tab-separated buggy file path and line number,
 * and parses both the buggy file and its fixed counterpart. fixedCodes holds the fixed subtree
 * found at that line, and nodes pairs the path with both whole-file roots, indexed by the order of
 * non-blank lines. The main method only prints one given file without comments.
 */
package edu.columbia.cs.JavaParser.concretizer;

import com.github.javaparser.ast.Node;

import edu.columbia.cs.JavaParser.SyntaxTreeProcessor;
import edu.columbia.cs.JavaParser.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class FixedCodeChecker {

    /**
     * Holds one example's buggy path, with the buggy file's root as previous and the fixed file's
     * root as next.
     */
    public static class BothNodePair{
        String buggyPath = null;
        Node previous = null;
        Node next = null;

        public BothNodePair(String fp, Node p, Node n){
            buggyPath = fp;
            previous = p;
            next = n;
        }

    }

    public Node [] fixedCodes = null;

    public BothNodePair [] nodes = null;

    public FixedCodeChecker() throws FileNotFoundException {
        // idx indexes these arrays directly, so em.txt must hold at most 75 non-blank lines.
        fixedCodes = new Node[75];
        nodes = new BothNodePair[75];
        Scanner filePathScanner = new Scanner(new File("em.txt"));

        int idx = 0;
        while(filePathScanner.hasNextLine()){
            String line = filePathScanner.nextLine().trim();
            // a blank line, such as a trailing one, lists no example
            if(line.isEmpty())
                continue;
            String [] parts = line.split("\t");
            String path = parts[0].trim();

            SyntaxTreeProcessor buggyProcessor  = new SyntaxTreeProcessor(new File(path));

            // the fixed version lives in a parallel directory tree
            String fixedPath = path.replace("projects", "Fixed");
            int ln = Integer.parseInt(parts[1]);
            SyntaxTreeProcessor fixedProcessor  = new SyntaxTreeProcessor(new File(fixedPath));
            // Uses the line number read for the buggy file to locate the subtree in the fixed
            // file.
            Node subTree = fixedProcessor.findInitialTreeIntroducedInLine(ln);
            subTree = fixedProcessor.refineNode(subTree, ln);
            fixedCodes[idx] = subTree;

            nodes[idx] = new BothNodePair(path, buggyProcessor.getRootNode(), fixedProcessor.getRootNode());
            idx++;
        }
        filePathScanner.close();

    }

    /**
     * Takes a file path as args[0] and prints the parsed file without comments.
     */
    public static void main(String [] args) throws FileNotFoundException {
        String filePath = args[0];
        SyntaxTreeProcessor processor = new SyntaxTreeProcessor(new File(filePath));
        System.out.println(Util.printNodeWithoutComment(processor.getRootNode()));
    }

}
