package com.wellelix.controller;

/**
 * This {@link Runnable} class stops the applet on the Swing thread.
 */
final class StopTask implements Runnable
{
	private ControllerClient client;
	
	/**
	 * Creates a new stopping task for the client.
	 * 
	 * @param client
	 * 		The client to stop.
	 */
	StopTask(ControllerClient client)
	{
		this.client = client;
	}
	
	@Override
	public final void run()
	{
		// Disconnects the panel that initialize created; this assumes init ran first.
		client.panel.disconnect();
	}
}
