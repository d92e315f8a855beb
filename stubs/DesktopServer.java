/*
 * Stand-in for the remote desktop server, which is another program and not part of this project.
 * It speaks the client's wire (see README.md) so that the applet can be run and tried: it keeps a
 * 320 x 240 picture that the input changes and sends it as PNG frames about five times a second.
 *
 * Run: java stubs/DesktopServer.java [port]   (default 7777, loopback only, one client at a time)
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

public class DesktopServer
{
	private static final String[] KEYWORDS = {"", "W", "KP", "KR", "MM", "BP", "BR", "CI"};
	private static final int[] SIZES = {0, 1, 1, 1, 2, 3, 3, 1};
	
	private int pointerX = -1, pointerY = -1, lastKey = -1, frames = 0;
	private final boolean[] buttons = new boolean[8];
	private final StringBuilder typed = new StringBuilder();
	
	public static void main(String[] args) throws IOException
	{
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
		
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))
		{
			System.out.println("listening on " + server.getLocalSocketAddress());
			
			for (;;)
			{
				try (Socket socket = server.accept())
				{
					new DesktopServer().serve(socket);
				}
				catch (IOException exception)
				{
					System.out.println("client error: " + exception);
				}
				System.out.println("client gone");
			}
		}
	}
	
	private void serve(Socket socket) throws IOException
	{
		DataInputStream input = new DataInputStream(socket.getInputStream());
		DataOutputStream output = new DataOutputStream(socket.getOutputStream());
		int depth = input.readInt();
		System.out.println("client " + socket.getRemoteSocketAddress() + " depth " + depth);
		
		Thread sender = new Thread(() -> {
			try
			{
				for (;;)
				{
					byte[] png = render(depth);
					output.writeInt(png.length);
					output.write(png);
					output.flush();
					Thread.sleep(200);
				}
			}
			catch (Exception exception)
			{
				// the client is gone
			}
		});
		sender.setDaemon(true);
		sender.start();
		
		try
		{
			for (int kind; (kind = input.read()) >= 0;)
			{
				if (kind >= SIZES.length || SIZES[kind] == 0)
					throw new IOException("unknown command " + kind);
				
				int[] values = new int[SIZES[kind]];
				StringBuilder line = new StringBuilder(KEYWORDS[kind]);
				for (int i = 0; i < values.length; i++)
				{
					values[i] = input.readInt();
					line.append(' ').append(values[i]);
				}
				System.out.println(line);
				apply(kind, values);
			}
		}
		finally
		{
			sender.interrupt();
		}
	}
	
	private synchronized void apply(int kind, int[] values)
	{
		switch (kind)
		{
			case 2: lastKey = values[0]; break;
			case 4: pointerX = values[0]; pointerY = values[1]; break;
			case 5: case 6:
				pointerX = values[0];
				pointerY = values[1];
				if (values[2] >= 0 && values[2] < buttons.length)
					buttons[values[2]] = (kind == 5);
				break;
			case 7:
				typed.append((char)values[0]);
				if (typed.length() > 36)
					typed.delete(0, typed.length() - 36);
				break;
		}
	}
	
	private synchronized byte[] render(int depth) throws IOException
	{
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new Color(0x20, 0x40, 0x80));
		g.fillRect(0, 0, 320, 240);
		for (int x = 0; x < 320; x++)
		{
			g.setColor(Color.getHSBColor(x / 320f, 1f, 1f));
			g.drawLine(x, 200, x, 239);
		}
		g.setColor(Color.WHITE);
		g.drawString("Stand-in remote desktop, depth " + depth, 8, 20);
		g.drawString("frame " + (++frames), 8, 40);
		StringBuilder held = new StringBuilder();
		for (int i = 0; i < buttons.length; i++)
			if (buttons[i])
				held.append(' ').append(i);
		g.drawString("pointer " + pointerX + " " + pointerY + "  buttons" + held, 8, 60);
		g.drawString("last key code " + lastKey, 8, 80);
		g.drawString("typed: " + typed, 8, 100);
		if (pointerX >= 0)
		{
			g.setColor(held.length() > 0 ? Color.RED : Color.YELLOW);
			g.drawLine(pointerX - 6, pointerY, pointerX + 6, pointerY);
			g.drawLine(pointerX, pointerY - 6, pointerX, pointerY + 6);
		}
		g.dispose();
		
		// Each pixel is cut to the depth asked: 16 bits keep 5-6-5, 8 bits keep 3-3-2.
		int mask = depth == 16 ? 0xf8fcf8 : depth == 8 ? 0xe0e0c0 : 0xffffff;
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 320; x++)
				image.setRGB(x, y, image.getRGB(x, y) & mask);
		
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
