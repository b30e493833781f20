package edu.columbia.cs.JavaParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

/**
 * BuggyFile's input: counts the lines of a file that hold a word.
 * The statement at line 20 is the one BuggyFile locates and patches.
 */
public class POC {

	public static int countLines(String path, String word) throws FileNotFoundException {
		Scanner scanner = new Scanner(new File(path));
		int count = 0;
		// every line is read once
		while (scanner.hasNextLine())
		{
			// the statement under study
			String line = scanner.nextLine();
			if (line.contains(word)) {
				count++;
			}
		}
		scanner.close();
		return count;
	}

	public static void main(String[] args) throws FileNotFoundException {
		System.out.println(countLines(args[0], args[1]));
	}
}
