package com.wellelix.controller;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class shows the remote screen, sends the input on it to the remote desktop server, and captures, records and plays back.
 */
public class RemoteDesktopPanel extends JPanel implements MacroEventSink, KeyListener, MouseListener, MouseMotionListener
{
	// The listener of the connection, capture and macro events.
	ControllerListener owner = null;
	
	// The proxy type ("HTTP" or "SOCKS", any case), or empty for a direct connection.
	private String proxyType = null;
	private String proxyHost = null;
	private int proxyPort = 0;
	private String serverHost = null;
	private int serverPort = 0;
	// The colour depth asked of the server.
	private int screenDepth = 0;
	// The ratio the remote screen is drawn at.
	private float scaleRatio = 1.f;
	
	// Guards the connection thread and the socket.
	private final Object lock = new Object();
	// The thread that owns the connection: the init thread, then the play thread; null when no
	// connection is active or under way.
	private Thread connection = null;
	// The socket of the connection.
	private Socket socket = null;
	// The stream of input commands to the server, once the handshake is sent; writes lock on it.
	private volatile DataOutputStream output = null;
	// The last frame received.
	private volatile BufferedImage image = null;
	
	// The AVI capture of the frames received.
	private final FrameRecorder frameRecorder = new FrameRecorder();
	// The macro recording of the input.
	private final CommandRecorder commandRecorder = new CommandRecorder();
	// The macro playback.
	private final MacroPlayer macroPlayer = new MacroPlayer();
	
	/**
	 * Creates a new remote desktop panel.
	 * 
	 * @param owner
	 * 		The listener of the connection, capture and macro events.
	 * @param proxyType
	 * 		The proxy type ("HTTP" or "SOCKS"), or empty for a direct connection.
	 * @param proxyHost
	 * 		The proxy host name.
	 * @param proxyPort
	 * 		The proxy port.
	 * @param serverHost
	 * 		The remote desktop server host name.
	 * @param serverPort
	 * 		The remote desktop server port.
	 * @param screenDepth
	 * 		The colour depth asked of the server.
	 * @param scaleRatio
	 * 		The ratio the remote screen is drawn at.
	 */
	public RemoteDesktopPanel(ControllerListener owner, String proxyType, String proxyHost, int proxyPort, String serverHost, int serverPort, int screenDepth, float scaleRatio)
	{
		this.owner = owner;
		this.proxyType = proxyType;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.screenDepth = screenDepth;
		this.scaleRatio = scaleRatio;
		
		setFocusable(true);
		// Tab and the other focus keys go to the server too.
		setFocusTraversalKeysEnabled(false);
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	
	/**
	 * Starts connecting on a new thread, unless a connection is active or under way.
	 */
	final void connect()
	{
		synchronized (lock)
		{
			// A non-null thread means a connection is active or under way, so a second connect is
			// ignored.
			if (connection != null)
				return;
			else
			{
				connection = new PanelInitThread(this);
				connection.start();
			}
		}
	}
	/**
	 * Opens the connection and sends the handshake, then starts the play thread. Runs on the init thread.
	 */
	final void init()
	{
		try
		{
			Socket socket = null;
			
			// An empty type connects directly. Any other name must match Proxy.Type once
			// upper-cased; an unknown one throws, and the catch below treats that as a failed
			// connect.
			if (proxyType.length() <= 0)
				socket = new Socket();
			else
				socket = new Socket(new Proxy(Proxy.Type.valueOf(proxyType.toUpperCase()), new InetSocketAddress(proxyHost, proxyPort)));
			
			synchronized (lock)
			{
				// A disconnect since connect() cleared the owner, so this thread quits without
				// publishing its socket.
				if (connection != Thread.currentThread())
					return;
				else
					this.socket = socket;
			}
			
			// A disconnect while connecting closes the socket, which ends the wait here.
			socket.connect(new InetSocketAddress(serverHost, serverPort));
			
			DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// The handshake is the colour depth as one 4-byte big-endian int.
			output.writeInt(screenDepth);
			output.flush();
			
			synchronized (lock)
			{
				if (connection != Thread.currentThread())
					return;
				else
				{
					// Output is published only after the handshake is flushed, so no input command
					// can come before the depth.
					this.output = output;
					
					SwingUtilities.invokeLater(new FocusTask(this));
					
					// Ownership passes to the play thread; from here checks made by the init
					// thread fail.
					connection = new PanelPlayThread(this);
					connection.start();
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			
			synchronized (lock)
			{
				// After a disconnect, the buttons were already reset by it.
				if (connection != Thread.currentThread())
					return;
				else
				{
					connection = null;
					// This is the field, as the local socket is out of scope here.
					socket = null;
				}
			}
			
			// Reset is queued before enable, the same order as a lost connection followed by
			// disconnect.
			SwingUtilities.invokeLater(new ButtonResetTask(this));
			SwingUtilities.invokeLater(new ButtonEnableTask(this));
		}
	}
	/**
	 * Reads and shows the frames until the connection ends. Runs on the play thread.
	 */
	final void play()
	{
		try
		{
			DataInputStream input = null;
			
			synchronized (lock)
			{
				if (connection != Thread.currentThread())
					return;
				else
					input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			}
			
			for (;;)
			{
				// Each frame is a 4-byte big-endian length, then that many bytes of an image
				// ImageIO can read. A negative length throws and ends the connection.
				int size = input.readInt();
				byte[] data = new byte[size];
				
				for (int count = 0; count < size;)
				{
					// A read may return fewer bytes than asked, so it loops until the frame is
					// whole.
					int read = input.read(data, count, size - count);
					
					if (read < 0)
						throw new EOFException();
					
					count += read;
					
					// The long product keeps large frames from overflowing: count 25,000,000 of
					// 50,000,000 gives 50, where int arithmetic would wrap.
					SwingUtilities.invokeLater(new ProgressTask(this, (int)(count * 100L / size)));
				}
				
				// Data ImageIO cannot decode gives null. That frame is skipped and the connection
				// is kept.
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
				
				if (image != null)
				{
					this.image = image;
					
					repaint();
					
					try
					{
						frameRecorder.writeFrame(image);
					}
					catch (IOException exception)
					{
						// A failed AVI write ends only the capture, not the connection.
						exception.printStackTrace();
						
						try
						{
							stopCapture();
						}
						catch (IOException closeException)
						{
							closeException.printStackTrace();
						}
					}
				}
			}
		}
		catch (Exception exception)
		{
			// The server closed the connection or a read failed.
		}
		
		synchronized (lock)
		{
			// After a disconnect, this thread no longer owns the connection.
			if (connection == Thread.currentThread())
			{
				// Only the owning thread resets the buttons, so a disconnect by hand does not
				// reset them twice.
				SwingUtilities.invokeLater(new ButtonResetTask(this));
				
				disconnect();
			}
		}
	}
	/**
	 * Closes the connection and ends the capture, the macro recording and the macro playback that are running.
	 */
	final void disconnect()
	{
		synchronized (lock)
		{
			// Clearing the owner first makes the init and play threads see that they lost the
			// connection.
			connection = null;
			output = null;
			
			try
			{
				// The NullPointerException thrown when there is no socket is caught here too.
				socket.close();
			}
			catch (Exception exception)
			{
				// ignore errors
			}
			
			socket = null;
		}
		
		if (frameRecorder.isRecording())
		{
			try
			{
				stopCapture();
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
			}
		}
		
		if (commandRecorder.isOpen())
			stopRecording();
		
		if (macroPlayer.isPlaying())
			stopPlayback();
		
		SwingUtilities.invokeLater(new ButtonEnableTask(this));
	}
	
	/**
	 * Starts capturing the frames received to an AVI file.
	 * 
	 * @param fileName
	 * 		The name of the AVI file.
	 * @param frameRate
	 * 		The AVI frame rate.
	 * @param flags
	 * 		Bit flag mask; bit 1 fills skipped intervals with empty frames.
	 * 
	 * @throws IOException
	 * 		A file I/O error occurred.
	 */
	final void startCapture(String fileName, int frameRate, int flags) throws IOException
	{
		frameRecorder.open(fileName, frameRate, flags);
	}
	/**
	 * Stops capturing and closes the AVI file.
	 * 
	 * @throws IOException
	 * 		A file I/O error occurred.
	 */
	final void stopCapture() throws IOException
	{
		try
		{
			frameRecorder.close();
		}
		finally
		{
			// The buttons change even when closing the file throws.
			SwingUtilities.invokeLater(new ButtonHideTask(this));
		}
	}
	/**
	 * Starts recording the input to a macro file.
	 * 
	 * @param fileName
	 * 		The name of the macro file.
	 * 
	 * @throws IOException
	 * 		A file I/O error occurred.
	 */
	final void startRecording(String fileName) throws IOException
	{
		commandRecorder.open(fileName);
	}
	/**
	 * Stops recording and closes the macro file.
	 */
	final void stopRecording()
	{
		commandRecorder.close();
		
		SwingUtilities.invokeLater(new ButtonCompleteTask(this));
		SwingUtilities.invokeLater(new PanelStopTask(this));
	}
	/**
	 * Starts playing back a macro file to the server.
	 * 
	 * @param fileName
	 * 		The name of the macro file.
	 * 
	 * @throws IOException
	 * 		A file I/O error occurred.
	 */
	final void startPlayback(String fileName) throws IOException
	{
		macroPlayer.start(fileName, this);
	}
	/**
	 * Stops the macro playback.
	 */
	final void stopPlayback()
	{
		macroPlayer.stop();
		
		SwingUtilities.invokeLater(new ButtonShowTask(this));
		SwingUtilities.invokeLater(new ButtonFinishTask(this));
	}
	
	/**
	 * Sends an input command to the server, if connected.
	 * 
	 * @param kind
	 * 		The ID of the command type, as in {@link MacroCommand#getKind()}.
	 * @param args
	 * 		The arguments of the command.
	 */
	private void send(int kind, int... args)
	{
		// The volatile field is read once, so a disconnect between the check and the writes cannot
		// cause a null dereference.
		DataOutputStream output = this.output;
		
		if (output != null)
		{
			// Locking the stream keeps commands from the event thread and the macro player from
			// mixing their bytes.
			synchronized (output)
			{
				try
				{
					// A command is one kind byte, then each argument as a 4-byte int. For example,
					// a press at (30, 20) with button 3 is 13 bytes.
					output.writeByte(kind);
					
					for (int arg : args)
						output.writeInt(arg);
					
					output.flush();
				}
				catch (IOException exception)
				{
					// ignore errors; the play thread ends the connection when the socket fails
				}
			}
		}
	}
	
	@Override
	public final void keyPressed(int key)
	{
		// Kinds 2 to 7 are KP, KR, MM, BP, BR and CI in the macro syntax. Kind 1, the wait W, is
		// never sent.
		send(2, key);
	}
	@Override
	public final void keyReleased(int key)
	{
		send(3, key);
	}
	@Override
	public final void mouseMoved(int x, int y)
	{
		send(4, x, y);
	}
	@Override
	public final void mousePressed(int x, int y, int button)
	{
		send(5, x, y, button);
	}
	@Override
	public final void mouseReleased(int x, int y, int button)
	{
		send(6, x, y, button);
	}
	@Override
	public final void charInput(int character)
	{
		send(7, character);
	}
	@Override
	public final void onFinished()
	{
		SwingUtilities.invokeLater(new ButtonFinishTask(this));
	}
	
	@Override
	public final void keyPressed(KeyEvent event)
	{
		keyPressed(event.getKeyCode());
		
		try
		{
			commandRecorder.writeKeyPress(event.getKeyCode());
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}
	@Override
	public final void keyReleased(KeyEvent event)
	{
		keyReleased(event.getKeyCode());
		
		try
		{
			commandRecorder.writeKeyRelease(event.getKeyCode());
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}
	@Override
	public final void keyTyped(KeyEvent event)
	{
		charInput(event.getKeyChar());
		
		try
		{
			commandRecorder.writeCharInput(event.getKeyChar());
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}
	@Override
	public final void mouseMoved(MouseEvent event)
	{
		int x = getRemoteX(event);
		int y = getRemoteY(event);
		
		mouseMoved(x, y);
		
		try
		{
			commandRecorder.writeMouseMove(x, y);
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}
	@Override
	public final void mouseDragged(MouseEvent event)
	{
		// A drag is sent as a plain move; the button state comes from the earlier press.
		mouseMoved(event);
	}
	@Override
	public final void mousePressed(MouseEvent event)
	{
		int x = getRemoteX(event);
		int y = getRemoteY(event);
		
		mousePressed(x, y, event.getButton());
		
		try
		{
			// The macro file puts the button first ("BP 1 10 10"), unlike the wire order x, y,
			// button.
			commandRecorder.writeButtonPress(event.getButton(), x, y);
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}
	@Override
	public final void mouseReleased(MouseEvent event)
	{
		int x = getRemoteX(event);
		int y = getRemoteY(event);
		
		mouseReleased(x, y, event.getButton());
		
		try
		{
			commandRecorder.writeButtonRelease(event.getButton(), x, y);
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}
	@Override
	public final void mouseClicked(MouseEvent event) {/* do nothing */}
	@Override
	public final void mouseEntered(MouseEvent event) {/* do nothing */}
	@Override
	public final void mouseExited(MouseEvent event) {/* do nothing */}
	
	/**
	 * Gets the remote-screen x-coordinate of a mouse event.
	 * 
	 * @param event
	 * 		The mouse event on the panel.
	 * 
	 * @return
	 * 		The x-coordinate less the left inset, divided by the scale ratio.
	 */
	private int getRemoteX(MouseEvent event)
	{
		// For example, with the left inset 0 and ratio 0.5, panel x 30 is remote x 60. The cast
		// truncates toward zero.
		return (int)((event.getX() - getInsets().left) / scaleRatio);
	}
	/**
	 * Gets the remote-screen y-coordinate of a mouse event.
	 * 
	 * @param event
	 * 		The mouse event on the panel.
	 * 
	 * @return
	 * 		The y-coordinate less the top inset, divided by the scale ratio.
	 */
	private int getRemoteY(MouseEvent event)
	{
		return (int)((event.getY() - getInsets().top) / scaleRatio);
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		BufferedImage image = this.image;
		
		if (image != null)
		{
			Insets insets = getInsets();
			
			// The image is drawn at the same inset and ratio that getRemoteX and getRemoteY undo.
			// For example, 16 x 8 at ratio 1.5 is drawn 24 x 12.
			g.drawImage(image, insets.left, insets.top, (int)(image.getWidth() * scaleRatio), (int)(image.getHeight() * scaleRatio), null);
		}
	}
}
