package com.wellelix.controller;

import java.util.StringTokenizer;

/**
 * This class represents an input command that can be played back from a macro file.
 */
final class MacroCommand
{
	/** The one-based ID number of the command type. */
	private int kind = 0;
	/** Array of argument integers for the command type. */
	private int[] args = null;
	
	/**
	 * Creates a new command for the given input command text.
	 * <p>
	 * 	The following keywords prefix each command type:<br>
	 * 	W = Wait,<br>
	 *  KP = Key Press,<br>
	 *  KR = Key Release,<br>
	 *  MM = Mouse Move,<br>
	 *  BP = Button Press,<br>
	 *  BR = Button Release, and<br>
	 *  CI = Character Input.
	 * </p>
	 * <p>
	 * 	The keyword is followed by exactly as many integer arguments as the command type takes, separated by spaces. Negative arguments are rejected. For example:<br>
	 *  Across four lines, instruct an "A" key to be pressed and held for one second, and then released.<br>
	 *  <br>
	 *  &nbsp;&nbsp;W 500<br>
	 *  &nbsp;&nbsp;KP 65<br>
	 *  &nbsp;&nbsp;W 1000<br>
	 *  &nbsp;&nbsp;KR 65<br>
	 * </p>
	 * 
	 * @param text
	 * 		The command text in the format specified above.
	 * 
	 * @throws NullPointerException
	 * 		The text parameter is <tt>null</tt>.
	 * @throws IllegalArgumentException
	 * 		The text parameter is not a valid command.
	 */
	public MacroCommand(String text)
	{
		int kind = 0;
		int size = 0;
		int[] args = null;
		
		StringTokenizer tokenizer = new StringTokenizer(text);
		
		while (tokenizer.hasMoreTokens())
		{
			String value = tokenizer.nextToken();
			
			// Every token after the keyword is an argument; too many are rejected like a negative one.
			if (args != null)
			{
				// Integer.decode accepts hex and octal forms too: "0x41" and "65" both give 65.
				int arg = Integer.decode(value);
				
				if (arg < 0 || size >= args.length)
					throw new IllegalArgumentException();
				else
					args[size++] = arg;
			}
			else
			{
				String keyword = value.toUpperCase();
				
				if (keyword.equals("W"))// Wait Time:
				{
					kind = 1;
					
					args = new int[1];
				}
				else if (keyword.equals("KP"))// Key Press:
				{
					kind = 2;
					
					args = new int[1];
				}
				else if (keyword.equals("KR"))// Key Release:
				{
					kind = 3;
					
					args = new int[1];
				}
				else if (keyword.equals("MM"))// Mouse Move:
				{
					kind = 4;
					
					args = new int[2];
				}
				else if (keyword.equals("BP"))// Button Press:
				{
					kind = 5;
					
					args = new int[3];
				}
				else if (keyword.equals("BR"))// Button Release:
				{
					kind = 6;
					
					args = new int[3];
				}
				else if (keyword.equals("CI"))// Character Input:
				{
					kind = 7;
					
					args = new int[1];
				}
				else
					throw new IllegalArgumentException();
			}
		}
		
		// A blank text or a wrong number of arguments is rejected: "MM 5" fills one of two slots.
		if (args == null || size != args.length)
			throw new IllegalArgumentException();
		else
		{
			this.kind = kind;
			this.args = args;
		}
	}
	
	/**
	 * Gets the ID of the command type.
	 * 
	 * @return
	 * 		The one-based ID number of the command type, from one to seven.
	 */
	public final int getKind()
	{
		return kind;
	}
	/**
	 * Gets the command's argument at the given index.
	 * 
	 * @param index
	 * 		The zero-based index of the argument.
	 * 
	 * @return
	 * 		The value of the argument index.
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 * 		The index parameter is not between zero (0) and one less than the argument size.
	 */
	public final int getArg(int index)
	{
		return args[index];
	}
}
