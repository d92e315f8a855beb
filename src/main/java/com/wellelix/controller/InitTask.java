package com.wellelix.controller;

/**
 * This {@link Runnable} class initializes the applet on the Swing thread.
 */
final class InitTask implements Runnable
{
	private ControllerClient client;
	
	/**
	 * Creates a new set-up task for the client.
	 * 
	 * @param client
	 * 		The client to set up.
	 */
	InitTask(ControllerClient client)
	{
		this.client = client;
	}
	
	@Override
	public final void run()
	{
		ControllerClient.initialize(client);
	}
}
