/*
 * Adds one tab to a TabFolder whose page holds three scrollable drawing areas: two 500x250 views
 * stacked on the left and a 230x510 view on the right. Each view scrolls over a taller Canvas
 * exposed as a public field so other code can draw on it, and tabItem_1 exposes the tab itself.
 */
package edu.columbia.cs.irt.sipcloud.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class TabbarDataCenter {
	/**
	 * Only a stored label; setTabName changes this value but not the text already shown on the
	 * tab.
	 */
	private String tabName;  
	public TabItem tabItem_1;
	public Canvas canvas_1;
	public Canvas canvas_2;
	public Canvas canvas_3;

	public TabbarDataCenter(TabFolder tabFolder, String tabName){
		this.tabName = tabName; // data center name

	    TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
	    tabItem.setText(tabName);		
	    tabItem_1 = tabItem;

		{
			Canvas canvas = new Canvas(tabFolder, SWT.NONE);
			tabItem.setControl(canvas);
			{
				ScrolledComposite scrolledComposite = new ScrolledComposite(canvas, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
				scrolledComposite.setBounds(5, 10, 500, 250);
				// With expansion off, the scroll bars follow the content canvas's own size,
				// 500x1000 here, and the min size set below does not affect scrolling.
				scrolledComposite.setExpandHorizontal(false);
				scrolledComposite.setExpandVertical(false);

				{
					canvas_1 = new Canvas(scrolledComposite, SWT.NONE);
					canvas_1.setSize(500, 1000);
					scrolledComposite.setContent(canvas_1);
					scrolledComposite.setMinSize(canvas_1.getSize());
				}
				
				
				
			}
			{
				ScrolledComposite scrolledComposite = new ScrolledComposite(canvas, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
				scrolledComposite.setBounds(5, 270, 500, 250);
				scrolledComposite.setExpandHorizontal(false);
				scrolledComposite.setExpandVertical(false);
				
				{
					canvas_2 = new Canvas(scrolledComposite, SWT.NONE);
					scrolledComposite.setContent(canvas_2);
					// The min size here is taken from the canvas's preferred size before setSize
					// runs, but because expansion is off, scrolling still spans the 500x1000 set
					// on the next line.
					scrolledComposite.setMinSize(canvas_2.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					canvas_2.setSize(500, 1000);
				}
				
				
				
			}
			{
				ScrolledComposite scrolledComposite = new ScrolledComposite(canvas, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
				scrolledComposite.setBounds(515, 10, 230, 510);
				scrolledComposite.setExpandHorizontal(false);
				scrolledComposite.setExpandVertical(false);
				
				{
					canvas_3 = new Canvas(scrolledComposite, SWT.NONE);
					scrolledComposite.setContent(canvas_3);
					scrolledComposite.setMinSize(canvas_3.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					canvas_3.setSize(230, 1000);
				}
				
				
				
			}
		}
		
	}
	public String getTabName() {
		return tabName;
	}
	public void setTabName(String tabName) {
		this.tabName = tabName;
	}
}
