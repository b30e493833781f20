/*
 * Pairs a command name with nthInstance, the VM count getCommand checks it against; equals matches
 * both fields.
 */
package edu.columbia.cs.irt.sipcloud;

public class ScaleCommand {
	String command;
	int nthInstance;
	ScaleCommand(String command, int nthInstance){
		this.command = command;
		this.nthInstance = nthInstance;
	}
	public boolean equals(ScaleCommand sc){
		if(command.compareTo(sc.command) == 0 && nthInstance == sc.nthInstance)
			return true;
		else 
			return false;
	}
}
