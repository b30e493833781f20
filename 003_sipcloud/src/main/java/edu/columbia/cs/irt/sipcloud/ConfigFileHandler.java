/*
 * Generates configuration files for the cluster's roles. Most builders copy a template from the
 * local configuration directory line by line and swap placeholder tokens for addresses, while
 * createDispatchListFile writes the dispatcher list straight from VM records. buildSerConfigFile
 * first asks LoadScalingManager for the region's relay, Cassandra, load balancer and conference
 * addresses, and returns without writing anything if any of those groups is empty. Every builder
 * overwrites its output file. I/O failures are printed and swallowed, so only
 * createDispatchListFile tells its caller whether it succeeded.
 */
package edu.columbia.cs.irt.sipcloud;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class ConfigFileHandler
{
	/**
	 * Separates the weight from the SIP URI in each dispatcher line.
	 */
	static String SP = " ";
	
	/**
	 * Creates dispatcher.list file for opensips_lb, listing all 
	 * the running opensips proxies.
	 * @return true if file generated successfully and the list is not empty.
	 */
	public boolean createDispatchListFile(String region, List<VmElement> vmList)
	{
		// Stays false until at least one proxy line is written, so an empty list, or no running
		// proxy in the region, returns false even though the file was truncated.
		boolean isValidFile = false;
		try {
			File dispFile = new File(Constants.dispatchListFileName);
			// Append mode is off, so any earlier dispatcher list is discarded and the file holds
			// only this call's proxies.
			FileWriter fstream = new FileWriter(dispFile, false);
			BufferedWriter bw = new BufferedWriter(fstream);
			for (VmElement e: vmList) {
				// A VM qualifies only if its type is SER, its process is running and its region
				// string matches exactly.
				if (e.type.compareTo(Constants.TYPE_SER) == 0 && e.processRunning && e.region.compareTo(region) == 0) {
					bw.write("1" + SP + "sip" + ":" + e.privAddr + ":" + Constants.SER_PORT + "\n");
					isValidFile = true;
				}
			}
			bw.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			// An I/O failure returns false even if some proxy lines were already written.
			return false;
		}
		return isValidFile;
	}
	
	/**
	 * Build Cassandra configuration file for multiregion system
	 * @param fileName
	 * @param seedAddress
	 */
	public void buildCassConfigFile(String fileName, String seedAddress, boolean isFirstInstance)
	{
		try {
			File configTemplateFile = new File(Constants.localConfDir + Constants.cassConfigFileName + Constants.templateExtension);
			FileReader readStream = new FileReader(configTemplateFile);
			BufferedReader br = new BufferedReader(readStream);
			File configFile = new File(fileName);
			FileWriter writeStream = new FileWriter(configFile, false);
			BufferedWriter bw = new BufferedWriter(writeStream);
			
			String oneLine = null;
			String replacedLine = null;
			// In this template the seed placeholder is the loopback address, and every occurrence
			// on a matching line becomes seedAddress.
			String seedPattern = "127.0.0.1";
			String bootstrapPattern = "auto_bootstrap: false";
			String bootstrapChanged = "auto_bootstrap: true";
			while ((oneLine = br.readLine()) != null) {
				// The seed check comes first, so a line holding both the seed and the bootstrap
				// text gets only the seed replaced.
				if (oneLine.indexOf(seedPattern) != -1) {
					replacedLine = oneLine.replace(seedPattern, seedAddress);
				} else if (oneLine.indexOf(bootstrapPattern) != -1 && !isFirstInstance) {
					replacedLine = oneLine.replace(bootstrapPattern, bootstrapChanged);
				} else {
					replacedLine = oneLine;
				}
				// readLine strips line terminators, so each line is rewritten with "\n", giving
				// Unix line endings and a trailing newline.
				bw.write(replacedLine + "\n");
			}
			
			bw.close();
			br.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (PatternSyntaxException e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Build Cassandra configuration file for Cassandra single-region system
	 * @param fileName
	 * @param seedAddress
	 * @param privAddress
	 * @param pubAddress
	 */
	public void buildCass108ConfigFile(String fileName, String seedAddress, String privAddress, String pubAddress)
	{
		try {
			File configTemplateFile = new File(Constants.localConfDir + Constants.cass108ConfigFileName + Constants.templateExtension);
			FileReader readStream = new FileReader(configTemplateFile);
			BufferedReader br = new BufferedReader(readStream);
			File configFile = new File(fileName);
			FileWriter writeStream = new FileWriter(configFile, false);
			BufferedWriter bw = new BufferedWriter(writeStream);
			
			String oneLine = null;
			String replacedLine = null;
			// Only the first matching placeholder in this chain is replaced on a line, so a line
			// holding both SEED_ADDR and LISTEN_ADDR gets only the seed.
			String seedPattern = "SEED_ADDR";
			String privAddrPattern = "LISTEN_ADDR";
			String pubAddrPattern = "PUBLIC_ADDR";
			while ((oneLine = br.readLine()) != null) {
				if (oneLine.indexOf(seedPattern) != -1) {
					replacedLine = oneLine.replace(seedPattern, seedAddress);
				} else if (oneLine.indexOf(privAddrPattern) != -1) {
					replacedLine = oneLine.replace(privAddrPattern, privAddress);
				} else if (oneLine.indexOf(pubAddrPattern) != -1) {
					replacedLine = oneLine.replace(pubAddrPattern, pubAddress);
				} else {
					replacedLine = oneLine;
				}
				bw.write(replacedLine + "\n");
			}
			
			bw.close();
			br.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (PatternSyntaxException e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Build SER configuration file for multiregion system
	 * @param fileName
	 * @param listenAddress
	 * @param pubAddress
	 * @param cassAddress
	 */
	public void buildSerConfigFile(String fileName, String region, String listenAddress, String pubAddress, String cassAddress)
	{
		// Find the relays, cassandra nodes, a load balancer and conference servers to rely on
		ArrayList<String> relayAddrList = LoadScalingManager.getPrivAddresses(region, Constants.TYPE_RELAY);
		// Returns null when the region has no relays, which stops the build before any file is
		// opened.
		String relayAddresses = buildRelayString(relayAddrList);
		if (relayAddresses == null) {
			System.err.println("No relay in the system! " + "Abort buildSerConfigFile().");
			return;
		}
		
		ArrayList<String> cassAddrList = LoadScalingManager.getPrivAddresses(region, Constants.TYPE_CASS);
		// Produces a comma-separated host:port list, or null when there are no Cassandra nodes.
		String cassAddresses = buildCassString(cassAddrList);
		if (cassAddresses == null) {
			System.err.println("No cassandra in the system! " + "Abort buildSerConfigFile().");
			return;
		}
		
		ArrayList<String> lbAddrList = LoadScalingManager.getPrivAddresses(region, Constants.TYPE_LB);
		String lbAddress = null;
		if (!lbAddrList.isEmpty()) {
			Date d = new Date();
			// pick a load balancer based on the current time
			int luckyWinner = (int) (d.getTime() % lbAddrList.size());
			lbAddress = lbAddrList.get(luckyWinner);
		} else {
			System.err.println("No load balancer in the system! " + "Abort buildSerConfigFile().");
			return;
		}
		
		ArrayList<String> confAddrList = LoadScalingManager.getPrivAddresses(region, Constants.TYPE_CONF);
		// conf1 indexes the primary conference server and conf2 the backup.
		int conf1 = 0, conf2 = 1;
		if (confAddrList.isEmpty()) {
			System.err.println("No conference in the system! " + "Abort buildSerConfigFile().");
			return;
		} 
		if (confAddrList.size() < 2) {
			System.err.println("Less than 2 conference servers in the system! " + "No backup.");
			// With a single conference server, both placeholders resolve to the same address.
			conf2 = 0;
		}
		
		try {
			File configTemplateFile = new File(Constants.localConfDir + Constants.serConfigFileName + Constants.templateExtension);
			FileReader readStream = new FileReader(configTemplateFile);
			BufferedReader br = new BufferedReader(readStream);
			File configFile = new File(fileName);
			FileWriter writeStream = new FileWriter(configFile, false);
			BufferedWriter bw = new BufferedWriter(writeStream);
			
			String oneLine = null;
			String replacedLine = null;
			String listenPattern = "LISTEN_ADDR";
			String pubPattern = "PUBLIC_ADDR";
			String cassPattern = "CASS_ADDR_LIST";
			String relayPattern = "RELAY_ADDR_LIST";
			String conference1Pattern = "CONFERENCE_ADDR1";
			String conference2Pattern = "CONFERENCE_ADDR2";
			String lbPattern = "LB_ADDR";
			while ((oneLine = br.readLine()) != null) {
				if (oneLine.indexOf(listenPattern) != -1) {
					replacedLine = oneLine.replace(listenPattern, listenAddress+":"+Constants.SER_PORT);					
				} else if (oneLine.indexOf(pubPattern) != -1) {
					replacedLine = oneLine.replace(pubPattern, pubAddress);
				} else if (oneLine.indexOf(cassPattern) != -1) {
					replacedLine = oneLine.replace(cassPattern, cassAddresses);
				} else if (oneLine.indexOf(relayPattern) != -1) {
					replacedLine = oneLine.replace(relayPattern, relayAddresses);
				} else if (oneLine.indexOf(conference1Pattern) != -1) {
					replacedLine = oneLine.replace(conference1Pattern, confAddrList.get(conf1)+":"+Constants.conferencePort);
				} else if (oneLine.indexOf(conference2Pattern) != -1) {
					replacedLine = oneLine.replace(conference2Pattern, confAddrList.get(conf2)+":"+Constants.conferencePort);
				} else if (oneLine.indexOf(lbPattern) != -1) {
					// The chosen balancer's address is inserted without a port.
					replacedLine = oneLine.replace(lbPattern, lbAddress);
				}
				else {
					replacedLine = oneLine;
				}
				bw.write(replacedLine + "\n");
			}
			
			bw.close();
			br.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (PatternSyntaxException e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Build SER load balancer configuration file for multiregion system
	 * @param fileName
	 * @param listenAddress
	 * @param pubAddress
	 */
	public void buildLbConfigFile(String fileName, String listenAddress, String pubAddress)
	{
		try {
			File configTemplateFile = new File(Constants.localConfDir + Constants.lbConfigFileName + Constants.templateExtension);
			FileReader readStream = new FileReader(configTemplateFile);
			BufferedReader br = new BufferedReader(readStream);
			File configFile = new File(fileName);
			FileWriter writeStream = new FileWriter(configFile, false);
			BufferedWriter bw = new BufferedWriter(writeStream);
			
			String oneLine = null;
			String replacedLine = null;
			String listenPattern = "LISTEN_ADDR";
			String pubPattern = "PUBLIC_ADDR";
			while ((oneLine = br.readLine()) != null) {
				if (oneLine.indexOf(listenPattern) != -1) {
					// Unlike the SER config, the balancer's listen address is inserted without a
					// port.
					replacedLine = oneLine.replace(listenPattern, listenAddress);
				} else if (oneLine.indexOf(pubPattern) != -1) {
					replacedLine = oneLine.replace(pubPattern, pubAddress);
				} else {
					replacedLine = oneLine;
				}
				bw.write(replacedLine + "\n");
			}
			
			bw.close();
			br.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (PatternSyntaxException e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Given a list of relay addresses, return a string of the list
	 * @param relayAddrList
	 * @return
	 */
	private String buildRelayString(ArrayList<String> relayAddrList) 
	{
		// A null accumulator marks the first element, and an empty list returns null, which
		// buildSerConfigFile treats as no relays.
		String relayAddresses = null;
		for (String privAddr: relayAddrList) {
			if (relayAddresses == null) {
				relayAddresses = "udp:" + privAddr + ":" + Constants.relayPort;
			} else {
				relayAddresses += " udp:" + privAddr + ":" + Constants.relayPort;
			}
		}
		
		return relayAddresses;
	}
	
	/**
	 * Given a list of Cassandra addresses, return a string of the list
	 * @param cassAddrList
	 * @return
	 */
	private String buildCassString(ArrayList<String> cassAddrList) 
	{
		String cassAddresses = null;
		for (String privAddr: cassAddrList) {
			if (cassAddresses == null) {
				cassAddresses = privAddr + ":" + Constants.cassPort;
			} else {
				cassAddresses += "," + privAddr + ":" + Constants.cassPort;
			}
		}
		
		return cassAddresses;
	}
	
	/**
	 * Build Asterisk sip.conf file on ASTVM
	 * @param fileName
	 * @param pubAddress
	 */
	public void buildAsteriskSipConfigFile(String fileName, String pubAddress)
	{
		try {
			File configTemplateFile = new File(Constants.localConfDir + Constants.astSipConfigFileName + Constants.templateExtension);
			FileReader readStream = new FileReader(configTemplateFile);
			BufferedReader br = new BufferedReader(readStream);
			File configFile = new File(fileName);
			FileWriter writeStream = new FileWriter(configFile, false);
			BufferedWriter bw = new BufferedWriter(writeStream);
			
			String oneLine = null;
			String replacedLine = null;
			String pubPattern = "ASTERISK_PUB_ADDR";
			while ((oneLine = br.readLine()) != null) {
				// Every occurrence of the public-address placeholder on the line is replaced; all
				// other lines pass through unchanged.
				if (oneLine.indexOf(pubPattern) != -1) {
					replacedLine = oneLine.replace(pubPattern, pubAddress);					
				} else {
					replacedLine = oneLine;
				}
				bw.write(replacedLine + "\n");
			}
			
			// Closing flushes the buffered writer; if the writer is not closed, the tail of the
			// generated file may never reach disk.
			bw.close();
			br.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (PatternSyntaxException e2) {
			e2.printStackTrace();
		}		
	}
}
