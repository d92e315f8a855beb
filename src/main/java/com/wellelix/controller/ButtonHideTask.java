package com.wellelix.controller;

/**
 * This {@link Runnable} class calls the listener's {@link ControllerListener#onCaptureStopped() onCaptureStopped()} method on the Swing thread.
 */
final class ButtonHideTask implements Runnable
{
	// The panel with the listener to notify.
	private RemoteDesktopPanel panel;
	
	/**
	 * Creates a new hiding task for the panel.
	 * 
	 * @param panel
	 * 		The panel with the listener to notify.
	 */
	ButtonHideTask(RemoteDesktopPanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public final void run()
	{
		// Clears the capture bit in the client, so Start Capture is enabled again and Stop Capture
		// is disabled.
		panel.owner.onCaptureStopped();
	}
}
