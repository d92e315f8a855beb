package com.wellelix.controller;

/**
 * This {@link Runnable} class calls the listener's {@link ControllerListener#onPlaybackCancelled() onPlaybackCancelled()} method on the Swing thread.
 */
final class ButtonShowTask implements Runnable
{
	// The panel with the listener to notify.
	private RemoteDesktopPanel panel;
	
	/**
	 * Creates a new showing task for the panel.
	 * 
	 * @param panel
	 * 		The panel with the listener to notify.
	 */
	ButtonShowTask(RemoteDesktopPanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public final void run()
	{
		// The client's handler for this event does nothing; it is a notification only.
		panel.owner.onPlaybackCancelled();
	}
}
