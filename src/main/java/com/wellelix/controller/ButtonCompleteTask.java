package com.wellelix.controller;

/**
 * This {@link Runnable} class calls the listener's {@link ControllerListener#onRecordingClosed() onRecordingClosed()} method on the Swing thread.
 */
final class ButtonCompleteTask implements Runnable
{
	// The panel with the listener to notify.
	private RemoteDesktopPanel panel;
	
	/**
	 * Creates a new completing task for the panel.
	 * 
	 * @param panel
	 * 		The panel with the listener to notify.
	 */
	ButtonCompleteTask(RemoteDesktopPanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public final void run()
	{
		// The client's handler for this event does nothing; it is a notification only.
		panel.owner.onRecordingClosed();
	}
}
