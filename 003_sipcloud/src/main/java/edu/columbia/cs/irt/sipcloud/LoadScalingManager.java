/*
 * Runs as a background thread that keeps a shared list of cloud VMs and launches, configures,
 * stops and terminates them. init fills vmList from the cloud account. run then starts a
 * LoadMonitor over that list and polls the command queue fed by putCommand, restarting the monitor
 * whenever getCommand yields a command. The static helpers all work on the same static fields
 * (aws, vmList, cassandraSeed, fHandler, dnsHandler), so init must have run first. Launching a VM
 * always takes the same path: aws.addInstance, add it to vmList, then startProcess writes and
 * uploads its config over SSH and starts its service, and finally the load balancers' dispatch
 * lists or DNS are refreshed as the type requires.
 */
package edu.columbia.cs.irt.sipcloud;

import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.ec2.model.InstanceType;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoadScalingManager extends Thread {
	/**
	 * Checked by run's loop on each pass; volatile so that a write from another thread, as Main
	 * does, is seen here.
	 */
	volatile boolean keepRunning = true;
	static AwsCenter aws;
	/**
	 * Every VM the manager knows about, across all regions; shared without locking by the
	 * LoadMonitor and all the static methods.
	 */
	static ArrayList<VmElement> vmList;
	static LoadMonitor monitor;
	/**
	 * The first Cassandra node launched while no seed exists; startProcess dereferences it for
	 * cassandra and ser launches, so it must be set before those run.
	 */
	static VmElement cassandraSeed;
	static ConfigFileHandler fHandler;
	static Logger logger;
	static DnsHandler dnsHandler;

	public void init() {
		monitor = null;
		cassandraSeed = null;
		fHandler = new ConfigFileHandler();
		dnsHandler = new DnsHandler();
		
		//Setting logger
		logger = Logger.getLogger("global");
		FileHandler fh = null;
		try {
			fh = new FileHandler(Constants.logFileName, true);
			SimpleFormatter sf = new SimpleFormatter();
			fh.setFormatter(sf);
		} catch (SecurityException e1) {
			e1.printStackTrace();
			// On a log-file failure init returns here, before aws and vmList are created.
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		logger.addHandler(fh);
		aws = new AwsCenter();
		vmList = new ArrayList<VmElement>();
		try {
			aws.init();
			aws.fillVmList(vmList);
		} catch (Exception e) {
			System.err.println("Error trying to get existing instances! Exiting program.");
			e.printStackTrace();
			// Ends the whole JVM, window included, with status 0.
			System.exit(0);
		}
	}

	/**
	 * Polls for a command once a second. A command that passes getCommand only causes a new
	 * LoadMonitor to be built and started over the same vmList.
	 */
	public void run() {
		init();
		monitor = new LoadMonitor(vmList);
		monitor.start();
		ScaleCommand cmd = null;
		while (keepRunning) {
			try {
				// getCommand also returns null for a command it consumed but rejected, so both
				// cases just sleep one second.
				if((cmd=getCommand())==null){
					Thread.sleep(1000);
					continue;
				}
				if (cmd.command.equals("Add Proxy") || cmd.command.equals("Add Load Balancer") || cmd.command.equals("Remove Proxy") || cmd.command.equals("Remove Load Balancer")) {
					//these commands are not acted on yet
				}
				// The old monitor is only flagged to stop; nothing waits for it to finish before
				// the new one starts.
				monitor.keepRunning = false;
				monitor = new LoadMonitor(vmList);
				monitor.start();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Stops whichever monitor is current once keepRunning has been cleared.
		monitor.keepRunning = false;
	}

	
	/**
	 * Tags the instance, then, by type, builds a local config file, picks the remote path and a
	 * shell start command. If a command was chosen and SSH connects, it uploads the file, runs the
	 * command and sets processRunning. An unknown type is still tagged but gets no command, so
	 * processRunning is left as it was.
	 */
	public static void startProcess(VmElement e){
		String type = e.type;
		
		String runCmd = null;
		aws.tagInstance(e);
		String localFileName = null, remoteFileName = null;
		if (type.compareTo("cassandra") == 0) {
			// A node in the seed's region reaches the seed on its private address, and a node in
			// another region on its public one; the seed itself is then given its own public
			// address.
			String seedAddr = (e.region.compareTo(cassandraSeed.region) == 0) ? cassandraSeed.privAddr : cassandraSeed.pubAddr;
			if(e.isSeed){
				seedAddr = cassandraSeed.pubAddr;
			}
			
			localFileName = Constants.cassConfigFileName;
			remoteFileName = Constants.remoteCassConfigDirPath + Constants.cassConfigFileName;
			runCmd = "./apache-cassandra-1.0.8/bin/cassandra; sleep 100; apache-cassandra-1.0.8/bin/nodetool -h " + e.privAddr + " setcachecapacity SER credentials 200000 10000";
			fHandler.buildCass108ConfigFile(localFileName, seedAddr, e.privAddr, e.pubAddr);
		} else if (type.compareTo("ser") == 0) {			
			localFileName = Constants.serConfigFileName;
			remoteFileName = Constants.remoteSerConfigDirPath + Constants.serConfigFileName;
			String memorySize = "";
			// The extra memory flag is added only for the M1Large instance type; otherwise
			// memorySize stays empty.
			if(Constants.instanceType.equals(InstanceType.M1Large)){
				memorySize = "-m 4096";
			}
			runCmd = ". .bash_profile; cd sip-router; ./ser " + memorySize + " -f ser.cfg; sleep 5; cd ..; ./use_dual_core.sh";
			fHandler.buildSerConfigFile(localFileName, e.region, e.privAddr, e.pubAddr, cassandraSeed.privAddr);
		} else if (type.compareTo("lb") == 0) {			
			localFileName = Constants.lbConfigFileName;
			remoteFileName = Constants.remoteLbConfigDirPath + Constants.lbConfigFileName;
			runCmd = ". .bash_profile; cd sip-router; ./ser -f ser-lb.cfg; sleep 5; cd ..; ./use_dual_core.sh";
			fHandler.buildLbConfigFile(localFileName, e.privAddr, e.pubAddr);
		} else if (type.compareTo("relay") == 0) {	
			// relay has no config file, so localFileName and remoteFileName stay null on this
			// path.
			runCmd = "sudo rtpproxy/bin/rtpproxy -u rtpproxy -A " + e.pubAddr + " -l " + e.privAddr + " -s udp:*:" + Constants.relayPort + " 2>&1; echo \"hello\"";
		} else if (type.compareTo("conf") == 0) {
			localFileName = Constants.localConfDir + Constants.astSipConfigFileName;
			remoteFileName = Constants.remoteAstConfigDirPath + Constants.astRemoteSipConfigFileName;
			runCmd = "cd /etc/asterisk/; echo \"[conference]\" | cat >> extensions.conf; echo \"exten => _XXX,1,Answer\" | cat >> extensions.conf; echo \"exten => _XXX,n,MeetMe(,1cdM)\" | cat >> extensions.conf; echo \"exten => _XXX,n,Hangup\" | cat >> extensions.conf; /etc/init.d/asterisk restart";
			fHandler.buildAsteriskSipConfigFile(localFileName, e.pubAddr);
		} else {
			System.out.println("Unknown instance type! Do nothing.");
		}
		
		if(runCmd != null){
			SshClient sshclient = new SshClient(e.pubAddr);
			if(type.compareTo("conf") == 0){
				sshclient.setUser(Constants.confSshUser);	//user for Asterisk image is different
			}
			if (sshclient.testConnection()) {
				sshclient.uploadFile(localFileName, remoteFileName);			
				System.out.println("Remotely executing:\n" + runCmd);
				if(type.compareTo("relay") == 0 || type.compareTo("conf") == 0){
					sshclient.exec(runCmd, true);
				} else {
					sshclient.exec(runCmd);
				}
				// Set once the connection test passes and exec has been called; exec's own outcome
				// is not checked.
				e.processRunning = true;
			}
		}
		
	}
	
	/**
	 * Runs only against the seed, over its public address, while the client scripts are pointed at
	 * its private address.
	 */
	private static void configureNewCassandraKeyspace(VmElement seed) {
		String runCmd = ". .bash_profile; cd cass-client; ./create_ser_keyspace2 " + seed.privAddr + "; ./adduser.sh zebra " + Constants.sipDomain + " " + seed.privAddr + "; ./adduser.sh aardvark " + Constants.sipDomain + " " + seed.privAddr;
		SshClient sshclient = new SshClient(seed.pubAddr);
		if (sshclient.testConnection()) {
			System.out.println("Remotely executing:\n" + runCmd);
			sshclient.exec(runCmd);
		}
	}
	
	/**
	 * Writes the update statement into a file in the remote home directory, then feeds it to
	 * cassandra-cli against the seed's SER keyspace; for example, replicationFactor 2 writes
	 * replication_factor:2.
	 */
	private static void updateCassReplicationFactor(VmElement seed, int replicationFactor){
		String runCmd = ". .bash_profile; echo \"update keyspace SER with strategy_options={replication_factor:" + replicationFactor + "}\" > update_rep_factor.txt; apache-cassandra-1.0.8/bin/cassandra-cli -h " + seed.privAddr + " -k SER -f ~/update_rep_factor.txt";
		SshClient sshclient = new SshClient(seed.pubAddr);
		if (sshclient.testConnection()) {
			System.out.println("Remotely executing:\n" + runCmd);
			sshclient.exec(runCmd);
		}
	}
	
	private static void repairCassandraKeyspace() {
		String runCmd = null;
		// Each cassandra VM in vmList, in any region, is repaired in turn over its own SSH
		// session.
		for (VmElement e : vmList) {
			if (e.type.compareTo("cassandra") == 0) {
				runCmd = ". .bash_profile; apache-cassandra-1.0.8/bin/nodetool -h " + e.privAddr + " repair SER";
				SshClient sshclient = new SshClient(e.pubAddr);
				if (sshclient.testConnection()){
					System.out.println("Remotely executing:\n" + runCmd);
					sshclient.exec(runCmd);
				}
			}
		}
	}
	
	//returns the number of Cassandra VMs
	private static int cassClusterSize(){
		// Counts across all regions, not only the one being started.
		int i = 0;
		for(VmElement e : vmList){
			if(e.type.compareTo("cassandra") == 0){
				i++;
			}
		}
		return i;
	}
	
	/**
	 * The order matters. DNS for the region's LBs is cleared first. The first addNewCassandra
	 * becomes the seed if none exists and sets up the keyspace. The replication factor is then set
	 * to the total number of Cassandra VMs, and each node is repaired. Starting from an empty list
	 * this gives two nodes with replication factor 2.
	 */
	public static void startNewCluster(String region) {
		clearDNS(region);
		addNewCassandra(region);	//first cass node is seed
		addNewCassandra(region);
		updateCassReplicationFactor(cassandraSeed, cassClusterSize());
		repairCassandraKeyspace();
	}

	//returns true when the upload succeeded, false otherwise
	public static boolean uploadDispatchListFile(String host){
		boolean status = false;
		SshClient sshclient = new SshClient(host);
		if (sshclient.testConnection()) {
			// status stays false when the SSH connection test fails.
			status = sshclient.uploadFile(Constants.dispatchListFileName, Constants.remoteLbConfigDirPath + Constants.dispatchListFileName);			
		}
		return status;
	}
	
	public static void updateAllDispatchList(String region){
		for(VmElement e : vmList){
			if(e.type.compareTo("lb") == 0 && e.region.compareTo(region) == 0){
				if(uploadDispatchListFile(e.pubAddr) == false){
					System.err.println("Upload dispatch file to " + e.pubAddr + " failed!");
				} else {
				//call mi_reload to lb
					SshClient sshclient = new SshClient(e.pubAddr);
					// After a successful upload, ds_reload is sent through the sercmd control
					// socket on port 20460 so that the LB rereads the list; a failed upload skips
					// the reload for that LB only.
					String configCmd = ". .bash_profile; cd sip-router/utils/sercmd; ./sercmd -s tcp:" + e.privAddr + ":20460 mi ds_reload";
					if (sshclient.testConnection()) {
						sshclient.exec(configCmd);
					}				
					System.out.println("---------------- Updated dispatcher list on " + e.pubAddr + " --------------");
				}
			}
		}
	}
	
	public static void inactivateProxy(VmElement ser){
		for (VmElement e : vmList) {
			if (e.type.compareTo("lb") == 0 && e.region.compareTo(ser.region) == 0) {
				SshClient sshclient = new SshClient(e.pubAddr);
				// Sets this ser's SIP URI to state i in the dispatcher of every LB in its region.
				String configCmd = ". .bash_profile; cd sip-router/utils/sercmd; ./sercmd -s tcp:" + e.privAddr + ":20460 mi ds_set_state i 1 sip:" + ser.privAddr + ":" + Constants.SER_PORT;
				if (sshclient.testConnection()) {
					sshclient.exec(configCmd);
				}
			}
		}
	}
	
	public static void addNewProxy(String region) {
		System.out.println("MAIN: addProxy called!");
		// Both times are logged in UTC; the gap between the two entries covers launch, start and
		// LB reconfiguration.
		Date startDate = new Date();
		DateFormat df = DateFormat.getDateTimeInstance();
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		logger.info("Proxy start decision granted: " + df.format(startDate) + "  -------------  ");
		
		VmElement ser = aws.addInstance(region, "ser");
		// Added to vmList before reconfigureLB, so the rebuilt dispatch list includes it.
		vmList.add(ser);
		startProcess(ser);	
		reconfigureLB(region);
		
		Date launchDate = new Date();
		logger.info("Proxy launch time: " + df.format(launchDate) + ser.instanceID + " --------------- ");
	}
	
	public static void removeRandomProxy(String region){
		System.out.println("MAIN: removeProxy called!");
		
		//selects the first ser instance of the region and takes it out of the list
		VmElement ser = null;
		// Takes the first ser of the region in vmList order. The break right after remove stops
		// the for-each from advancing over the modified list, which would throw
		// ConcurrentModificationException.
		for(VmElement e : vmList){
			if(e.type.compareTo("ser") == 0 && e.region.compareTo(region) == 0){
				vmList.remove(e);
				ser = e;
				break;
			}
		}
		if(ser == null){
			System.err.println("No SER instance found in region " + region + ": nothing to remove.");
			return;
		}
		
		System.err.println("Will remove SER instance ID: " + ser.instanceID + "...");
		Date startDate = new Date();
		DateFormat df = DateFormat.getDateTimeInstance();
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		logger.info("Proxy remove time: " + df.format(startDate) + "  -------------  " + ser.instanceID);
		// The proxy is already out of vmList, so the later reconfigureLB leaves it out of the
		// dispatch file; this call marks it on the LBs first.
		inactivateProxy(ser);
		
		//wait for shrinking the ser instance
		try {
			// Waits 100000 ms, that is 100 seconds, between inactivation and termination.
			Thread.sleep(100000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		aws.removeInstance(ser);
		reconfigureLB(ser.region);
	}
	
	private static void reconfigureLB(String region) {
		//re-construct the dispatch file
		if(!fHandler.createDispatchListFile(region, vmList)){
			System.out.println("Something wrong with dispatcher list file. Run LB instance manually!");
			return;
		}
		//call update procedure for all LBs in the region
		updateAllDispatchList(region);
	}
	
	public static void addNewLB(String region) {
		System.out.println("MAIN: addNewLB called!");
		VmElement lb = aws.addInstance(region, "lb");
		vmList.add(lb);
		
		//upload dispatch file
		if(!uploadDispatchListFile(lb.pubAddr)){
			System.out.println("Cannot upload dispatch file. Maybe you're starting a cluster? If not, upload it manually!");
			aws.tagInstance(lb);
		} 
		startProcess(lb);
		
		// The DNS record name is derived from the LB's public address and registered with
		// SER_PORT.
		String name = dnsHandler.nameOfLB(lb.pubAddr);
		dnsHandler.addLb(name, lb.pubAddr, Constants.SER_PORT);
	}

	public static void removeLB() {
		System.out.println("MAIN: removeLB called!");
	}
	
	public static void removeCassandra() {
		System.out.println("MAIN: removeLB called!");
	}	

	/**
	 * Filled by putCommand and drained only by getCommand; both are synchronized on the class, so
	 * the dedup in getCommand sees no concurrent put.
	 */
	static ConcurrentLinkedQueue<ScaleCommand> commands = new ConcurrentLinkedQueue<ScaleCommand>();

	public static synchronized void putCommand(ScaleCommand command) {
		commands.add(command);
	}

	/**
	 * Takes the head command and drops any directly following entries with the same command
	 * string, whatever their nthInstance. Proxy and LB commands are then checked against counts
	 * across all regions, and a rejected command is lost because it has already been polled.
	 * Example: with 2 ser VMs, Add Proxy with nthInstance 3 is returned, Add Proxy with
	 * nthInstance 2 yields null, and Remove Proxy with nthInstance 2 yields null.
	 */
	public static synchronized ScaleCommand getCommand() {
		//uniq the commands in the queue
		ScaleCommand newCommand = commands.poll();
		if(newCommand == null){
			return null;
		}
		while(commands.peek() != null && commands.peek().command.equals(newCommand.command)){
			commands.poll();
		}
		
		//check the number of VMs
		if(newCommand.command.compareTo("Add Proxy") == 0 || newCommand.command.compareTo("Remove Proxy") == 0){
			int i = 0;
			for (VmElement e : vmList) {
				if (e.type.compareTo("ser") == 0) {
					i++;
				}
			}
			if(newCommand.command.equals("Add Proxy") && i >= newCommand.nthInstance)
				return null;
			else if(newCommand.command.equals("Remove Proxy") && i <= newCommand.nthInstance)
				return null;
		}
		//check the number of LBs
		if(newCommand.command.equals("Add Load Balancer")||newCommand.command.equals("Remove Load Balancer")){
			int i = 0;
			for (VmElement e : vmList) {
				if (e.type.compareTo("lb") == 0) {
					i++;
				}
			}
			if(newCommand.command.equals("Add Load Balancer") && i >= newCommand.nthInstance)
				return null;
			else if(newCommand.command.equals("Remove Load Balancer") && i <= newCommand.nthInstance)
				return null;
			return newCommand;
		}
		return newCommand;
	}
	
	public static void addNewVms(String region, boolean[] selectedVms) {
		// Walks the indices from last to first. Each start sits in its own try, so one failure is
		// printed and the remaining selections still run.
		for (int i = selectedVms.length - 1; i >= 0; i--) {
			if (selectedVms[i]) {
				try {
				switch (Constants.VmTypes.getVmType(i)) {
				case PROXY:
					addNewProxy(region);
					System.out.println("Start PROXY");
					break;
				case LB:
					addNewLB(region);
					System.out.println("Start LB");
					break;
				case DB:
					addNewCassandra(region);
					System.out.println("Start DB");
					break;
				case RELAY:
					addNewRelay(region);
					System.out.println("Start RELAY");
					break;
				case CONFERENCE:
					addNewConference(region);
					System.out.println("Start CONFERENCE");
					break;
				default:
					break;
				}
				} catch (Exception e) {
					System.err.println(e);
				}
			}
		}
	}


	private static void addNewConference(String region) {
		VmElement conf = aws.addInstance(region, "conf");
		vmList.add(conf);
		startProcess(conf);	
	}

	private static void addNewRelay(String region) {
		VmElement relay = aws.addInstance(region, "relay");
		vmList.add(relay);
		startProcess(relay);	
	}

	/**
	 * The first node created while cassandraSeed is null becomes the seed, and only the seed gets
	 * keyspace setup after its service starts. The security group is updated before startProcess
	 * contacts the node.
	 */
	private static void addNewCassandra(String region) {
		VmElement cass = aws.addInstance(region, "cassandra");
		if (cassandraSeed == null) {
			cass.isSeed = true;
			cassandraSeed = cass;
		}
		vmList.add(cass);
		aws.updateSecurityGroup(cass);
		
		startProcess(cass);
		
		if(cass.isSeed){
			configureNewCassandraKeyspace(cass);
		}
	}

	/**
	 * Removes DNS entries first, then terminates every instance in the region and drops it from
	 * vmList. cassandraSeed is cleared when it was among them.
	 */
	public static void stopCluster(String region) {
		// Must run before the loop below, because it finds the region's LBs in vmList and the loop
		// removes them.
		clearDNS(region);
		// Uses an explicit iterator so that it.remove can drop entries during traversal.
		for (Iterator<VmElement> it = vmList.iterator(); it.hasNext();) {
			VmElement e = it.next();
			if (e.region.compareTo(region) == 0) {
				aws.removeInstance(e);
				it.remove();
			}
		}
		if(!vmList.contains(cassandraSeed)){
			cassandraSeed = null;
		}
	}
	
	private static void clearDNS(String region) {
		for (VmElement e : vmList) {
			if (e.type.compareTo("lb") == 0 && e.region.compareTo(region) == 0) {
				clearDNS(e);
			}
		}
	}	

	private static void clearDNS(VmElement lb) {
		String name = dnsHandler.nameOfLB(lb.pubAddr);
		dnsHandler.removeLb(name);
	}
	
	public static ArrayList<String> getPrivAddresses(String region, String type) {
		ArrayList<String> privAddrList = new ArrayList<String>();
		// Returns an empty list when no VM matches both type and region.
		for (VmElement e : vmList) {
			if (e.type.compareTo(type) == 0 && e.region.compareTo(region) == 0) {
				privAddrList.add(e.privAddr);
			}
		}
		return privAddrList;
	}
	
	public static String getPubAddressFromPrivateAddress(String privAddress){
		String pubAddr = null;
		// There is no break, so if several VMs share the private address the last one wins; null
		// when none matches.
		for(VmElement e : vmList){
			if(e.privAddr.compareTo(privAddress) == 0){
				pubAddr = e.pubAddr;
			}
		}
		return pubAddr;
	}
	
	public static void stopInstance(String comboSelection) {
		// The first space-separated field is the instance ID, as in the strings built by
		// makeListOfInstances.
		String[] fields = comboSelection.split(" ");
		String instanceID = fields[0];
		stopInstanceUsingID(instanceID);
	}

	public static void stopInstanceUsingID(String instanceID) {
		String stopCmd = null;
		
		//find the target VM (variable "vmList" is the global variable for all VMs)
		VmElement selected = null;
		for(VmElement e : vmList){
			if(e.instanceID.compareTo(instanceID) == 0){
				selected = e;
				break;
			}
		}
		if(selected == null){
			System.err.println("InstanceID " + instanceID + " is not found in VmList: cannot stop instance.");
			return;
		}
		// lb and ser both run the ser binary, so both kill it; any other type gets no command and
		// nothing happens.
		if(selected.type.compareTo("cassandra") == 0){
			stopCmd = "killall java";
		} else if(selected.type.compareTo("relay") == 0){
			stopCmd = "sudo killall rtpproxy";
		} else if(selected.type.compareTo("conf") == 0){
			stopCmd = "killall asterisk";
		} else if(selected.type.compareTo("lb") == 0){
			stopCmd = "killall ser";
		} else if(selected.type.compareTo("ser") == 0){
			stopCmd = "killall ser";
		}
		
		if(stopCmd != null){
		//login to the node and remotely run the command
			SshClient sshclient = new SshClient(selected.pubAddr);
			if(selected.type.compareTo("conf") == 0){
				sshclient.setUser(Constants.confSshUser);	//user for Asterisk image is different
			}
			if (sshclient.testConnection()) {
				System.out.println("Remotely executing:\n" + stopCmd);
				if(selected.type.compareTo("relay") == 0){
					sshclient.exec(stopCmd, true);
				} else {
					sshclient.exec(stopCmd);
				}
				// Only after a passing connection test is the VM marked stopped and its LB or DNS
				// wiring updated; it stays in vmList either way.
				selected.processRunning = false;
				reconfigureAfterInstanceFailure(selected);
			}
		}
	}
	
	public static void terminateInstanceUsingID(String instanceID) {
		System.err.println("Now VM " + instanceID + " will terminated.");
		VmElement selected = null;
		for(VmElement e : vmList){
			if(e.instanceID.compareTo(instanceID) == 0){
				selected = e;
				break;
			}
		}
		if(selected == null){
			System.err.println("InstanceID " + instanceID + " is not found in VmList: cannot terminate instance.");
			return;
		}
		// The instance is removed in AWS before it is dropped from vmList; then, as for a stopped
		// instance, a load balancer loses its DNS record and a ser its place in the dispatch list.
		aws.removeInstance(selected);
		vmList.remove(selected);
		reconfigureAfterInstanceFailure(selected);
	}

	/**
	 * Re-configures the instance as startProcess configures it: config file rebuilt from its
	 * template, uploaded, service started again.
	 */
	public static void reconfigInstanceUsingID(String instanceID) {
		System.out.println("Now re-configure the VM " + instanceID);	
		VmElement selected = null;
		for(VmElement e : vmList){
			if(e.instanceID.compareTo(instanceID) == 0){
				selected = e;
				break;
			}
		}
		if(selected == null){
			System.err.println("InstanceID " + instanceID + " is not found in VmList: cannot re-configure instance.");
			return;
		}
		startProcess(selected);
	}
	
	/**
	 * An lb loses its DNS record, and a ser triggers a rebuild of its region's dispatch list from
	 * vmList; other types change nothing.
	 */
	private static void reconfigureAfterInstanceFailure(VmElement failedVm){
		if(failedVm.type.compareTo("lb") == 0){
			clearDNS(failedVm);
		} else if(failedVm.type.compareTo("ser") == 0){
			//re-construct the dispatch file
			reconfigureLB(failedVm.region);
		}
	}
	
	//one item per VM: "instanceID type pubAddr privAddr region isSeed processRunning"
	public static String[] makeListOfInstances(){
		// vmList is null until init has run, so callers get an empty array instead.
		if(vmList == null){
			return new String[0];
		}
		String[] list = new String[vmList.size()];
		int i = 0;
		for(VmElement e : vmList){
			list[i] = e.instanceID + " " + e.type + " " + e.pubAddr + " " + e.privAddr + " " + e.region + " " + e.isSeed + " " + e.processRunning;			
			i++;
		}
		return list;
	}

	public static ArrayList<List<Datapoint>> getVMStatistic(String instanceID) {
		// Delegates to AwsCenter by instance ID without consulting vmList.
		return aws.getVMStatistic(instanceID);
	}

}
