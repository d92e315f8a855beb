package com.wellelix.controller;

/**
 * This {@link Runnable} class calls the listener's {@link ControllerListener#setProgress(int) setProgress()} method on the Swing thread.
 */
final class ProgressTask implements Runnable
{
	// The panel with the listener to notify.
	private RemoteDesktopPanel panel;
	// The progress to set.
	private int progress;
	
	/**
	 * Creates a new progress task for the panel.
	 * 
	 * @param panel
	 * 		The panel with the listener to set.
	 * @param progress
	 * 		The progress to set.
	 */
	ProgressTask(RemoteDesktopPanel panel, int progress)
	{
		this.panel = panel;
		this.progress = progress;
	}
	
	@Override
	public final void run()
	{
		// Carries a progress value captured when the task was built, so a later change to the
		// source value does not alter what is shown.
		panel.owner.setProgress(progress);
	}
}
