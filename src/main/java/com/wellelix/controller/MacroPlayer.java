package com.wellelix.controller;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class plays back a list of macro commands on a separate thread.
 */
final class MacroPlayer
{
	private final Object lock = new Object();
	
	private MacroRunner runner = null;
	
	public MacroPlayer() {/* do nothing */}
	
	/**
	 * Starts a new thread for playing back the macro file.
	 * 
	 * @param fileName
	 * 		The name of the macro file to play back.
	 * @param sink
	 * 		The event listener class that receives the commands.
	 * 
	 * @throws IOException
	 * 		A file I/O error occurred.
	 * @throws IllegalArgumentException
	 * 		Either the file name or listener class parameter is <tt>null</tt>.
	 */
	public final void start(String fileName, MacroEventSink sink) throws IOException
	{
		synchronized (lock)
		{
			if (fileName == null || sink == null)
				throw new IllegalArgumentException();
			else
			{
				// Any earlier playback is cancelled before the new file is read, so even a file
				// that fails to parse leaves no player running.
				stop();
				
				runner = new MacroRunner(readCommands(fileName), sink);
			}
		}
	}

	/**
	 * Stops the macro player from continuing playback.
	 */
	public final void stop()
	{		
		synchronized (lock)
		{
			if (runner != null)
			{
				runner.cancel();
				runner = null;
			}
		}
	}
	
	/**
	 * Gets the playback state of the macro player.
	 * 
	 * @return
	 * 		<tt>true</tt> if the macro player is running; or else, <tt>false</tt>;
	 */
	public final boolean isPlaying()
	{
		synchronized (lock)
		{
			// Stays true after the runner finishes on its own, until stop or start clears the
			// runner.
			return runner != null;
		}
	}

	/**
	 * Reads the lines of a macro file as individual commands.
	 * 
	 * @param fileName
	 * 		The name of the file to read the commands from.
	 * 
	 * @return
	 * 		The list of commands read from the file.
	 * 
	 * @throws IOException
	 * 		A file I/O error occurred.
	 */
	private static List<MacroCommand> readCommands(String fileName) throws IOException
	{
		BufferedReader reader = null;
		
		try
		{
			reader = new BufferedReader(new FileReader(fileName));
			
			List<MacroCommand> commands = new ArrayList<>();
			
			String line = null;
			
			// Line numbers are one-based and count blank and comment lines, so an error message
			// points at the real line in the file.
			for (int i = 1; (line = reader.readLine()) != null; i += 1)
			{
				line = line.trim();
				
				// Lines that are empty after trimming, or that begin with ";", are skipped.
				if (line.length() > 0 && !line.startsWith(";"))
				{
					try
					{
						commands.add(new MacroCommand(line));
					}
					catch (Exception exception)
					{
						// Any parse failure ends the read for the whole file; no commands are
						// returned.
						throw new IOException("Syntax Error: Line " + i);
					}
				}
			}
			
			return commands;
		}
		finally
		{
			try
			{
				// If the FileReader constructor threw, reader is still null; the catch swallows
				// the resulting exception.
				reader.close();
			}
			catch (Exception exception)
			{
				// ignore errors
			}
		}
	}
}
