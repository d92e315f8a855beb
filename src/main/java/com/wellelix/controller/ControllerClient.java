package com.wellelix.controller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This class acts as the main client data container and manages the various controls on the client.
 */
public class ControllerClient extends JApplet implements ControllerListener, ActionListener
{
	// Mask of the bit flags of the current connection and button states.
	private int stateFlags = 0;
	// The remote desktop panel.
	RemoteDesktopPanel panel = null;
	// The array of buttons on the toolbar.
	JToggleButton[] toolbarButtons = null;
	// The frame progress bar.
	JProgressBar progressBar = null;
	// The dialog for capture settings.
	private SaveVideoDialog saveVideoDialog = null;
	// The file chooser dialog for macros.
	private MacroFileChooser macroFileChooser = null;
		
	@Override
	public void init()
	{
		try
		{
			SwingUtilities.invokeAndWait(new InitTask(this));
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
	@Override
	public void start()
	{
		try
		{
			SwingUtilities.invokeAndWait(new StartTask(this));
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
	@Override
	public void stop()
	{
		try
		{
			SwingUtilities.invokeAndWait(new StopTask(this));
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		
		// Toolbar buttons by index: 0 connect, 1 disconnect, 2 start capture, 3 stop capture, 4
		// record macro, 5 play macro, 6 stop macro.
		if (source == toolbarButtons[0])
			connect();
		else if (source == toolbarButtons[1])
			panel.disconnect();
		else if (source == toolbarButtons[2])
		{
			// Bit 4 marks capture in progress, so a second click while capturing opens no second
			// dialog.
			if ((stateFlags & 4) == 0x00)
			{
				boolean success = false;
				
				try
				{
					// The capture bit is set before the dialog opens so the buttons reflect the
					// pending state; the finally block clears it if nothing was started.
					updateControls(4, 4);
					
					if (saveVideoDialog == null)
						saveVideoDialog = new SaveVideoDialog();
					
					CaptureSettings settings = saveVideoDialog.chooseFile(this);
					
					if (settings != null)
					{
						panel.startCapture(settings.getFileName(), settings.getFrameRate(), settings.usesEmptyFrames() ? 1 : 0x00);
						
						success = true;
					}
				}
				catch (Exception exception)
				{
					showError(exception);
				}
				finally
				{
					// Capture only counts as started once startCapture returns; a cancelled dialog or
					// a thrown error puts the capture bit back to clear.
					if (!success)
						updateControls(4, 0x00);
					
					panel.requestFocus();
				}
			}
		}
		else if (source == toolbarButtons[3])
		{
			try
			{
				panel.stopCapture();
			}
			catch (Exception exception)
			{
				showError(exception);
			}
		}
		else if (source == toolbarButtons[4])
		{
			// Mask 0x18 covers recording (8) and playback (16); only one macro operation may run
			// at a time.
			if ((stateFlags & 0x18) == 0x00)
			{
				boolean success = false;
				
				try
				{
					updateControls(8, 8);
					
					if (macroFileChooser == null)
						macroFileChooser = new MacroFileChooser();
					
					String fileName = macroFileChooser.chooseSaveFile(this);
					
					if (fileName != null)
					{
						panel.startRecording(fileName);
						
						success = true;
					}
				}
				catch (Exception exception)
				{
					showError(exception);
				}
				finally
				{
					if (!success)
						updateControls(8, 0x00);
					
					panel.requestFocus();
				}
			}
		}
		else if (source == toolbarButtons[5])
		{
			// Play is refused while recording or playing, the same rule as for recording.
			if ((stateFlags & 0x18) == 0x00)
			{
				boolean success = false;
				
				try
				{
					updateControls(16, 16);
					
					if (macroFileChooser == null)
						macroFileChooser = new MacroFileChooser();
					
					String fileName = macroFileChooser.chooseOpenFile(this);
					
					if (fileName != null)
					{
						panel.startPlayback(fileName);
						
						success = true;
					}
				}
				catch (Exception exception)
				{
					showError(exception);
				}
				finally
				{
					if (!success)
						updateControls(16, 0x00);
					
					panel.requestFocus();
				}
			}
		}
		else if (source == toolbarButtons[6])
		{
			// Recording and playback are stopped independently so that a failure in the first still
			// lets the second run.
			try
			{
				panel.stopRecording();
			}
			catch (Exception exception)
			{
				// ignore errors
			}
			
			try
			{
				panel.stopPlayback();
			}
			catch (Exception exception)
			{
				// ignore errors
			}
		}
		
		// Every action ends by refreshing the buttons, even when no bits change.
		updateControls(0x00, 0x00);
	}
	
	/**
	 * Not implemented.
	 */
	@Override
	public final void onConnectionLost() {/* do nothing */}

	/**
	 * Enables the controls for a connected session.
	 */
	@Override
	public final void onConnected()
	{
		// Clears connecting (1) and connected (2), then sets connected.
		updateControls(3, 2);
	}
	
	/**
	 * Disables the controls for a disconnected session.
	 */
	@Override
	public final void onDisconnected()
	{
		// Clears both connection bits; capture and macro bits are left as they are.
		updateControls(3, 0x00);
	}

	/**
	 * Disables the capture controls.
	 */
	@Override
	public final void onCaptureStopped()
	{
		updateControls(4, 0x00);
	}

	/**
	 * Not implemented.
	 */
	@Override
	public final void onPlaybackCancelled() {/* do nothing */}

	/**
	 * Disables the playback controls.
	 */
	@Override
	public final void onPlaybackStopped()
	{
		updateControls(16, 0x00);
	}

	/**
	 * Not implemented.
	 */
	@Override
	public final void onRecordingClosed() {/* do nothing */}

	/**
	 * Disables the macro recording controls.
	 */
	@Override
	public final void onRecordingStopped()
	{
		updateControls(8, 0x00);
	}
	
	/**
	 * Sets the frame progress.
	 * 
	 * @param value
	 * 		The frame progress.
	 */
	@Override
	public final void setProgress(int value)
	{
		progressBar.setValue(value);
	}
	
	/**
	 * Starts the remote desktop connection.
	 */
	final void connect()
	{
		// Bits 1 and 2 mean connecting or connected; a repeat call does nothing then.
		if ((stateFlags & 3) != 0x00)
			return;
		else
		{
			// Enters the connecting state before the panel starts, so the connect button is
			// already disabled.
			updateControls(3, 1);
			
			panel.connect();
		}
	}
	/**
	 * Adjusts the control states with the given connection and button flags.
	 * 
	 * @param clearFlags
	 * 		Mask of the bit flags to clear from the current state flags first.
	 * @param setFlags
	 * 		Mask of the bit flags to set in the current state flags after clearing.
	 */
	private void updateControls(int clearFlags, int setFlags)
	{
		// Clear runs before set, so passing the same bit in both masks sets it; updateControls(3,
		// 2) leaves only bit 2 of the two.
		stateFlags &= ~clearFlags;
		stateFlags |= setFlags;
		
		toolbarButtons[0].setEnabled((stateFlags & 3) == 0x00);
		toolbarButtons[0].setSelected((stateFlags & 3) != 0x00);
		
		toolbarButtons[1].setEnabled((stateFlags & 3) != 0x00);
		toolbarButtons[1].setSelected((stateFlags & 3) == 0x00);
		
		// Capture can start only when connected (2) and not already capturing (4): (flags & 6)
		// must equal exactly 2.
		toolbarButtons[2].setEnabled((stateFlags & 6) == 2);
		toolbarButtons[2].setSelected((stateFlags & 4) != 0x00);
		
		toolbarButtons[3].setEnabled((stateFlags & 4) != 0x00);
		toolbarButtons[3].setSelected((stateFlags & 4) == 0x00);
		
		// Mask 0x1a is 2|8|16: macro buttons need a connection and neither recording nor playback
		// active.
		toolbarButtons[4].setEnabled((stateFlags & 0x1a) == 2);
		toolbarButtons[4].setSelected((stateFlags & 8) != 0x00);
		
		toolbarButtons[5].setEnabled((stateFlags & 0x1a) == 2);
		toolbarButtons[5].setSelected((stateFlags & 0x10) != 0x00);
		
		toolbarButtons[6].setEnabled((stateFlags & 0x18) != 0x00);
		toolbarButtons[6].setSelected((stateFlags & 0x18) == 0x00);
		
		// The progress bar is visible only while connected.
		progressBar.setVisible((stateFlags & 2) != 0x00);
	}
	
	/**
	 * Displays an error message dialog.
	 * 
	 * @param exception
	 * 		The exception to display the name and message for.
	 */
	private void showError(Exception exception)
	{
		try
		{
			JOptionPane.showMessageDialog(this, exception.getMessage(), exception.getClass().getName(), JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			panel.requestFocus();
		}
	}
	
	/**
	 * Retrieves a string configuration parameter from the applet parameter list.
	 * 
	 * @param name
	 * 		The name of the parameter.
	 * @param defaultValue
	 * 		The value to return if the parameter name does not exist or is empty.
	 * 
	 * @return
	 * 		The value of the parameter name or the default value if the parameter name does not exist or is empty.
	 */
	private String getStringParam(String name, String defaultValue)
	{
		String value = getParameter(name);
		
		// An empty value counts as missing and returns the default.
		if (value == null || value.length() <= 0)
			return defaultValue;
		else
			return value;
	}
	/**
	 * Retrieves an integer configuration parameter from the applet parameter list.
	 * 
	 * @param name
	 * 		The name of the parameter.
	 * @param defaultValue
	 * 		The value to return if the parameter name does not exist or is empty or malformed.
	 * 
	 * @return
	 * 		The value of the parameter name or the default value if the parameter name does not exist or is empty or malformed.
	 */
	private int getIntParam(String name, int defaultValue)
	{
		String value = getParameter(name);
		
		if (value == null || value.length() <= 0)
			return defaultValue;
		else
		{
			try
			{
				// A malformed number falls back to the default instead of failing setup.
				return Integer.parseInt(value);
			}
			catch (NumberFormatException exception)
			{
				return defaultValue;
			}
		}
	}
	/**
	 * Retrieves a floating-point configuration parameter from the applet parameter list.
	 * 
	 * @param name
	 * 		The name of the parameter.
	 * @param defaultValue
	 * 		The value to return if the parameter name does not exist or is empty or malformed.
	 * 
	 * @return
	 * 		The value of the parameter name or the default value if the parameter name does not exist or is empty or malformed.
	 */
	private float getFloatParam(String name, float defaultValue)
	{
		String value = getParameter(name);
		
		if (value == null || value.length() <= 0)
			return defaultValue;
		else
		{
			try
			{
				return Float.parseFloat(value);
			}
			catch (NumberFormatException exception)
			{
				return defaultValue;
			}
		}
	}
	
	/**
	 * Builds the remote desktop panel, the toolbar and the progress bar from the applet parameters.
	 * 
	 * @param client
	 * 		The client to set up.
	 */
	static void initialize(ControllerClient client)
	{
		String lookAndFeel = client.getStringParam("LookAndFeel", "");
		
		if (lookAndFeel.length() > 0)
		{
			try
			{
				UIManager.setLookAndFeel(lookAndFeel);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
		
		String proxyType = client.getStringParam("ProxyType", "");
		// With no ProxyHost or ServerHost given, the host the applet was loaded from is used.
		String proxyHost = client.getStringParam("ProxyHost", client.getCodeBase().getHost());
		int proxyPort = client.getIntParam("ProxyPort", 8888);
		
		String serverHost = client.getStringParam("ServerHost", client.getCodeBase().getHost());
		int serverPort = client.getIntParam("ServerPort", 7777);
		
		int screenDepth = client.getIntParam("ScreenDepth", 16);
		float scaleRatio = client.getFloatParam("ScreenScale", 1.f);
		
		client.panel = new RemoteDesktopPanel(client, proxyType, proxyHost, proxyPort, serverHost, serverPort, screenDepth, scaleRatio);
		client.panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		
		Icon[] icons = new Icon[7];
		
		BufferedImage iconStrip = null;
		
		try
		{
			iconStrip = ImageIO.read(client.getClass().getResource("/toolbar.png"));
		}
		catch (IOException | IllegalArgumentException exception)
		{
			// ImageIO throws an IllegalArgumentException when the resource is missing.
			exception.printStackTrace();
		}
		
		// A missing strip, or one whose width doesn't divide into seven icons, gives way to a blank one.
		if (iconStrip == null || (iconStrip.getWidth() % icons.length) != 0)
			iconStrip = new BufferedImage(icons.length << 4, 16, BufferedImage.TYPE_INT_ARGB);
		
		int stripWidth = iconStrip.getWidth();
		int iconHeight = iconStrip.getHeight();
		
		// The strip, whose width now divides by seven, is cut into seven equal cells; a 112-pixel
		// strip gives 16-pixel icons.
		if (stripWidth > 0 && iconHeight > 0)
		{
			int subWidth = (stripWidth / icons.length);
			
			for (int i = 0; i < icons.length; i += 1)
				icons[i] = new ImageIcon(iconStrip.getSubimage(subWidth * i, 0, subWidth, iconHeight));
		}
		
		client.toolbarButtons = new JToggleButton[7];
		client.toolbarButtons[0] = new JToggleButton();
		client.toolbarButtons[0].setIcon(icons[0]);
		client.toolbarButtons[0].setFocusable(false);
		client.toolbarButtons[0].setToolTipText("Connect");
		client.toolbarButtons[0].addActionListener(client);
		
		client.toolbarButtons[1] = new JToggleButton();
		client.toolbarButtons[1].setIcon(icons[1]);
		client.toolbarButtons[1].setFocusable(false);
		client.toolbarButtons[1].setToolTipText("Disconnect");
		client.toolbarButtons[1].addActionListener(client);
		
		client.toolbarButtons[2] = new JToggleButton();
		client.toolbarButtons[2].setIcon(icons[2]);
		client.toolbarButtons[2].setFocusable(false);
		client.toolbarButtons[2].setToolTipText("Start Capture");
		client.toolbarButtons[2].addActionListener(client);
		
		client.toolbarButtons[3] = new JToggleButton();
		client.toolbarButtons[3].setIcon(icons[3]);
		client.toolbarButtons[3].setFocusable(false);
		client.toolbarButtons[3].setToolTipText("Stop Capture");
		client.toolbarButtons[3].addActionListener(client);
		
		client.toolbarButtons[4] = new JToggleButton();
		client.toolbarButtons[4].setIcon(icons[4]);
		client.toolbarButtons[4].setFocusable(false);
		client.toolbarButtons[4].setToolTipText("Record Macro");
		client.toolbarButtons[4].addActionListener(client);
		
		client.toolbarButtons[5] = new JToggleButton();
		client.toolbarButtons[5].setIcon(icons[5]);
		client.toolbarButtons[5].setFocusable(false);
		client.toolbarButtons[5].setToolTipText("Play Macro");
		client.toolbarButtons[5].addActionListener(client);
		
		client.toolbarButtons[6] = new JToggleButton();
		client.toolbarButtons[6].setIcon(icons[6]);
		client.toolbarButtons[6].setFocusable(false);
		client.toolbarButtons[6].setToolTipText("Stop Macro");
		client.toolbarButtons[6].addActionListener(client);
		
		Dimension progressSize = new Dimension();
		// The progress bar is five icons wide and 4 pixels taller than an icon; with 16-pixel
		// icons that is 80 by 20.
		progressSize.width = (icons[0].getIconWidth() * 5);
		progressSize.height = (icons[0].getIconHeight() + 4);
		
		client.progressBar = new JProgressBar();
		client.progressBar.setMaximumSize(progressSize);
		client.progressBar.setPreferredSize(progressSize);
		client.progressBar.setStringPainted(true);
		client.progressBar.setToolTipText("Frame Progress");
		
		JToolBar toolBar = new JToolBar();
		toolBar.add(client.toolbarButtons[0]);
		toolBar.add(client.toolbarButtons[1]);
		toolBar.addSeparator();
		toolBar.add(client.toolbarButtons[2]);
		toolBar.add(client.toolbarButtons[3]);
		toolBar.addSeparator();
		toolBar.add(client.toolbarButtons[4]);
		toolBar.add(client.toolbarButtons[5]);
		toolBar.add(client.toolbarButtons[6]);
		toolBar.addSeparator();
		toolBar.add(client.progressBar);
		toolBar.setFloatable(false);
		
		Container container = client.getContentPane();
		container.setBackground(Color.WHITE);
		container.setForeground(Color.BLACK);
		container.add(toolBar, BorderLayout.NORTH);
		container.add(client.panel, BorderLayout.CENTER);
		
		// Mask 255 clears every state bit, so the client starts disconnected with only Connect
		// enabled.
		client.updateControls(255, 0x00);
	}
}
