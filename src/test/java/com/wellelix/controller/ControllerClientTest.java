/*
 * Drives ControllerClient as its host starts it (stub, init, shown frame, then start) against a
 * loopback ServerSocket that plays the remote desktop server. The server side reads the four-byte
 * colour depth handshake, sends PNG frames prefixed by their byte count, and reads input commands
 * as a kind byte followed by int arguments. Toolbar state is read as a string of + and - for seven
 * buttons plus the progress bar, and each test polls for the string it expects after pressing
 * buttons or sending events. File choosers that buttons open are found among the open windows and
 * answered with a file in a temporary folder.
 */
package com.wellelix.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each toolbar job through the applet as its host starts it, against a server socket that speaks the wire.
 */
public class ControllerClientTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private ServerSocket server;
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;
	private ControllerClient client;
	private AppletStub stub;
	private JFrame frame;
	
	@Before
	public void setUp() throws Exception
	{
		// Port 0 picks a free port, and a backlog of 1 covers the single connection each test
		// makes; the port is handed to the applet as its ServerPort parameter.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final String port = String.valueOf(server.getLocalPort());
		final URL codeBase = new URL("http://localhost/");
		
		client = new ControllerClient();
		client.setStub(stub = new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			// Only ServerPort is answered, so the depth of 16 that connect expects comes from the
			// applet itself, not from the stub.
			public String getParameter(String name) { return name.equals("ServerPort") ? port : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		client.init();
		
		frame = new JFrame();
		frame.add(client);
		frame.setSize(400, 300);
		// The frame is shown on the event thread and waited for, so the panel can take focus
		// before connect checks isFocusOwner.
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
	}
	
	@After
	public void tearDown() throws Exception
	{
		client.stop();
		client.destroy();
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		server.close();
		
		// socket stays null in a test that never accepts a connection, such as the failed connect
		// test.
		if (socket != null)
			socket.close();
	}
	
	/** Starts the applet, takes its connection and sends one 16 x 8 frame of the given colour. */
	private void connect(int rgb) throws Exception
	{
		client.start();
		
		// start makes the applet connect, and accept blocks until it does.
		socket = server.accept();
		// A 10 s read timeout makes a test fail rather than hang when an expected command never
		// arrives.
		socket.setSoTimeout(10000);
		input = new DataInputStream(socket.getInputStream());
		output = new DataOutputStream(socket.getOutputStream());
		// The client's first four bytes are the colour depth it asks for, written by
		// RemoteDesktopPanel.init.
		assertEquals("ScreenDepth handshake", 16, input.readInt());
		
		sendFrame(rgb);
		// In "-++-++-+" button 0 is off, 1, 2, 4 and 5 are on, 3 and 6 are off, and the progress
		// bar is hidden; focus on the panel is needed so that key events dispatched later reach
		// it.
		waitFor(() -> buttons().equals("-++-++-+") && client.panel.isFocusOwner());
	}
	
	private void sendFrame(int rgb) throws IOException
	{
		BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
		// A TYPE_INT_RGB raster is a DataBufferInt with one int per pixel, so filling its array
		// paints all 16 x 8 pixels the one colour.
		Arrays.fill(((DataBufferInt)image.getRaster().getDataBuffer()).getData(), rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// The byte count then the PNG bytes is the framing RemoteDesktopPanel.play reads.
		output.writeInt(png.size());
		output.write(png.toByteArray());
		output.flush();
	}
	
	/** Reads one input command from the wire in the macro file's syntax, with the arguments in wire order. */
	private String readEvent() throws IOException
	{
		int kind = input.readByte();
		// The array index is the wire kind, matching the kinds RemoteDesktopPanel.send uses: 1 W,
		// 2 KP, 3 KR, 4 MM, 5 BP, 6 BR, 7 CI.
		String line = new String[]{"", "W", "KP", "KR", "MM", "BP", "BR", "CI"}[kind];
		
		// Kind 4 has two int arguments, 5 and 6 have three, every other kind one; kind 5 followed
		// by 30, 20 and 3 reads as "BP 30 20 3".
		for (int i = (kind == 4 ? 2 : kind == 5 || kind == 6 ? 3 : 1); i > 0; i--)
			line += " " + input.readInt();
		
		return line;
	}
	
	/** Enabled (+) or not (-) for the seven buttons, then whether the progress bar is visible. */
	private String buttons() throws Exception
	{
		AtomicReference<String> states = new AtomicReference<>();
		// The states are read on the event thread, and invokeAndWait hands them back through the
		// AtomicReference.
		SwingUtilities.invokeAndWait(() -> {
			String text = "";
			for (int i = 0; i < 7; i++)
				text += client.toolbarButtons[i].isEnabled() ? "+" : "-";
			states.set(text + (client.progressBar.isVisible() ? "+" : "-"));
		});
		return states.get();
	}
	
	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Polls every 20 ms and fails with "timed out" once 10 s pass without the condition
		// holding; an exception from the condition fails the test at once.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}
	
	/** Presses a toolbar button and answers the file chooser it opens with the given file. */
	private void press(int button, File file) throws Exception
	{
		// The click is queued rather than waited for, since the file chooser it opens keeps that
		// event-thread call from returning until the dialog is answered.
		SwingUtilities.invokeLater(() -> client.toolbarButtons[button].doClick());
		
		AtomicReference<JFileChooser> chooser = new AtomicReference<>();
		waitFor(() -> {
			// A JFileChooser dialog is recognised as a showing JDialog whose first content
			// component is the chooser.
			for (Window window : Window.getWindows())
				if (window.isShowing() && window instanceof JDialog && ((JDialog)window).getContentPane().getComponent(0) instanceof JFileChooser)
					chooser.set((JFileChooser)((JDialog)window).getContentPane().getComponent(0));
			return chooser.get() != null;
		});
		SwingUtilities.invokeAndWait(() -> {
			// Selecting the file and approving it closes the dialog as the approve button would.
			chooser.get().setSelectedFile(file);
			chooser.get().approveSelection();
		});
	}
	
	private void press(int button) throws Exception
	{
		// Buttons that open no dialog are clicked and waited for on the event thread.
		SwingUtilities.invokeAndWait(() -> client.toolbarButtons[button].doClick());
	}
	
	private void dispatch(AWTEvent event) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> client.panel.dispatchEvent(event));
	}
	
	private MouseEvent mouse(int id, int x, int y, int button)
	{
		// A click count of 1 and no modifiers; x and y are panel coordinates, before the insets
		// are taken off.
		return new MouseEvent(client.panel, id, 0L, 0, x, y, 1, false, button);
	}
	
	@Test
	public void startConnectsAndShowsTheFrame() throws Exception
	{
		// Before start only button 0 is enabled and the progress bar is hidden.
		assertEquals("+-------", buttons());
		
		connect(0x00ff00);
		
		waitFor(() -> {
			// With the top inset of 4 and no left inset, the 16 x 8 frame is drawn over (0, 4) to
			// (15, 11), so (15, 11) is its bottom-right pixel and (5, 1) lies in the inset.
			BufferedImage shown = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeAndWait(() -> client.panel.paint(shown.getGraphics()));
			// The panel's border leaves 4 pixels at the top.
			return (shown.getRGB(15, 11) & 0xffffff) == 0x00ff00 && (shown.getRGB(5, 1) & 0xffffff) != 0x00ff00;
		});
		// play reports count * 100 / size after each read, so 100 means the whole frame arrived.
		waitFor(() -> client.progressBar.getValue() == 100);
	}
	
	@Test
	public void initBuildsTheToolbarWhenTheIconStripIsMissingOrUneven() throws Exception
	{
		File uneven = folder.newFile("toolbar.png");
		// The first pass gives no strip at all; the second gives this 100 x 16 image.
		ImageIO.write(new BufferedImage(100, 16, BufferedImage.TYPE_INT_ARGB), "png", uneven);
		URL classes = ControllerClient.class.getProtectionDomain().getCodeSource().getLocation();
		
		for (URL strip : new URL[]{null, uneven.toURI().toURL()})
		{
			// The applet's classes are loaded afresh by a loader that answers toolbar.png with this strip.
			ClassLoader loader = new URLClassLoader(new URL[]{classes}, ClassLoader.getSystemClassLoader().getParent())
			{
				// A null URL stands for a strip that cannot be found.
				public URL getResource(String name) { return name.equals("toolbar.png") ? strip : super.getResource(name); }
			};
			// The loader's parent sits above the application class path, so ControllerClient is
			// defined afresh by this loader and looks up toolbar.png through the override; it is
			// used as a JApplet because it is a different class from the test's ControllerClient.
			JApplet applet = (JApplet)loader.loadClass(ControllerClient.class.getName()).getConstructor().newInstance();
			applet.setStub(stub);
			applet.init();
			// Both the toolbar and the panel must still be added, whichever strip init gets.
			assertEquals("toolbar and panel for " + strip, 2, applet.getContentPane().getComponentCount());
		}
	}
	
	@Test
	public void inputIsSentInRemoteCoordinates() throws Exception
	{
		connect(0);
		
		// With the top inset of 4, no left inset and a scale of 1, the press at (30, 24) is sent
		// as (30, 20), and the drag, handled as a move, as (31, 21).
		dispatch(mouse(MouseEvent.MOUSE_PRESSED, 30, 24, MouseEvent.BUTTON3));
		dispatch(mouse(MouseEvent.MOUSE_DRAGGED, 31, 25, MouseEvent.NOBUTTON));
		dispatch(new KeyEvent(client.panel, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_A, 'a'));
		// KEY_TYPED carries VK_UNDEFINED with the character, which is sent as character input 97.
		dispatch(new KeyEvent(client.panel, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, 'a'));
		
		// Arguments come in wire order: x, y, then button.
		assertEquals("BP 30 20 3", readEvent());
		assertEquals("MM 31 21", readEvent());
		assertEquals("KP 65", readEvent());
		assertEquals("CI 97", readEvent());
	}
	
	@Test
	public void captureWritesTheFramesToAnAviFile() throws Exception
	{
		connect(0);
		// The dialog adds the extension.
		press(2, new File(folder.getRoot(), "clip"));
		// While capturing, button 2 is off and button 3 on.
		waitFor(() -> buttons().equals("-+-+++-+"));
		sendFrame(0xff0000);
		File avi = new File(folder.getRoot(), "clip.avi");
		// The wait is for the file to pass 16 * 8 * 2 = 256 bytes, one 16 x 8 frame at two bytes
		// per pixel.
		waitFor(() -> avi.length() > 16 * 8 * 2);
		press(3);
		waitFor(() -> buttons().equals("-++-++-+"));
		
		try (RandomAccessFile read = new RandomAccessFile(avi, "r"))
		{
			// Offset 4 holds the RIFF size (file length less 8), 48 the total frame count of the
			// main AVI header, and 64 and 68 the width and height.
			byte[] header = new byte[72];
			read.readFully(header);
			assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
			assertEquals("AVI ", new String(header, 8, 4, "US-ASCII"));
			assertEquals(read.length() - 8, dword(header, 4));
			assertTrue("frames", dword(header, 48) >= 1);
			assertEquals(16, dword(header, 64));
			assertEquals(8, dword(header, 68));
		}
	}
	
	private static long dword(byte[] data, int offset)
	{
		// Reads an unsigned little-endian 32-bit value; the top byte is widened to long before its
		// shift so a set high bit cannot make the result negative.
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (long)(data[offset + 3] & 0xff) << 24;
	}
	
	@Test
	public void recordMacroWritesTheInputUntilStopMacro() throws Exception
	{
		connect(0);
		File macro = new File(folder.getRoot(), "macro.txt");
		
		press(4, macro);
		// While recording, buttons 1, 2 and 6 are on, 0, 3, 4 and 5 off, and the progress bar is
		// shown.
		waitFor(() -> buttons().equals("-++---++"));
		dispatch(mouse(MouseEvent.MOUSE_PRESSED, 10, 14, MouseEvent.BUTTON1));
		dispatch(new KeyEvent(client.panel, KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_B, 'b'));
		// The press is both sent and recorded; after the top inset of 4 it goes out as (10, 10)
		// with button 1.
		assertEquals("BP 10 10 1", readEvent());
		press(6);
		waitFor(() -> buttons().equals("-++-++-+"));
		
		List<String> lines = Files.readAllLines(macro.toPath());
		// The file puts the button first; only the first and last lines are checked, since wait
		// lines may fall between.
		assertEquals("BP 1 10 10", lines.get(0));
		assertEquals("KR 66", lines.get(lines.size() - 1));
	}
	
	@Test
	public void playMacroSendsARecordedClickAsItWasMade() throws Exception
	{
		connect(0);
		File macro = folder.newFile("click.txt");
		// Button 3 is pressed and released at (40, 50) with a 10 ms wait between.
		Files.write(macro.toPath(), Arrays.asList("BP 3 40 50", "W 10", "BR 3 40 50"));
		
		press(5, macro);
		
		assertEquals("BP 40 50 3", readEvent());
		assertEquals("BR 40 50 3", readEvent());
		// Once the macro ends, the buttons return to the connected pattern.
		waitFor(() -> buttons().equals("-++-++-+"));
	}
	
	@Test
	public void stopMacroEndsThePlayback() throws Exception
	{
		connect(0);
		File macro = folder.newFile("long.txt");
		// The 1000 ms wait leaves time to stop playback between the press and the release.
		Files.write(macro.toPath(), Arrays.asList("KP 65", "W 1000", "KR 65"));
		
		press(5, macro);
		assertEquals("KP 65", readEvent());
		waitFor(() -> buttons().equals("-++---++"));
		press(6);
		waitFor(() -> buttons().equals("-++-++-+"));
		
		// Sleeping past the wait shows that KR 65 was never sent after the stop.
		Thread.sleep(1200);
		assertEquals(0, input.available());
	}
	
	@Test
	public void disconnectClosesTheConnectionAndEndsTheCapture() throws Exception
	{
		connect(0);
		press(2, new File(folder.getRoot(), "clip.avi"));
		waitFor(() -> buttons().equals("-+-+++-+"));
		
		press(1);
		
		// read returns -1 at end of stream once the client closes its side.
		assertEquals(-1, input.read());
		waitFor(() -> buttons().equals("+-------"));
	}
	
	@Test
	public void lostConnectionResetsTheButtons() throws Exception
	{
		connect(0);
		
		// Closing the server's side ends the client's reads, which play treats as a lost
		// connection.
		socket.close();
		
		waitFor(() -> buttons().equals("+-------"));
	}
	
	@Test
	public void failedConnectLetsConnectBePressedAgain() throws Exception
	{
		// With nothing listening, the connect attempt fails on the init thread.
		server.close();
		
		client.start();
		
		waitFor(() -> buttons().equals("+-------"));
		// Button 0 must also be left unselected so that it can be pressed again.
		assertFalse(client.toolbarButtons[0].isSelected());
	}
}
