package com.wellelix.controller;

import java.awt.Image;
import java.io.IOException;

/**
 * The class records image frames to an AVI file.
 */
final class FrameRecorder
{
	// The AVI file writer.
	private AviWriter encoder = null;
	// The last error thrown from the writer.
	private IOException error = null;
	
	// The number of milliseconds between AVI frames.
	private long frameInterval = 0;
	// Indicates whether skipped intervals get empty frames instead of the last frame again.
	private boolean emptyFrames = false;
	
	// The timestamp of the first frame written.
	private long firstFrameTime = 0;
	
	public FrameRecorder()
	{
		encoder = new AviWriter();
	}
	
	/**
	 * Closes any open file and opens a new AVI file at the given path and frame rate.
	 * 
	 * @param fileName
	 * 		The name of the file to create or overwrite.
	 * @param frameRate
	 * 		The AVI animation frame rate.
	 * @param flags
	 * 		Bit flag mask; bit 1 fills skipped intervals with empty frames.
	 * 
	 * @throws IOException
	 * 		A file I/O error occurred.
	 */
	public final synchronized void open(String fileName, int frameRate, int flags) throws IOException
	{
		try
		{
			close();
		}
		catch (Exception exception)
		{
			// ignore errors
		}
		
		encoder.open(fileName, frameRate);
		
		frameInterval = (1000 / frameRate);
		
		if ((flags & 1) != 0)
			emptyFrames = true;
	}
	/**
	 * Closes the open AVI file and resets the recording state.
	 * 
	 * @throws IOException
	 * 		A file I/O error occurred.
	 */
	public final synchronized void close() throws IOException
	{
		try
		{
			encoder.close();
		}
		finally
		{
			error = null;
			frameInterval = 0;
			emptyFrames = false;
			firstFrameTime = 0;
		}
	}
	
	/**
	 * Writes an image frame to the AVI file.
	 * <p>
	 * 	Frames arriving before the next frame interval are dropped. Intervals that passed without a frame are filled before the image is written.
	 * </p>
	 * <p>
	 * 	Once a write has failed, the same error is thrown on every later call until the file is closed.
	 * </p>
	 * 
	 * @param image
	 * 		The image to write.
	 * 
	 * @throws IOException
	 * 		A file I/O error occurred.
	 */
	public final synchronized void writeFrame(Image image) throws IOException
	{
		if (error != null)
			throw error;
		else
		{
			try
			{
				if (!encoder.isOpen())
					return;
				
				long currentFrameTime = System.currentTimeMillis();
				
				int frameCount = encoder.getFrameCount();
				
				if (frameCount == 0)
				{
					encoder.addFrame(image);
					
					firstFrameTime = currentFrameTime;
					
					return;
				}
				else
				{
					long elapsedTime = (currentFrameTime - firstFrameTime);
					long intervalTime = (frameCount * frameInterval);
					
					if (elapsedTime < intervalTime)
						return;
					else
					{
						intervalTime += frameInterval;
						
						while (intervalTime < elapsedTime)
						{
							if (emptyFrames)
								encoder.writeEmptyFrame();
							else
								encoder.writeDuplicateFrame();
							
							intervalTime += frameInterval;
						}
					}
				}
				
				encoder.addFrame(image);
			}
			catch (IOException exception)
			{
				error = exception;
				
				throw exception;
			}
		}
	}
	
	/**
	 * Determines whether an AVI file is open for recording.
	 * 
	 * @return
	 * 		<tt>true</tt> if a file is open; or else, <tt>false</tt>.
	 */
	public final synchronized boolean isRecording()
	{
		return encoder.isOpen();
	}
}
