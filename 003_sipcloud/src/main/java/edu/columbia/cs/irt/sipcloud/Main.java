/*
 * Starts the scaling thread, then opens the main window; when window.open() returns, keepRunning
 * is cleared so the polling loop ends.
 */
package edu.columbia.cs.irt.sipcloud;

import edu.columbia.cs.irt.sipcloud.gui.MainWindow;

public class Main {
	
	public static void main(String[] args) {
		try {
			LoadScalingManager lsm = new LoadScalingManager();
			lsm.start();
			MainWindow window = new MainWindow();
			window.setLsm(lsm);
			window.open();
			
			lsm.keepRunning = false;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
