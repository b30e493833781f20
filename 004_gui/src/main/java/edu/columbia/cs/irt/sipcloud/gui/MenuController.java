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
		menu_1.setData(Boolean.parseBoolean("false"));
		// a menu dismissed without a choice (Escape, a click elsewhere) is hidden too
		menu_1.addListener(SWT.Hide, new Listener() {
			public void handleEvent(Event event) {
				menu_1.setData(Boolean.parseBoolean("false"));
			}
		});

		MenuItem mntmNewItemInfo_1 = new MenuItem(menu_1, SWT.NONE);
		mntmNewItemInfo_1.setText(menuDescription);
		mntmNewItemInfo_1.setEnabled(false);

		final MenuItem mntmNewItem0 = new MenuItem(menu_1, SWT.NONE);
		// Item text is "<verb> <vmInfo[0]>", and the handlers recover the id with split(" ")[1].
		// For "Re-config vm1" that gives "vm1". An id containing a space is cut at the space, and
		// an empty vmInfo throws here.
		mntmNewItem0.setText("Re-config " + vmInfo[0]);
		Listener menuListener_New_1 = new Listener() {
			public void handleEvent(Event event) {
				String[] menuStr = mntmNewItem0.getText().split(" ");
				UIWaitingThread t = new UIWaitingThread("StartNewCluster");
				t.setStringArgument(menuStr[1]);
				t.setJobKind(Constants.UIThreadJob_LB_ReConfigInstance);
				t.start();

				// mark the menu as hidden for mouseUp()
				menu_1.setData(Boolean.parseBoolean("false"));
			}
		};
		mntmNewItem0.addListener(SWT.Selection, menuListener_New_1);

		final MenuItem mntmNewItem = new MenuItem(menu_1, SWT.NONE);
		mntmNewItem.setText("Stop " + vmInfo[0]);
		Listener menuListener_New = new Listener() {
			public void handleEvent(Event event) {
				String[] menuStr = mntmNewItem.getText().split(" ");
				UIWaitingThread t = new UIWaitingThread("StopInstance");
				t.setStringArgument(menuStr[1]);
				t.setJobKind(Constants.UIThreadJob_LB_StopInstance);
				t.start();

				// mark the menu as hidden for mouseUp()
				menu_1.setData(Boolean.parseBoolean("false"));
			}
		};
		mntmNewItem.addListener(SWT.Selection, menuListener_New);

		final MenuItem mntmNewItem_1 = new MenuItem(menu_1, SWT.NONE);
		mntmNewItem_1.setText("Terminate " + vmInfo[0]);
		Listener menuListener_Terminate = new Listener() {
			public void handleEvent(Event event) {
				String[] menuStr = mntmNewItem_1.getText().split(" ");
				System.err.println("Called Terminate VM popup menu - " + menuStr[1]);
				// Unlike the other items, this runs on the UI thread, so the UI waits until the
				// call returns.
				LoadScalingManager.terminateInstanceUsingID(menuStr[1]);

				// mark the menu as hidden for mouseUp()
				menu_1.setData(Boolean.parseBoolean("false"));
			}
		};
		mntmNewItem_1.addListener(SWT.Selection, menuListener_Terminate);

		MenuItem mntmNewItem_2 = new MenuItem(menu_1, SWT.NONE);
		mntmNewItem_2.setText("View Status");
		Listener menuListener_ViewStatus = new Listener() {
			public void handleEvent(Event event) {
				// the instance id is taken from the "Terminate <id>" item's text
				String[] menuStr = mntmNewItem_1.getText().split(" ");
				System.err.println("Now it'll show up VM info - " + menuStr[1]);

				// mark the menu as hidden for mouseUp()
				menu_1.setData(Boolean.parseBoolean("false"));

				final VMStatusInfoDialog dialog = new VMStatusInfoDialog(label.getShell(), SWT.DIALOG_TRIM
						| SWT.APPLICATION_MODAL);
				dialog.setLocation(x, y);
				dialog.setInstanceID(menuStr[1]);
				Listener listener = new Listener() {
					@Override
					public void handleEvent(Event arg0) {
						dialog.shell.close();
					}
				};

				dialog.setListener(listener);
				dialog.open();
			}
		};
		mntmNewItem_2.addListener(SWT.Selection, menuListener_ViewStatus);


		MouseListener mouseEventListener = new MouseListener() {
			@Override
			public void mouseUp(MouseEvent arg0) {
				// Every path stores a Boolean, so the unboxing cannot meet null. The flag is
				// cleared by the item handlers, by the menu's hiding or by this handler.
				boolean isMenuUp = (Boolean) menu_1.getData();

				if (isMenuUp) {
					menu_1.setVisible(false);
					menu_1.setData(Boolean.parseBoolean("false"));
				} else {
					menu_1.setVisible(true);
					menu_1.setData(Boolean.parseBoolean("true"));
					// SWT reports the click relative to the label; the dialog wants the display's
					Point p = label.toDisplay(arg0.x, arg0.y);
					x = p.x;
					y = p.y;
				}
			}

			@Override
			public void mouseDown(MouseEvent arg0) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
			}
		};

		/*
		 * link labels pop-up menu mouse event to mouseUp()
		 */
		label.addMouseListener(mouseEventListener);
	}
}
