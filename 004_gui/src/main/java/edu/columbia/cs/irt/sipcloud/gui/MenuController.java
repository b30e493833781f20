package edu.columbia.cs.irt.sipcloud.gui;

import edu.columbia.cs.irt.sipcloud.Constants;
import edu.columbia.cs.irt.sipcloud.LoadScalingManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Builds the pop-up menu attached to the icon of a VM, offering the actions the user can invoke on it (re-config, stop,
 * terminate, view status). The menu appears when the user clicks on the icon for the desired VM.
 */
public class MenuController {

	/**
	 * Screen position of the last click that showed a menu built by this instance. View Status
	 * places its dialog there.
	 */
	private int x;
	private int y;

	/**
	 * Constructs the menu to be displayed when the user clicks on a given VM icon, with the first element of vmInfo
	 * representing the specific VM this menu object (and the menu associated with it) refers to.
	 *
	 * @param label
	 *            the label where this menu is to be attached to.
	 * @param menuDescription
	 *            the text of the first, disabled menu item
	 * @param vmInfo
	 *            information that might be needed to process the menu's options.
	 */
	public void makePopUpForVMIcon(final Label label, String menuDescription, final String[] vmInfo) {
		final Menu menu_1 = new Menu(label);
		label.setMenu(menu_1);
		// The menu's data holds a Boolean "is shown" flag that mouseUp toggles. It starts false,
		// so the first click shows the menu.
		menu_1.setData(Boolean.FALSE);
		// a menu dismissed without a choice (Escape, a click elsewhere) is hidden too
		menu_1.addListener(SWT.Hide, new Listener() {
			public void handleEvent(Event event) {
				menu_1.setData(Boolean.FALSE);
			}
		});

		MenuItem mntmInfo = new MenuItem(menu_1, SWT.NONE);
		mntmInfo.setText(menuDescription);
		mntmInfo.setEnabled(false);

		final MenuItem mntmReConfig = new MenuItem(menu_1, SWT.NONE);
		// Item text is "<verb> <vmInfo[0]>", and the handlers recover the id with split(" ")[1].
		// For "Re-config vm1" that gives "vm1". An id containing a space is cut at the space, and
		// an empty vmInfo throws here.
		mntmReConfig.setText("Re-config " + vmInfo[0]);
		Listener menuListener_ReConfig = new Listener() {
			public void handleEvent(Event event) {
				String[] menuStr = mntmReConfig.getText().split(" ");
				UIWaitingThread t = new UIWaitingThread("StartNewCluster");
				t.setStringArgument(menuStr[1]);
				t.setJobKind(Constants.UIThreadJob_LB_ReConfigInstance);
				t.start();

				// mark the menu as hidden for mouseUp()
				menu_1.setData(Boolean.FALSE);
			}
		};
		mntmReConfig.addListener(SWT.Selection, menuListener_ReConfig);

		final MenuItem mntmStop = new MenuItem(menu_1, SWT.NONE);
		mntmStop.setText("Stop " + vmInfo[0]);
		Listener menuListener_Stop = new Listener() {
			public void handleEvent(Event event) {
				String[] menuStr = mntmStop.getText().split(" ");
				UIWaitingThread t = new UIWaitingThread("StopInstance");
				t.setStringArgument(menuStr[1]);
				t.setJobKind(Constants.UIThreadJob_LB_StopInstance);
				t.start();

				// mark the menu as hidden for mouseUp()
				menu_1.setData(Boolean.FALSE);
			}
		};
		mntmStop.addListener(SWT.Selection, menuListener_Stop);

		final MenuItem mntmTerminate = new MenuItem(menu_1, SWT.NONE);
		mntmTerminate.setText("Terminate " + vmInfo[0]);
		Listener menuListener_Terminate = new Listener() {
			public void handleEvent(Event event) {
				String[] menuStr = mntmTerminate.getText().split(" ");
				System.err.println("Called Terminate VM popup menu - " + menuStr[1]);
				// Unlike the other items, this runs on the UI thread, so the UI waits until the
				// call returns.
				LoadScalingManager.terminateInstanceUsingID(menuStr[1]);

				// mark the menu as hidden for mouseUp()
				menu_1.setData(Boolean.FALSE);
			}
		};
		mntmTerminate.addListener(SWT.Selection, menuListener_Terminate);

		MenuItem mntmViewStatus = new MenuItem(menu_1, SWT.NONE);
		mntmViewStatus.setText("View Status");
		Listener menuListener_ViewStatus = new Listener() {
			public void handleEvent(Event event) {
				// the instance id is taken from the "Terminate <id>" item's text
				String[] menuStr = mntmTerminate.getText().split(" ");
				System.err.println("Now it'll show up VM info - " + menuStr[1]);

				// mark the menu as hidden for mouseUp()
				menu_1.setData(Boolean.FALSE);

				final VMStatusInfoDialog dialog = new VMStatusInfoDialog(label.getShell(), SWT.DIALOG_TRIM
						| SWT.APPLICATION_MODAL);
				dialog.setLocation(x, y);
				dialog.setInstanceID(menuStr[1]);
				Listener listener = new Listener() {
					@Override
					public void handleEvent(Event event) {
						dialog.shell.close();
					}
				};

				dialog.setListener(listener);
				dialog.open();
			}
		};
		mntmViewStatus.addListener(SWT.Selection, menuListener_ViewStatus);


		MouseListener mouseEventListener = new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Every path stores a Boolean, so the unboxing cannot meet null. The flag is
				// cleared by the item handlers, by the menu's hiding or by this handler.
				boolean isMenuUp = (Boolean) menu_1.getData();

				if (isMenuUp) {
					menu_1.setVisible(false);
					menu_1.setData(Boolean.FALSE);
				} else {
					menu_1.setVisible(true);
					menu_1.setData(Boolean.TRUE);
					// SWT reports the click relative to the label; the dialog wants the display's
					Point p = label.toDisplay(e.x, e.y);
					x = p.x;
					y = p.y;
				}
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		};

		/*
		 * link labels pop-up menu mouse event to mouseUp()
		 */
		label.addMouseListener(mouseEventListener);
	}
}
