/*
 * Checks MacroCommand parsing and the error MacroPlayer reports for a bad line. Keywords are
 * accepted in any case with loose spacing, and hex arguments are allowed; an unknown keyword, a
 * wrong argument count, a negative wait or a non-number is rejected with a runtime exception.
 */
package com.wellelix.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MacroCommandTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void parsesEachKeywordWithItsArguments()
	{
		String[] texts = {"W 500", "kp 65", "KR 0x41", "MM 10 20", "BP 1 10 20", "BR 3 4 5", "  CI   97  "};
		
		for (int i = 0; i < texts.length; i++)
			assertEquals(texts[i], i + 1, new MacroCommand(texts[i]).getKind());
		
		MacroCommand command = new MacroCommand("BP 1 10 20");
		assertEquals(1, command.getArg(0));
		assertEquals(20, command.getArg(2));
		assertEquals(65, new MacroCommand("KR 0x41").getArg(0));
	}
	
	@Test
	public void rejectsBadCommands()
	{
		for (String text : new String[]{"", "XX 1", "MM 5", "KP 1 2", "W -1", "KP a"})
		{
			try
			{
				new MacroCommand(text);
				fail(text);
			}
			catch (RuntimeException exception)
			{
				// rejected
			}
		}
	}
	
	@Test
	public void syntaxErrorNamesTheLineInTheFile() throws Exception
	{
		File file = folder.newFile("bad.txt");
		Files.write(file.toPath(), Arrays.asList("; comment", "", "KP 65", "MM 5", "KR 65"));
		
		try
		{
			new MacroPlayer().start(file.getPath(), new MacroEventSink()
			{
				public void keyPressed(int key) { fail(); }
				public void keyReleased(int key) {}
				public void mouseMoved(int x, int y) {}
				public void mousePressed(int x, int y, int button) {}
				public void mouseReleased(int x, int y, int button) {}
				public void charInput(int character) {}
				public void onFinished() {}
			});
			fail();
		}
		catch (IOException exception)
		{
			assertEquals("Syntax Error: Line 4", exception.getMessage());
		}
	}
}
