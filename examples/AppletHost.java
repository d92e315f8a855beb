/*
 * Does the part of a browser's Java plug-in that starts the applet, and no more: it takes the
 * applet's parameters from its arguments, gives the applet a stub with the code base
 * http://localhost/, shows it in an 800 x 600 window and calls init() and start(), and stop() and
 * destroy() when the window closes.
 *
 * Run: java -cp target/classes examples/AppletHost.java Name=Value ...
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import com.wellelix.controller.ControllerClient;

public class AppletHost
{
	public static void main(String[] args) throws Exception
	{
		Map<String, String> parameters = new HashMap<>();
		for (String arg : args)
		{
			// An argument without '=' makes indexOf return -1, and substring then throws. A
			// repeated name keeps its last value.
			int equals = arg.indexOf('=');
			parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		URL codeBase = new URL("http://localhost/");
		
		ControllerClient applet = new ControllerClient();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		
		JFrame frame = new JFrame("ControllerClient");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent event)
			{
				// stop(), destroy() and exit run off the event dispatch thread, so the window's
				// events are not held while they run.
				new Thread(() -> {
					applet.stop();
					applet.destroy();
					System.exit(0);
				}).start();
			}
		});
		frame.add(applet);
		frame.setSize(800, 600);
		
		// init() builds the applet before the frame is shown. start() comes last, in the order a
		// plug-in calls them.
		applet.init();
		frame.setVisible(true);
		applet.start();
	}
}
