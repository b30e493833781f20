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
		menu_1.setData(Boolean.valueOf(Boolean.parseBoolean("false"))); // 'isMenuUp' is false by default
		// a menu dismissed without a choice (Escape, a click elsewhere) is down too
		menu_1.addListener(SWT.Hide, new Listener()
		{
			public void handleEvent(Event e)
			{
				menu_1.setData(Boolean.valueOf(Boolean.parseBoolean("false")));
			}
		});

		MenuItem mntmNewItemInfo_1 = new MenuItem(menu_1, SWT.NONE);
		mntmNewItemInfo_1.setText(menuDescription);
		mntmNewItemInfo_1.setEnabled(false);

		final MenuItem mntmNewItem0 = new MenuItem(menu_1, SWT.NONE);
		// The instance ID is read back from this text by splitting on spaces and taking the second
		// word, so an ID must contain no spaces.
		mntmNewItem0.setText("Re-config " + vmInfo[0]);

		mntmNewItem0.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				String[] menuStr = mntmNewItem0.getText().split(" ");
				UIWaitingThread thread = new UIWaitingThread("StartNewCluster");
				thread.setStringArgument(menuStr[1]);
				thread.setJobKind(Constants.UIThreadJob_LB_ReConfigInstance);
				thread.start();

				menu_1.setData(Boolean.valueOf(Boolean.parseBoolean("false")));
			}
		});

		final MenuItem mntmNewItem = new MenuItem(menu_1, SWT.NONE);
		mntmNewItem.setText("Stop " + vmInfo[0]);

		mntmNewItem.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				String[] menuStr = mntmNewItem.getText().split(" ");
				UIWaitingThread thread = new UIWaitingThread("StopInstance");
				thread.setStringArgument(menuStr[1]);
				thread.setJobKind(Constants.UIThreadJob_LB_StopInstance);
				thread.start();

				menu_1.setData(Boolean.valueOf(Boolean.parseBoolean("false")));
			}
		});

		final MenuItem mntmNewItem_1 = new MenuItem(menu_1, SWT.NONE);
		mntmNewItem_1.setText("Terminate " + vmInfo[0]);

		mntmNewItem_1.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				String[] menuStr = mntmNewItem_1.getText().split(" ");
				System.err.println("Called Terminate VM popup menu - " + menuStr[1]);
				LoadScalingManager.terminateInstanceUsingID(menuStr[1]);
				menu_1.setData(Boolean.valueOf(Boolean.parseBoolean("false")));
			}
		});
		
		MenuItem mntmNewItem_2 = new MenuItem(menu_1, SWT.NONE);
		mntmNewItem_2.setText("View Status");

		mntmNewItem_2.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				// the instance ID is taken from the "Terminate <id>" item text
				String[] menuStr = mntmNewItem_1.getText().split(" ");
				System.err.println("Now it'll show up VM info - " + menuStr[1]);
				menu_1.setData(Boolean.valueOf(Boolean.parseBoolean("false")));
				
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
				boolean isMenuUp = ((Boolean) menu_1.getData()).booleanValue();
				if (isMenuUp)
				{
					menu_1.setVisible(false);
					menu_1.setData(Boolean.valueOf(Boolean.parseBoolean("false")));
				} else
				{
					menu_1.setVisible(true);
					menu_1.setData(Boolean.valueOf(Boolean.parseBoolean("true")));
					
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
