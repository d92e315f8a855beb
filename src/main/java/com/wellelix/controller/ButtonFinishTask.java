package com.wellelix.controller;

/**
 * This {@link Runnable} class calls the listener's {@link ControllerListener#onPlaybackStopped() onPlaybackStopped()} method on the Swing thread.
 */
final class ButtonFinishTask implements Runnable
{
	// The panel with the listener to notify.
	private RemoteDesktopPanel panel;
	
	/**
	 * Creates a new finishing task for the panel.
	 * 
	 * @param panel
	 * 		The panel with the listener to notify.
	 */
	ButtonFinishTask(RemoteDesktopPanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public final void run()
	{
		// Clears the playback bit in the client, so the macro buttons become usable again.
		panel.owner.onPlaybackStopped();
	}
}
