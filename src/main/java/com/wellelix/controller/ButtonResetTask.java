package com.wellelix.controller;

/**
 * This {@link Runnable} class calls the listener's {@link ControllerListener#onConnectionLost() onConnectionLost()} method on the Swing thread.
 */
final class ButtonResetTask implements Runnable
{
	// The panel with the listener to notify.
	private RemoteDesktopPanel panel;
	
	/**
	 * Creates a new reset task for the panel.
	 * 
	 * @param panel
	 * 		The panel with the listener to notify.
	 */
	ButtonResetTask(RemoteDesktopPanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public final void run()
	{
		// The client's handler for this event does nothing, so the button state does not change.
		panel.owner.onConnectionLost();
	}
}
