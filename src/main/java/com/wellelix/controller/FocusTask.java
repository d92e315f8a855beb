package com.wellelix.controller;

/**
 * This {@link Runnable} class calls the listener's {@link ControllerListener#onConnected() onConnected()} method on the Swing thread.
 */
final class FocusTask implements Runnable
{
	// The panel with the listener to notify.
	private RemoteDesktopPanel panel;
	
	/**
	 * Creates a new focusing task for the panel.
	 * 
	 * @param panel
	 * 		The panel with the listener to notify.
	 */
	FocusTask(RemoteDesktopPanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public final void run()
	{
		// Focus is requested first, and then the listener marks the session as connected.
		panel.requestFocus();
		
		panel.owner.onConnected();
	}
}
