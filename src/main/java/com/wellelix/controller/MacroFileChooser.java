package com.wellelix.controller;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Chooser used to open or save macro files.
 */
final class MacroFileChooser
{
	/** File chooser used for opening macro files. */
	private JFileChooser openChooser = null;
	/** File chooser used for saving macro files. */
	private JFileChooser saveChooser = null;
	
	/**
	 * Creates a new chooser.
	 */
	public MacroFileChooser()
	{
		openChooser = new JFileChooser();
		openChooser.setDialogTitle("Play Macro");
		openChooser.addChoosableFileFilter(new FileNameExtensionFilter("Macro Files", "txt"));
		
		saveChooser = new JFileChooser();
		saveChooser.setDialogTitle("Record Macro");
		// Preselects macro.txt in the chooser's starting directory as the default save name.
		saveChooser.setSelectedFile(new File(saveChooser.getCurrentDirectory(), "macro.txt"));
		saveChooser.addChoosableFileFilter(new FileNameExtensionFilter("Macro Files", "txt"));
	}
	
	/**
	 * Opens a file chooser dialog for opening macro files.
	 * 
	 * @param window
	 * 		The application frame or display window that this dialog is created from.
	 * 
	 * @return
	 * 		The selected file name or <tt>null</tt> if the dialog was cancelled or no file was selected.
	 */
	public final String chooseOpenFile(Component window)
	{
		// Loops so that naming a missing file shows an error and reopens the dialog; cancel
		// returns null.
		while (openChooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
		{
			File file = openChooser.getSelectedFile();
			
			if (file == null)
				return null;
			else if (file.exists())
				return file.getPath();
			else
			{
				JOptionPane.showMessageDialog(window, String.format("\"%s\" does not exist.", file.getName()), "File Not Found", JOptionPane.ERROR_MESSAGE);
				
				continue;
			}
		}
		
		return null;
	}
	/**
	 * Opens a file chooser dialog for saving macro files.
	 * 
	 * @param window
	 * 		The application frame or display window that this dialog is created from.
	 * 
	 * @return
	 * 		The selected file name or <tt>null</tt> if the dialog was cancelled or no file was selected.
	 */
	public final String chooseSaveFile(Component window)
	{
		while (saveChooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION)
		{
			File file = saveChooser.getSelectedFile();
			
			if (file == null)
				return null;
			else
			{
				// Appends .txt unless the name already ends with it in any case: "run" becomes
				// "run.txt", "RUN.TXT" stays as it is.
				if (!file.getPath().toLowerCase().endsWith(".txt"))
				{
					file = new File(file.getPath() + ".txt");
					
					// Keeps the adjusted name selected so it shows if the dialog reopens.
					saveChooser.setSelectedFile(file);
				}
				
				if (file.exists())
				{
					String message = String.format("\"%s\" already exists. Overwrite?", file.getName());
					String title = "Confirm Overwrite";
					String[] options = {"Yes", "No"};
					// No is the default choice, so pressing Enter does not overwrite.
					int response = JOptionPane.showOptionDialog(window, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
					
					// YES_OPTION and OK_OPTION are both 0, so this tests for Yes; No or closing
					// the dialog asks again.
					if (response != JOptionPane.OK_OPTION)
						continue;
					else
						return file.getPath();
				}
				else
					return file.getPath();
			}
		}
		
		return null;
	}
}
