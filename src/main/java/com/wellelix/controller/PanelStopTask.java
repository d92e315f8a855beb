package com.wellelix.controller;

/**
 * This {@link Runnable} class calls the listener's {@link ControllerListener#onRecordingStopped() onRecordingStopped()} method on the Swing thread.
 */
final class PanelStopTask implements Runnable
{
	private RemoteDesktopPanel panel;
	
	/**
	 * Creates a new stop task for the panel.
	 * 
	 * @param panel
	 * 		The panel with the listener to notify.
	 */
	PanelStopTask(RemoteDesktopPanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public final void run()
	{
		// Uses the panel's owner field as the listener; it is run on the Swing thread so the
		// buttons change there.
		panel.owner.onRecordingStopped();
	}
}
