/*
 * Mutable record of one VM: type string, instance ID, addresses, region, and flags for seed role
 * and running service; the constructor sets fixed defaults.
 */
package edu.columbia.cs.irt.sipcloud;

public class VmElement {
	public String type;
	public String instanceID;
	public String privAddr;
	public String pubAddr;
	public String region;
	public boolean processRunning;
	public boolean isSeed;
	public int privateID;
	
	VmElement(){
		type = "unknown";
		instanceID = "0";
		privAddr = "0.0.0.0";
		pubAddr = "0.0.0.0";
		region = "USofA";
		processRunning = false;
		isSeed = false;
		privateID = 0;
	}
}
