/*
 * Checks how FrameRecorder fills a gap between two frames: at 10 frames per second a 350 ms pause
 * spans at least three intervals, so fill entries must lie between the two real frames. With flag
 * 1 each fill entry has size 0; with flag 0 each is a full copy of the last frame.
 */
package com.wellelix.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrameRecorderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/** Records a frame and another after a gap of three intervals or more; returns the sizes in the AVI index. */
	private int[] record(int flags) throws Exception
	{
		File file = new File(folder.getRoot(), "clip" + flags + ".avi");
		BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		FrameRecorder recorder = new FrameRecorder();
		
		recorder.open(file.getPath(), 10, flags);
		recorder.writeFrame(image);
		Thread.sleep(350);
		recorder.writeFrame(image);
		recorder.close();
		
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int frames = data.getInt(48);
		int[] sizes = new int[frames];
		// Each idx1 entry is 16 bytes and the index ends the file, so it starts frames * 16 bytes
		// before the end, with its size field 4 bytes earlier; each entry's size is at offset 12.
		int index = data.capacity() - frames * 16;
		assertEquals("idx1", frames * 16, data.getInt(index - 4));
		for (int i = 0; i < frames; i++)
			sizes[i] = data.getInt(index + i * 16 + 12);
		return sizes;
	}
	
	@Test
	public void gapsAreFilledWithEmptyFramesOrTheLastFrame() throws Exception
	{
		// 4 x 2 pixels at two bytes each gives 16 bytes per frame.
		int frameSize = 4 * 2 * 2;
		
		for (int flags = 0; flags <= 1; flags++)
		{
			int[] sizes = record(flags);
			
			assertTrue("frames " + sizes.length, sizes.length >= 4);
			assertEquals(frameSize, sizes[0]);
			assertEquals(frameSize, sizes[sizes.length - 1]);
			for (int i = 1; i < sizes.length - 1; i++)
				assertEquals("fill " + i, flags == 1 ? 0 : frameSize, sizes[i]);
		}
	}
}
