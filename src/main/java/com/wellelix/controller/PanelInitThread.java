package com.wellelix.controller;

/**
 * This {@link Thread} class runs the panel's initialization on its own thread.
 */
final class PanelInitThread extends Thread
{
	// The panel to initialize.
	private RemoteDesktopPanel panel;
	
	/**
	 * Creates a new initializing thread for the panel.
	 * 
	 * @param panel
	 * 		The panel to initialize.
	 */
	PanelInitThread(RemoteDesktopPanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public final void run()
	{
		panel.init();
	}
}
