/*
 * Checks rules that LoadScalingManager's jobs depend on by driving each part directly:
 * DnsHandler's insert and delete of lb_records rows in the database Constants names,
 * ConfigFileHandler's files built from a VM list, getCommand's filtering of queued ScaleCommands,
 * and LoadMonitor's streak counting against a scripted load source. The tests share static state.
 * LoadScalingManager.vmList and its command queue are reset or cleared by each test that uses
 * them. Constants.dispatchListFileName is pointed at a temp file and then set back. The vm helper
 * builds running VmElements, and addressOf reads a record straight from the table.
 */
package edu.columbia.cs.irt.sipcloud;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the manager's jobs rest on: DNS records in MariaDB (sql/schema.sql loaded), config
 * files built from conf/*.temp, getCommand's filtering and the load monitor's streaks.
 */
class RulesTest {

	/**
	 * Builds a VmElement with processRunning set, so it counts as live unless a test clears the
	 * flag, as the dispatcher-list check does.
	 */
	static VmElement vm(String type, String region, String priv, String pub) {
		VmElement e = new VmElement();
		e.type = type;
		e.region = region;
		e.privAddr = priv;
		e.pubAddr = pub;
		e.processRunning = true;
		return e;
	}

	/**
	 * Reads the row for a name straight from lb_records without going through DnsHandler,
	 * returning "address:port" from the first row, or null when no row matches.
	 */
	static String addressOf(String name) throws Exception {
		try (Connection c = DriverManager.getConnection(Constants.dbUrl, Constants.dbUser, Constants.dbPassword);
				PreparedStatement s = c.prepareStatement("SELECT address, port FROM lb_records WHERE name = ?")) {
			s.setString(1, name);
			ResultSet r = s.executeQuery();
			return r.next() ? r.getString(1) + ":" + r.getString(2) : null;
		}
	}

	@Test
	void dnsRecordIsInsertedAndDeleted() throws Exception {
		DnsHandler dns = new DnsHandler();
		String name = dns.nameOfLB("127.0.0.9");
		assertEquals("127-0-0-9." + Constants.sipDomain, name);
		// Removes any row left by an earlier run so the insert below starts from an empty name;
		// its result is ignored on purpose.
		dns.removeLb(name);
		assertTrue(dns.addLb(name, "127.0.0.9", "5062"));
		assertEquals("127.0.0.9:5062", addressOf(name));
		// A second insert for the same name is expected to fail rather than add a second row.
		assertFalse(dns.addLb(name, "127.0.0.9", "5062"), "a name holds one record");
		// The handler must still work after reconnect, which the remove right after it shows.
		assertTrue(dns.reconnect());
		assertTrue(dns.removeLb(name));
		assertNull(addressOf(name));
		// Removing a name that has no row reports false.
		assertFalse(dns.removeLb(name));
	}

	@Test
	void configFilesAreBuiltFromTemplates(@TempDir Path dir) throws Exception {
		String east = Constants.ec2UsEast;
		// vmList is static and shared with the other tests, so a fresh list is set first; the
		// build methods take no list and read this one.
		LoadScalingManager.vmList = new ArrayList<VmElement>();
		LoadScalingManager.vmList.add(vm("relay", east, "10.0.1.1", "1.1.1.1"));
		LoadScalingManager.vmList.add(vm("relay", east, "10.0.1.2", "1.1.1.2"));
		LoadScalingManager.vmList.add(vm("cassandra", east, "10.0.2.1", "1.1.2.1"));
		LoadScalingManager.vmList.add(vm("cassandra", east, "10.0.2.2", "1.1.2.2"));
		LoadScalingManager.vmList.add(vm("lb", east, "10.0.3.1", "1.1.3.1"));
		LoadScalingManager.vmList.add(vm("conf", east, "10.0.4.1", "1.1.4.1"));
		LoadScalingManager.vmList.add(vm("ser", east, "10.0.5.1", "1.1.5.1"));
		// This west proxy has no relays in its region, which the west.cfg case below depends on.
		LoadScalingManager.vmList.add(vm("ser", Constants.ec2UsWest, "10.9.5.1", "1.9.5.1"));
		ConfigFileHandler handler = new ConfigFileHandler();

		Path ser = dir.resolve("ser.cfg");
		// The expected text shows the private address with port 5062 as listen, the public one as
		// advertised, both east cassandra nodes, both relays, and the region's conf and lb
		// addresses.
		handler.buildSerConfigFile(ser.toString(), east, "10.0.5.1", "1.1.5.1", "10.0.2.1");
		String text = Files.readString(ser);
		assertTrue(text.contains("listen=10.0.5.1:5062\n"));
		assertTrue(text.contains("advertised_address=1.1.5.1\n"));
		assertTrue(text.contains("\"10.0.2.1:9160,10.0.2.2:9160\""));
		assertTrue(text.contains("\"udp:10.0.1.1:20679 udp:10.0.1.2:20679\""));
		// The same conf address is expected twice in a row, ending one line and filling the next
		// variable.
		assertTrue(text.contains("\"sip:10.0.4.1:5060\"\n$var(conference2)=\"sip:10.0.4.1:5060\""));
		assertTrue(text.contains("=\"10.0.3.1\""));

		// a region without relays gets no file
		Path west = dir.resolve("west.cfg");
		handler.buildSerConfigFile(west.toString(), Constants.ec2UsWest, "10.9.5.1", "1.9.5.1", "10.0.2.1");
		assertFalse(Files.exists(west));

		Path lb = dir.resolve("ser-lb.cfg");
		handler.buildLbConfigFile(lb.toString(), "10.0.3.1", "1.1.3.1");
		assertTrue(Files.readString(lb).contains("listen=10.0.3.1\nadvertised_address=1.1.3.1\n"));

		Path cass = dir.resolve("cassandra.yaml");
		// The first argument, a public address, is expected quoted just before the listen_address
		// and broadcast_address lines, which take the private and public addresses.
		handler.buildCass108ConfigFile(cass.toString(), "1.1.2.1", "10.0.2.2", "1.1.2.2");
		assertTrue(Files.readString(cass).contains("\"1.1.2.1\"\nlisten_address: 10.0.2.2\nbroadcast_address: 1.1.2.2\n"));

		Path ast = dir.resolve("sip.conf");
		handler.buildAsteriskSipConfigFile(ast.toString(), "1.1.4.1");
		assertTrue(Files.readString(ast).contains("externip=1.1.4.1\n"));

		// createDispatchListFile writes to the name held in Constants, so it is pointed into the
		// temp dir here and set back at the end; a failing assertion in between leaves it changed.
		Constants.dispatchListFileName = dir.resolve("dispatcher.list").toString();
		assertTrue(handler.createDispatchListFile(east, LoadScalingManager.vmList));
		// Only the east proxy is listed, because the west one is in another region.
		assertEquals("1 sip:10.0.5.1:5062\n", Files.readString(dir.resolve("dispatcher.list")));
		LoadScalingManager.vmList.get(6).processRunning = false;
		// With index 6, the only east proxy, marked as stopped, no running proxy is left for the
		// region and the call returns false.
		assertFalse(handler.createDispatchListFile(east, LoadScalingManager.vmList));
		Constants.dispatchListFileName = "dispatcher.list";
	}

	@Test
	void getCommandDropsRepeatsAndCommandsThatChangeNothing() {
		LoadScalingManager.vmList = new ArrayList<VmElement>();
		LoadScalingManager.vmList.add(vm("ser", Constants.ec2UsEast, "10.0.5.1", "1.1.5.1"));
		LoadScalingManager.vmList.add(vm("ser", Constants.ec2UsWest, "10.9.5.1", "1.9.5.1"));
		// An empty queue gives null.
		assertNull(LoadScalingManager.getCommand());

		// The add for instance 4 arrives while an add is already queued and never comes out, so
		// the remove is the next command after add 3.
		LoadScalingManager.putCommand(new ScaleCommand(Constants.CMD_ADD_PROXY, 3));
		LoadScalingManager.putCommand(new ScaleCommand(Constants.CMD_ADD_PROXY, 4));
		LoadScalingManager.putCommand(new ScaleCommand(Constants.CMD_RMV_PROXY, 1));
		ScaleCommand first = LoadScalingManager.getCommand();
		assertTrue(first.equals(new ScaleCommand(Constants.CMD_ADD_PROXY, 3)));
		assertTrue(LoadScalingManager.getCommand().equals(new ScaleCommand(Constants.CMD_RMV_PROXY, 1)));
		assertNull(LoadScalingManager.getCommand());

		// Against two proxies and no load balancer in vmList, each of the next three commands is
		// expected to be dropped, with getCommand returning null; the add of load balancer 1 is
		// passed on.
		LoadScalingManager.putCommand(new ScaleCommand(Constants.CMD_ADD_PROXY, 2));
		assertNull(LoadScalingManager.getCommand());
		LoadScalingManager.putCommand(new ScaleCommand(Constants.CMD_RMV_PROXY, 2));
		assertNull(LoadScalingManager.getCommand());
		LoadScalingManager.putCommand(new ScaleCommand(Constants.CMD_RMV_LB, 0));
		assertNull(LoadScalingManager.getCommand());
		LoadScalingManager.putCommand(new ScaleCommand(Constants.CMD_ADD_LB, 1));
		assertEquals(Constants.CMD_ADD_LB, LoadScalingManager.getCommand().command);
	}

	@Test
	void loadBalancerStreakCountsOnlyConsecutivePolls() {
		// commands is static, so it is cleared first; the command checked at the end then comes
		// from this run.
		LoadScalingManager.commands.clear();
		LoadMonitor monitor = new LoadMonitor(new ArrayList<VmElement>());
		// one proxy, which asks for nothing; two load balancers, which ask for one below 5000 in all
		monitor.nser = 1;
		monitor.nlb = 2;
		// Worked trace: poll 0 is below the limit, poll 1 (6000) is above it, and polls 2 to 4 are
		// below. If the streak were not reset, polls 0, 2 and 3 would already make three and a
		// command would be queued before the fifth poll.
		int[] loads = { 0, 6000, 0, 0, 0 };
		List<String> queuedBeforeLastPoll = new ArrayList<String>();
		// Serves each poll from loads in order. On the fifth call it first copies whatever is
		// queued, then clears keepRunning so that run ends after that poll.
		monitor.lbRpcClients.add(new LoadMonitor.overload() {
			int poll = 0;

			public Integer get(String stats_name) {
				if (poll == loads.length - 1) {
					for (ScaleCommand c : LoadScalingManager.commands) {
						queuedBeforeLastPoll.add(c.command);
					}
					monitor.keepRunning = false;
				}
				return loads[poll++];
			}
		});
		// run is called on this thread rather than started, so the loop has finished when the
		// assertions run.
		monitor.run();
		// the poll above the limit broke the streak: only the three after it count
		assertEquals(List.of(), queuedBeforeLastPoll);
		ScaleCommand command = LoadScalingManager.commands.poll();
		assertEquals(Constants.CMD_RMV_LB, command.command);
		assertEquals(1, command.nthInstance);
	}
}
