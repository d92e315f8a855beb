package com.wellelix.controller;

import java.util.Iterator;
import java.util.List;

/**
 * This {@link Runnable} class executes a list of macro commands on its own thread and can only cancel the thread.
 */
final class MacroRunner implements Runnable
{
	private final Object lock = new Object();
	
	private Thread thread = null;
	
	private List<MacroCommand> commands = null;
	private MacroEventSink sink = null;
	
	/**
	 * Creates a new macro runner thread for the given macro commands and listens to the given event listener class.
	 * 
	 * @param commands
	 * 		The list of input commands to execute.
	 * @param sink
	 * 		The event listener class that receives the commands.
	 */
	public MacroRunner(List<MacroCommand> commands, MacroEventSink sink)
	{
		this.thread = new Thread(this);
		
		this.commands = commands;
		this.sink = sink;
		
		thread.start();
	}
	
	/**
	 * Signals the macro runner thread to cancel execution of the current list of commands.
	 */
	public final void cancel()
	{
		synchronized (lock)
		{
			sink = null;
		}
		
		// Interrupting wakes a sleeping run at once; clearing sink first means a cancelled run
		// never calls onFinished.
		thread.interrupt();
	}
	
	@Override
	public final void run()
	{
		try
		{
			// time is the planned moment for the next command; W commands push it forward, so
			// waits add up and are not measured from when each command ran.
			long time = System.currentTimeMillis();
			
			for (Iterator<MacroCommand> iter = commands.iterator(); iter.hasNext();)
			{
				MacroCommand command = iter.next();
				
				{
					long currentTime = System.currentTimeMillis();
					
					// Sleeps only if behind schedule; after W 500 the next command runs about 500
					// ms after the start.
					if (currentTime < time)
						Thread.sleep(time - currentTime);
				}
				
				synchronized (lock)
				{
					// A cleared sink means cancel was called; the thrown exception leaves the loop
					// without calling onFinished.
					if (sink == null)
						throw new InterruptedException();
					else
					{
						switch (command.getKind())
						{
							case 1:// Wait Time
							{
								time += command.getArg(0);
								
								break;
							}
							case 2:// Key Press
							{
								sink.keyPressed(command.getArg(0));
								
								break;
							}
							case 3:// Key Release
							{
								sink.keyReleased(command.getArg(0));
								
								break;
							}
							case 4:// Mouse Move
							{
								sink.mouseMoved(command.getArg(0), command.getArg(1));
								
								break;
							}
							case 5:// Button Press
							{
								sink.mousePressed(command.getArg(1), command.getArg(2), command.getArg(0));
								
								break;
							}
							case 6:// Button Release
							{
								sink.mouseReleased(command.getArg(1), command.getArg(2), command.getArg(0));
								
								break;
							}
							case 7:// Character Input
							{
								sink.charInput(command.getArg(0));
								
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception exception)
		{
			// ignore exceptions
		}
		
		// onFinished runs only if the run was not cancelled, even if a command failed, and its own
		// errors are swallowed.
		synchronized (lock)
		{
			try
			{
				if (sink != null)
					sink.onFinished();
			}
			catch (Exception exception)
			{
				// ignore errors
			}
		}
	}
}
