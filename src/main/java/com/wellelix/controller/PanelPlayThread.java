package com.wellelix.controller;

/**
 * This {@link Thread} class runs the panel's playback on its own thread.
 */
final class PanelPlayThread extends Thread
{
	// The panel to run the playback on.
	private RemoteDesktopPanel panel;
	
	/**
	 * Creates a new playback thread for the panel.
	 * 
	 * @param panel
	 * 		The panel to run the playback on.
	 */
	PanelPlayThread(RemoteDesktopPanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public final void run()
	{
		panel.play();
	}
}
