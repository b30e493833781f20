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
 * 
 * This class handles popup window for VM icon. The menu's visibility state is kept with 'setData' and 'getData'.
 * 
 */
public class MenuController
{
	/**
	 * Screen coordinates of the last click that opened a menu. They are shared by all labels made
	 * with this controller and used to place the status dialog.
	 */
	private int x, y;

	public MenuController()
	{

	}

	/**
	 * Attaches a popup menu to a VM icon. The menu's data holds a Boolean "is up" flag, which
	 * every path resets to false when the menu closes.
	 */
	public void makePopUpForVMIcon(final Label label, final String menuDescription, final String[] vmInfo)
	{
		final Menu menu_1 = new Menu(label);
		label.setMenu(menu_1);
		menu_1.setData(Boolean.FALSE); // 'isMenuUp' is false by default
		// a menu dismissed without a choice (Escape, a click elsewhere) is down too
		menu_1.addListener(SWT.Hide, new Listener()
		{
			public void handleEvent(Event e)
			{
				menu_1.setData(Boolean.FALSE);
			}
		});

		MenuItem mntmInfo = new MenuItem(menu_1, SWT.NONE);
		mntmInfo.setText(menuDescription);
		mntmInfo.setEnabled(false);

		final MenuItem mntmReConfig = new MenuItem(menu_1, SWT.NONE);
		// The instance ID is read back from this text by splitting on spaces and taking the second
		// word, so an ID must contain no spaces.
		mntmReConfig.setText("Re-config " + vmInfo[0]);

		mntmReConfig.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				String[] menuStr = mntmReConfig.getText().split(" ");
				UIWaitingThread thread = new UIWaitingThread("StartNewCluster");
				thread.setStringArgument(menuStr[1]);
				thread.setJobKind(Constants.UIThreadJob_LB_ReConfigInstance);
				thread.start();

				menu_1.setData(Boolean.FALSE);
			}
		});

		final MenuItem mntmStop = new MenuItem(menu_1, SWT.NONE);
		mntmStop.setText("Stop " + vmInfo[0]);

		mntmStop.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				String[] menuStr = mntmStop.getText().split(" ");
				UIWaitingThread thread = new UIWaitingThread("StopInstance");
				thread.setStringArgument(menuStr[1]);
				thread.setJobKind(Constants.UIThreadJob_LB_StopInstance);
				thread.start();

				menu_1.setData(Boolean.FALSE);
			}
		});

		final MenuItem mntmTerminate = new MenuItem(menu_1, SWT.NONE);
		mntmTerminate.setText("Terminate " + vmInfo[0]);

		mntmTerminate.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				String[] menuStr = mntmTerminate.getText().split(" ");
				System.err.println("Called Terminate VM popup menu - " + menuStr[1]);
				LoadScalingManager.terminateInstanceUsingID(menuStr[1]);
				menu_1.setData(Boolean.FALSE);
			}
		});
		
		MenuItem mntmViewStatus = new MenuItem(menu_1, SWT.NONE);
		mntmViewStatus.setText("View Status");

		mntmViewStatus.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				// the instance ID is taken from the "Terminate <id>" item text
				String[] menuStr = mntmTerminate.getText().split(" ");
				System.err.println("Now it'll show up VM info - " + menuStr[1]);
				menu_1.setData(Boolean.FALSE);
				
				final VMStatusInfoDialog dialog = new VMStatusInfoDialog(label.getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
				dialog.setLocation(x, y);
				dialog.setInstanceID(menuStr[1]);
				Listener listener = new Listener()
				{
					@Override
					public void handleEvent(Event event)
					{
						dialog.shell.close();
					}
				};
				dialog.setListener(listener);
				dialog.open();
				
			}
		});

		// A mouse-up on the icon toggles the menu using the stored flag rather than the menu's own
		// visibility.
		label.addMouseListener(new MouseListener()
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				boolean isMenuUp = (Boolean) menu_1.getData();
				if (isMenuUp)
				{
					menu_1.setVisible(false);
					menu_1.setData(Boolean.FALSE);
				} else
				{
					menu_1.setVisible(true);
					menu_1.setData(Boolean.TRUE);
					
					// the click comes relative to the label; the dialog is placed on the display
					Point p = label.toDisplay(e.x, e.y);
					x = p.x;
					y = p.y;
				}
			}

			@Override
			public void mouseDown(MouseEvent e)
			{

			}

			@Override
			public void mouseDoubleClick(MouseEvent e)
			{

			}
		});
	}
}
