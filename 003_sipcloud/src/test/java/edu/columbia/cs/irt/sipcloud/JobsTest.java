/*
 * Drives the manager's jobs end to end, in a fixed order, on one shared cloud started before all
 * tests. Constants are pointed at its endpoints, a fresh key and a short boot time. Most tests run
 * a job through UIWaitingThread, and each test checks instance tags, files uploaded to and
 * commands run on each VM, DNS rows in the database and the shared vmList. Each test builds on
 * what earlier ones left: the ser from the first, the seed in the west, the VMs launched in the
 * east.
 */
package edu.columbia.cs.irt.sipcloud;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import edu.columbia.cs.irt.sipcloud.gui.UIWaitingThread;
import standin.sipcloud.StandInCloud;
import standin.sipcloud.StandInVm;

/**
 * One test a job of the manager, driven as the window drives it, through UIWaitingThread,
 * against the stand-in cloud and MariaDB. The jobs run in order on one cloud, as a user would run
 * them: the cluster started in the west gives the seed that the database launched in the east
 * uses. The View Status dialog needs a display (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {

	/**
	 * Port the cloud's VMs take SSH on; copied into Constants.sshPort so SshClient connects there.
	 */
	static final int SSH_PORT = 2222;
	/**
	 * Static so the key file and the VMs' folders last through all ordered tests.
	 */
	@TempDir
	static Path dir;
	static StandInCloud cloud;
	/**
	 * The ser instance created in the first test; later tests expect it in dispatcher lists and
	 * read its statistics and dialog.
	 */
	static StandInCloud.Instance runningSer;

	@BeforeAll
	static void startCloud() throws Exception {
		Path key = dir.resolve("key.pem");
		// A new RSA key each run, used by every SSH connection through Constants.privKeyFile.
		KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(key.toString());
		cloud = new StandInCloud(SSH_PORT, dir.resolve("vms"));
		cloud.start(0);
		// The endpoints the manager reads from Constants are pointed at this cloud before any job
		// runs.
		Constants.ec2UsEast = cloud.endpoint(StandInCloud.EAST);
		Constants.ec2UsWest = cloud.endpoint(StandInCloud.WEST);
		Constants.cloudWatchEndpoint = cloud.cloudWatchEndpoint();
		Constants.sshPort = SSH_PORT;
		Constants.privKeyFile = key.toString();
		Constants.vmBootTime = 100;
	}

	@AfterAll
	static void stopCloud() throws Exception {
		cloud.stop();
	}

	/**
	 * Sets the job kind and arguments as the window does, then waits up to 15 minutes; a thread
	 * still alive after that fails the test instead of leaving a half-done job for the next one.
	 */
	static void runJob(int jobKind, String argument, boolean[] vms) throws InterruptedException {
		UIWaitingThread thread = new UIWaitingThread("job");
		thread.setJobKind(jobKind);
		thread.setStringArgument(argument);
		thread.setBooleanArrayArgument(vms);
		thread.start();
		thread.join(15 * 60 * 1000);
		assertFalse(thread.isAlive());
	}

	/**
	 * List order is kept, so get(0) is the earliest listed VM of that type and region.
	 */
	static List<VmElement> ofType(String type, String region) {
		List<VmElement> found = new ArrayList<VmElement>();
		for (VmElement e : LoadScalingManager.vmList) {
			if (e.type.equals(type) && e.region.equals(region)) {
				found.add(e);
			}
		}
		return found;
	}

	/** An instance running in the east, listed as the manager lists one it launched. */
	static VmElement listedInEast(String type) throws Exception {
		StandInCloud.Instance i = cloud.runInstance(StandInCloud.EAST, "ami-1", "t1.micro");
		VmElement e = new VmElement();
		e.type = type;
		e.region = Constants.ec2UsEast;
		e.instanceID = i.id;
		e.pubAddr = i.pubAddr;
		e.privAddr = i.privAddr;
		// Added to vmList directly, without tags or configuration, so terminate and stop can be
		// tried on it alone.
		LoadScalingManager.vmList.add(e);
		return e;
	}

	static StandInVm vm(VmElement e) {
		return cloud.instance(e.instanceID).vm;
	}

	static String uploaded(VmElement e, String remotePath) throws Exception {
		return Files.readString(vm(e).file(remotePath));
	}

	static String lastCommand(VmElement e) {
		List<String> commands = vm(e).commands();
		return commands.get(commands.size() - 1);
	}

	/**
	 * Queries the table directly, not through MysqlConnector; null when no row has the name.
	 */
	static String dnsAddress(String name) throws Exception {
		try (Connection c = DriverManager.getConnection(Constants.dbUrl, Constants.dbUser, Constants.dbPassword);
				PreparedStatement s = c.prepareStatement("SELECT address FROM lb_records WHERE name = ?")) {
			s.setString(1, name);
			ResultSet r = s.executeQuery();
			return r.next() ? r.getString(1) : null;
		}
	}

	@Test
	@Order(1)
	void initListsRunningTaggedInstancesOnly() throws Exception {
		// Four instances: a running ser, a running untagged one, a terminated relay and a running
		// lb in the west; init must list the ser and the lb, in that order, and nothing else.
		runningSer = cloud.runInstance(StandInCloud.EAST, "ami-1", "t1.micro");
		runningSer.tags.put("Type", "ser");
		cloud.runInstance(StandInCloud.EAST, "ami-1", "t1.micro");
		StandInCloud.Instance gone = cloud.runInstance(StandInCloud.WEST, "ami-1", "t1.micro");
		gone.tags.put("Type", "relay");
		cloud.terminate(gone);
		StandInCloud.Instance lb = cloud.runInstance(StandInCloud.WEST, "ami-1", "t1.micro");
		lb.tags.put("Type", "lb");

		new LoadScalingManager().init();

		assertEquals(2, LoadScalingManager.vmList.size());
		VmElement ser = LoadScalingManager.vmList.get(0);
		assertEquals(runningSer.id, ser.instanceID);
		assertEquals(Constants.ec2UsEast, ser.region);
		assertEquals(runningSer.pubAddr, ser.pubAddr);
		assertEquals(runningSer.privAddr, ser.privAddr);
		// A listed ser is marked as running its process.
		assertTrue(ser.processRunning);
		assertEquals("lb", LoadScalingManager.vmList.get(1).type);
		assertEquals(Constants.ec2UsWest, LoadScalingManager.vmList.get(1).region);
		// No cassandra node exists yet, so there is no seed.
		assertNull(LoadScalingManager.cassandraSeed);
	}

	@Test
	@Order(2)
	void startClusterLaunchesTwoCassandraNodesTheFirstTheSeed() throws Exception {
		// Starts the cluster in the west; this job takes no VM choice, hence null.
		runJob(Constants.UIThreadJob_LB_StartCluster, Constants.ec2UsWest, null);

		List<VmElement> nodes = ofType("cassandra", Constants.ec2UsWest);
		assertEquals(2, nodes.size());
		VmElement seed = nodes.get(0), other = nodes.get(1);
		assertTrue(seed.isSeed);
		assertFalse(other.isSeed);
		assertSame(seed, LoadScalingManager.cassandraSeed);
		assertEquals("true", cloud.instance(seed.instanceID).tags.get("Seed"));
		assertEquals("false", cloud.instance(other.instanceID).tags.get("Seed"));
		assertEquals("cassandra", cloud.instance(other.instanceID).tags.get("Type"));

		String yaml = "/home/ec2-user/apache-cassandra-1.0.8/conf/cassandra.yaml";
		// The seed names its own public address as seed; the other node, in the same region, names
		// the seed's private address.
		assertTrue(uploaded(seed, yaml).contains("\"" + seed.pubAddr + "\"\nlisten_address: " + seed.privAddr));
		assertTrue(uploaded(other, yaml).contains("\"" + seed.privAddr + "\"\nlisten_address: " + other.privAddr));
		List<String> seedCommands = vm(seed).commands();
		// On the seed, cassandra starts first, then the keyspace is created, then a command with
		// replication_factor:2 runs; repair comes last on both nodes.
		assertTrue(seedCommands.get(0).startsWith("./apache-cassandra-1.0.8/bin/cassandra;"));
		assertTrue(seedCommands.get(1).contains("./create_ser_keyspace2 " + seed.privAddr));
		assertTrue(seedCommands.get(2).contains("replication_factor:2"));
		assertTrue(lastCommand(seed).endsWith("nodetool -h " + seed.privAddr + " repair SER"));
		assertTrue(lastCommand(other).endsWith("nodetool -h " + other.privAddr + " repair SER"));
		// The east region lets the seed's public address in on that port, the address the east
		// node launched next uses to reach the seed.
		assertTrue(cloud.ingressRules.contains("us-east-1: tcp 7000-7000 " + seed.pubAddr + "/32"));
	}

	@Test
	@Order(3)
	void launchVmStartsEachChosenTypeWithItsConfig() throws Exception {
		// Every flag set, so one VM of each type is launched in the east.
		runJob(Constants.UIThreadJob_LB_StartInstance, Constants.ec2UsEast, new boolean[] { true, true, true, true, true });
		String east = Constants.ec2UsEast;
		VmElement conf = ofType("conf", east).get(0);
		VmElement relay = ofType("relay", east).get(0);
		VmElement cass = ofType("cassandra", east).get(0);
		VmElement lb = ofType("lb", east).get(0);
		// get(1): the ser that init listed comes first.
		VmElement ser = ofType("ser", east).get(1);
		for (VmElement e : new VmElement[] { conf, relay, cass, lb, ser }) {
			assertEquals(e.type, cloud.instance(e.instanceID).tags.get("Type"));
			assertTrue(e.processRunning);
		}
		assertEquals("ami-0bfa1d62", cloud.instance(conf.instanceID).imageId);
		assertTrue(uploaded(conf, "/etc/asterisk/sip.conf").contains("externip=" + conf.pubAddr + "\n"));
		assertTrue(lastCommand(conf).endsWith("/etc/init.d/asterisk restart"));
		assertTrue(lastCommand(relay).startsWith("sudo rtpproxy/bin/rtpproxy -u rtpproxy -A " + relay.pubAddr + " -l " + relay.privAddr));
		// a node outside the seed's region reaches the seed by its public address
		assertTrue(uploaded(cass, "/home/ec2-user/apache-cassandra-1.0.8/conf/cassandra.yaml")
				.contains("\"" + LoadScalingManager.cassandraSeed.pubAddr + "\""));
		assertTrue(uploaded(lb, "/home/ec2-user/sip-router/ser-lb.cfg").contains("listen=" + lb.privAddr + "\n"));
		assertEquals(lb.pubAddr, dnsAddress("127-0-0-" + lb.pubAddr.substring(8) + "." + Constants.sipDomain));

		String serCfg = uploaded(ser, "/home/ec2-user/sip-router/ser.cfg");
		// ser.cfg reaches the east cassandra, relay, conf and lb VMs by their private addresses.
		assertTrue(serCfg.contains("listen=" + ser.privAddr + ":5062\n"));
		assertTrue(serCfg.contains("\"" + cass.privAddr + ":9160\""));
		assertTrue(serCfg.contains("\"udp:" + relay.privAddr + ":20679\""));
		assertTrue(serCfg.contains("\"sip:" + conf.privAddr + ":5060\""));
		assertTrue(serCfg.contains("=\"" + lb.privAddr + "\""));
		assertTrue(vm(ser).commands().get(0).contains("./ser  -f ser.cfg"));
		// the load balancer learns both running proxies
		assertEquals("1 sip:" + runningSer.privAddr + ":5062\n1 sip:" + ser.privAddr + ":5062\n",
				uploaded(lb, "/home/ec2-user/sip-router/dispatcher.list"));
		// The upload is followed by a reload command sent to the lb's private address.
		assertTrue(lastCommand(lb).endsWith("tcp:" + lb.privAddr + ":20460 mi ds_reload"));
	}

	@Test
	@Order(4)
	void stopVmStopsTheProxyAndRebuildsTheDispatcherList() throws Exception {
		String east = Constants.ec2UsEast;
		VmElement ser = ofType("ser", east).get(1);
		VmElement lb = ofType("lb", east).get(0);
		String line = null;
		// Picks the line for that instance from the list the window shows, as the job's argument
		// expects; the trailing space keeps one id from matching a longer id.
		for (String l : LoadScalingManager.makeListOfInstances()) {
			if (l.startsWith(ser.instanceID + " ")) {
				line = l;
			}
		}
		runJob(Constants.UIThreadJob_LB_StopInstance, line, null);

		// Stopping a ser kills its process, and the manager marks it not running.
		assertEquals("killall ser", lastCommand(ser));
		assertFalse(ser.processRunning);
		// The rebuilt list holds just the ser from the first test.
		assertEquals("1 sip:" + runningSer.privAddr + ":5062\n", uploaded(lb, "/home/ec2-user/sip-router/dispatcher.list"));
		assertTrue(lastCommand(lb).endsWith("mi ds_reload"));
	}

	@Test
	@Order(5)
	void terminateAndViewStatus() throws Exception {
		VmElement relay = ofType("relay", Constants.ec2UsEast).get(0);
		// Terminating stops the instance in the cloud and removes it from vmList.
		LoadScalingManager.terminateInstanceUsingID(relay.instanceID);
		assertFalse(cloud.instance(relay.instanceID).running());
		assertFalse(LoadScalingManager.vmList.contains(relay));
		// a terminated load balancer loses its DNS record
		VmElement lb = listedInEast("lb");
		// A DNS row is added by hand so that terminate's removal of it can be seen.
		String name = LoadScalingManager.dnsHandler.nameOfLB(lb.pubAddr);
		LoadScalingManager.dnsHandler.addLb(name, lb.pubAddr, "5062");
		assertEquals(lb.pubAddr, dnsAddress(name));
		LoadScalingManager.terminateInstanceUsingID(lb.instanceID);
		assertFalse(cloud.instance(lb.instanceID).running());
		assertNull(dnsAddress(name));

		// A SIP OPTIONS datagram to the ser's port gives Network In a peak at least as large as
		// the message.
		String sip = "OPTIONS sip:" + runningSer.pubAddr + " SIP/2.0\r\nCall-ID: 1\r\n\r\n";
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] b = sip.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(runningSer.pubAddr), 5062));
		}
		// Gives the packet time to be counted before statistics are read.
		Thread.sleep(500);
		ArrayList<List<Datapoint>> stats = LoadScalingManager.getVMStatistic(runningSer.id);
		// Three series: network in, network out and CPU, the last in percent.
		assertEquals(3, stats.size());
		double maxIn = 0;
		for (Datapoint d : stats.get(0)) {
			maxIn = Math.max(maxIn, d.getMaximum());
		}
		assertTrue(maxIn >= sip.length());
		assertFalse(stats.get(1).isEmpty());
		assertEquals("Percent", stats.get(2).get(0).getUnit());
		assertNotNull(stats.get(2).get(0).getAverage());

		// the icon's View Status item opens the dialog. A timer reads it once it is there and closes
		// it a tick later: the first tick may come while open() still waits for the window to map.
		List<String> shown = new ArrayList<String>();
		Display display = Display.getDefault();
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell dialog : display.getShells()) {
					// The dialog has a parent shell, so the top-level shells are skipped.
					if (dialog.getParent() == null) {
						continue;
					}
					if (!shown.isEmpty()) {
						dialog.close();
						return;
					}
					for (Control c : dialog.getChildren()) {
						// Charts come first among the dialog's children, so their titles fill the
						// first three entries; labels sit one level down in composites.
						if (c instanceof ChartComposite) {
							shown.add(((ChartComposite) c).getChart().getTitle().getText());
						} else {
							for (Control label : ((Composite) c).getChildren()) {
								if (label instanceof Label) {
									shown.add(((Label) label).getText());
								}
							}
						}
					}
				}
				// Re-armed until the dialog has been read and closed.
				display.timerExec(200, this);
			}
		});
		// The assertions after this rely on select returning once the timer has closed the dialog.
		WiringTest.select(runningSer, "View Status");
		assertEquals(List.of("Network In", "Network Out", "CPU Utilization"), shown.subList(0, 3));
		assertTrue(shown.contains("Instance " + runningSer.id + " Statistics"));
		assertTrue(shown.contains("Public IP " + runningSer.pubAddr));

		// left alone with no event coming, the dialog fetches its charts' data again after a minute:
		// another thread looks, so that nothing wakes the display
		AtomicReference<Object> before = new AtomicReference<Object>(), after = new AtomicReference<Object>();
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell dialog : display.getShells()) {
					if (dialog.getParent() != null) {
						// The first series of the first chart, Network In, is kept by identity; a
						// refetch that replaces it makes assertNotSame pass.
						TimeSeriesCollection networkIn = (TimeSeriesCollection) ((ChartComposite) dialog.getChildren()[0])
								.getChart().getXYPlot().getDataset();
						before.set(networkIn.getSeries(0));
						new Thread(() -> {
							try {
								// 63 s: past the one-minute refresh, with a few seconds to spare.
								Thread.sleep(63000);
							} catch (InterruptedException e) {
							}
							after.set(networkIn.getSeries(0));
							// SWT widgets may only be touched on the display thread, hence
							// asyncExec for the close.
							display.asyncExec(dialog::close);
						}).start();
						return;
					}
				}
				display.timerExec(200, this);
			}
		});
		WiringTest.select(runningSer, "View Status");
		assertNotNull(after.get());
		assertNotSame(before.get(), after.get());
	}

	@Test
	@Order(6)
	void stopClusterClearsDnsAndTerminatesTheRegion() throws Exception {
		// Taken before the stop, which removes it from vmList.
		VmElement lb = ofType("lb", Constants.ec2UsEast).get(0);
		runJob(Constants.UIThreadJob_LB_StopCluster, Constants.ec2UsEast, null);

		// A new DnsHandler gives the same name for the address, and its row is gone.
		assertNull(dnsAddress(new DnsHandler().nameOfLB(lb.pubAddr)));
		for (VmElement e : LoadScalingManager.vmList) {
			// Each instance still listed runs exactly when it is in the west.
			assertEquals(e.region.equals(Constants.ec2UsWest), cloud.instance(e.instanceID).running(), e.instanceID);
		}
		// the terminated instances leave the list; the seed in the west goes when its cluster stops,
		// though another region still runs
		assertFalse(cloud.instance(lb.instanceID).running());
		assertFalse(LoadScalingManager.vmList.contains(lb));
		VmElement seed = LoadScalingManager.cassandraSeed;
		assertEquals(Constants.ec2UsWest, seed.region);
		// Listed in the east after its cluster stopped; it must survive the west stop, which acts
		// on its own region alone.
		VmElement relay = listedInEast("relay");
		runJob(Constants.UIThreadJob_LB_StopCluster, Constants.ec2UsWest, null);
		assertFalse(cloud.instance(seed.instanceID).running());
		assertEquals(List.of(relay), LoadScalingManager.vmList);
		// The seed is cleared along with its cluster.
		assertNull(LoadScalingManager.cassandraSeed);
	}
}
