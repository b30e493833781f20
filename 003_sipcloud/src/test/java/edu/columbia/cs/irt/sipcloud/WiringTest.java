/*
 * Exercises the manager's wiring end to end against StandInCloud. A key pair and the cloud are set
 * up once, Constants is pointed at the cloud's endpoints, SSH port and key, and one load balancer
 * and two proxies are run and tagged before LoadScalingManager.init. All tests share those
 * instances and the static manager state, so effects carry over from one test to the next. select
 * builds the icon pop-up through MenuController and fires one item, awaitCommands polls a VM's
 * command log, and updaterRunning scans live thread stacks. Results are checked through the
 * commands and files each VM records.
 */
package edu.columbia.cs.irt.sipcloud;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import edu.columbia.cs.irt.sipcloud.gui.MainWindow;
import edu.columbia.cs.irt.sipcloud.gui.MenuController;
import standin.sipcloud.StandInCloud;
import standin.sipcloud.StandInVm;

/**
 * The icon menu's Stop and Re-config items, the load monitor handing its commands to the manager
 * and the main window's icon updater, over instances running in the stand-in cloud. The window
 * and the menu need a display (xvfb-run).
 */
class WiringTest {

	@TempDir
	static Path dir;
	static StandInCloud cloud;
	static StandInCloud.Instance lb, ser1, ser2;

	/**
	 * Runs an east instance and sets its Type tag; all three instances are made this way before
	 * init.
	 */
	static StandInCloud.Instance tagged(String type) throws Exception {
		StandInCloud.Instance i = cloud.runInstance(StandInCloud.EAST, "ami-1", "t1.micro");
		i.tags.put("Type", type);
		return i;
	}

	@BeforeAll
	static void startCloud() throws Exception {
		Path key = dir.resolve("key.pem");
		// Writes a fresh 2048-bit RSA private key, which Constants.privKeyFile is pointed at
		// below.
		KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(key.toString());
		cloud = new StandInCloud(JobsTest.SSH_PORT, dir.resolve("vms"));
		cloud.start(0);
		Constants.ec2UsEast = cloud.endpoint(StandInCloud.EAST);
		Constants.ec2UsWest = cloud.endpoint(StandInCloud.WEST);
		Constants.sshPort = JobsTest.SSH_PORT;
		Constants.privKeyFile = key.toString();
		lb = tagged("lb");
		ser1 = tagged("ser");
		ser2 = tagged("ser");
		// Called last, once Constants points at the cloud and the three tagged instances exist.
		new LoadScalingManager().init();
	}

	@AfterAll
	static void stopCloud() throws Exception {
		cloud.stop();
	}

	/** Builds the icon's pop-up menu as the window does and selects one of its items. */
	static void select(StandInCloud.Instance instance, String itemText) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		Label label = new Label(shell, SWT.NONE);
		new MenuController().makePopUpForVMIcon(label, "test", new String[] { instance.id });
		for (MenuItem item : label.getMenu().getItems()) {
			// An item matches on its text alone or on the text followed by a space and the
			// instance id.
			if (item.getText().equals(itemText + " " + instance.id) || item.getText().equals(itemText)) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
		shell.dispose();
	}

	static List<String> awaitCommands(StandInVm vm, int count) throws InterruptedException {
		// Polls every 100 ms, up to 300 times (about 30 s), and returns the log whether or not
		// count was reached, so a timeout shows up as a failed assertion on the list.
		for (int k = 0; k < 300 && vm.commands().size() < count; k++) {
			Thread.sleep(100);
		}
		return vm.commands();
	}

	@Test
	void stopItemStopsTheInstance() throws Exception {
		// The load balancer's count is taken first so that only commands caused by this Stop are
		// checked.
		int lbBefore = lb.vm.commands().size();
		select(ser2, "Stop");
		List<String> commands = awaitCommands(ser2.vm, 1);
		assertEquals(List.of("killall ser"), commands);
		// the load balancer's list is rebuilt without the stopped proxy, then reloaded
		assertTrue(awaitCommands(lb.vm, lbBefore + 1).get(lbBefore).endsWith("mi ds_reload"));
		assertEquals("1 sip:" + ser1.privAddr + ":5062\n",
				Files.readString(lb.vm.file("/home/ec2-user/sip-router/dispatcher.list")));
		// Stop kills the ser process but leaves the instance running.
		assertTrue(cloud.instance(ser2.id).running());
	}

	@Test
	void reconfigItemRebuildsUploadsAndRestarts() throws Exception {
		int before = lb.vm.commands().size();
		// Deleting the file first means the content check below proves the file was uploaded
		// again.
		Files.deleteIfExists(lb.vm.file("/home/ec2-user/sip-router/ser-lb.cfg"));
		select(lb, "Re-config");
		List<String> commands = awaitCommands(lb.vm, before + 1);
		// The last command on the load balancer is expected to restart ser with ser-lb.cfg.
		assertTrue(commands.get(commands.size() - 1).contains("./ser -f ser-lb.cfg"));
		assertTrue(Files.readString(lb.vm.file("/home/ec2-user/sip-router/ser-lb.cfg"))
				.contains("listen=" + lb.privAddr + "\nadvertised_address=" + lb.pubAddr + "\n"));
		// Re-config keeps the instance's Type tag.
		assertEquals("lb", cloud.instance(lb.id).tags.get("Type"));
	}

	@Test
	void loadAboveThresholdForFivePollsAsksForAThirdProxy() throws Exception {
		// The empty body loops until getCommand returns null, draining whatever earlier tests
		// queued.
		while (LoadScalingManager.getCommand() != null) {
		}
		LoadMonitor monitor = new LoadMonitor(LoadScalingManager.vmList);
		monitor.start();
		byte[] request = "OPTIONS sip:load SIP/2.0\r\nCall-ID: 1\r\n\r\n".getBytes(StandardCharsets.UTF_8);
		InetAddress[] proxies = { InetAddress.getByName(ser1.pubAddr), InetAddress.getByName(ser2.pubAddr) };
		// 250 requests a second to each proxy, above the 370 that two proxies need together
		long end = System.currentTimeMillis() + 30000;
		try (DatagramSocket socket = new DatagramSocket()) {
			while (LoadScalingManager.commands.isEmpty() && System.currentTimeMillis() < end) {
				for (int k = 0; k < 5; k++) {
					for (InetAddress proxy : proxies) {
						socket.send(new DatagramPacket(request, request.length, proxy, 5062));
					}
				}
				Thread.sleep(20);
			}
		}
		monitor.keepRunning = false;
		ScaleCommand command = LoadScalingManager.getCommand();
		assertNotNull(command);
		assertEquals(Constants.CMD_ADD_PROXY, command.command);
		// Two proxies are running, so the add names instance 3.
		assertEquals(3, command.nthInstance);

		// the manager starts a monitor of its own
		LoadScalingManager manager = new LoadScalingManager();
		manager.start();
		// Waits up to about 10 s for the manager to create its monitor in the static field and
		// start it.
		for (int k = 0; k < 100 && (LoadScalingManager.monitor == null || !LoadScalingManager.monitor.isAlive()); k++) {
			Thread.sleep(100);
		}
		assertTrue(LoadScalingManager.monitor.isAlive());
		manager.keepRunning = false;
		manager.join(5000);
		// Stopping the manager is expected to clear its monitor's keepRunning as well.
		assertFalse(LoadScalingManager.monitor.keepRunning);
	}

	@Test
	void closingTheWindowEndsItsIconUpdater() throws Exception {
		Display display = Display.getDefault();
		// The close is scheduled before open, because open is expected to return only after the
		// window closes.
		display.timerExec(1500, () -> {
			for (Shell shell : display.getShells()) {
				if (shell.getText().equals("Load Scaling Manager")) {
					shell.close();
				}
			}
		});
		new MainWindow().open();
		// Gives the CanvasUpdater thread up to about 5 s to end after the close.
		for (int k = 0; k < 50 && updaterRunning(); k++) {
			Thread.sleep(100);
		}
		assertFalse(updaterRunning());
	}

	static boolean updaterRunning() {
		// The test holds no reference to the updater, so it looks for any frame whose class name
		// ends in .CanvasUpdater across all live thread stacks.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().endsWith(".CanvasUpdater")) {
					return true;
				}
			}
		}
		return false;
	}
}
