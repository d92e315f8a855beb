/*
 * Checks that CommandRecorder writes each input as one macro line and puts a wait line between two
 * commands made apart in time, by recording a key press, sleeping 50 ms, recording a button
 * release and reading the file back.
 */
package com.wellelix.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandRecorderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void waitLineHoldsTheTimeBetweenCommands() throws Exception
	{
		File file = new File(folder.getRoot(), "macro.txt");
		CommandRecorder recorder = new CommandRecorder();
		
		recorder.open(file.getPath());
		recorder.writeKeyPress(65);
		Thread.sleep(50);
		recorder.writeButtonRelease(1, 2, 3);
		recorder.close();
		
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(3, lines.size());
		assertEquals("KP 65", lines.get(0));
		// The wait is only required to be at least the 50 ms slept, since the real gap can run
		// longer.
		assertTrue(lines.get(1), lines.get(1).matches("W \\d+") && Integer.parseInt(lines.get(1).substring(2)) >= 50);
		assertEquals("BR 1 2 3", lines.get(2));
	}
}
