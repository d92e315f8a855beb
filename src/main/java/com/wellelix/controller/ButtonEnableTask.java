package com.wellelix.controller;

/**
 * This {@link Runnable} class calls the listener's {@link ControllerListener#onDisconnected() onDisconnected()} method on the Swing thread.
 */
final class ButtonEnableTask implements Runnable
{
	// The panel with the listener to notify.
	private RemoteDesktopPanel panel;
	
	/**
	 * Creates a new enabling task for the panel.
	 * 
	 * @param panel
	 * 		The panel with the listener to notify.
	 */
	ButtonEnableTask(RemoteDesktopPanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public final void run()
	{
		// Tells the listener the session has disconnected, which clears both connection bits in
		// the client.
		panel.owner.onDisconnected();
	}
}
