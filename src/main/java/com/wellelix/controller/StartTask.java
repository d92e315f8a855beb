package com.wellelix.controller;

/**
 * This {@link Runnable} class starts the applet on the Swing thread.
 */
final class StartTask implements Runnable
{
	/**
	 * Called through invokeAndWait in start; connect does nothing if a connection is already
	 * active or under way.
	 */
	private ControllerClient client;
	
	/**
	 * Creates a new starting task for the client.
	 * 
	 * @param client
	 * 		The client to start.
	 */
	StartTask(ControllerClient client)
	{
		this.client = client;
	}
	
	@Override
	public final void run()
	{
		client.connect();
	}
}
