/*
 * Stand-in for the light server (boblightd, or Hyperion speaking the same text protocol), which
 * drives LED hardware that is not here. It answers what BobDroid sends, keeps each light's colour
 * and prints one line for every light that changes, so a person can see what the lights show.
 *
 *   java stubs/lightserver/LightServer.java PORT LIGHTS_PER_EDGE
 *
 * The lights run round the screen: top (left to right), right (downwards), bottom (right to left)
 * and left (upwards). Scan bounds are percent of the screen, vertical first, as "get lights" sends.
 */
package lightserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LightServer {

	/** Every command line received, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** Each light's current colour as 0xRRGGBB, -1 until it is set. */
	public final Map<String, Integer> lights = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	/** Connections that are open now. */
	public final AtomicInteger clients = new AtomicInteger();
	public volatile String priority = "";

	private final List<String> lightLines = new ArrayList<String>();
	private final PrintStream log;
	private ServerSocket server;

	public LightServer(int perEdge, PrintStream log) {
		this.log = log;
		double step = 100.0 / perEdge, side = 80.0 / perEdge;
		for (int i = 0; i < perEdge; i++) {
			add("top" + (i + 1), 0, 10, i * step, (i + 1) * step);
		}
		for (int i = 0; i < perEdge; i++) {
			add("right" + (i + 1), 10 + i * side, 10 + (i + 1) * side, 90, 100);
		}
		for (int i = perEdge - 1; i >= 0; i--) {
			add("bottom" + (perEdge - i), 90, 100, i * step, (i + 1) * step);
		}
		for (int i = perEdge - 1; i >= 0; i--) {
			add("left" + (perEdge - i), 10 + i * side, 10 + (i + 1) * side, 0, 10);
		}
	}

	private void add(String name, double vStart, double vEnd, double hStart, double hEnd) {
		lights.put(name, -1);
		lightLines.add(String.format(Locale.ROOT, "light %s scan %.1f %.1f %.1f %.1f", name, vStart, vEnd, hStart, hEnd));
	}

	/** Listens on the loopback address; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						serve(server.accept());
					}
				} catch (IOException closed) {
					// stop() closed the server socket
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(final Socket socket) {
		clients.incrementAndGet();
		log.println("client connected");
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
					String line;
					while ((line = in.readLine()) != null) {
						received.add(line);
						answer(line.trim().split(" +"), out);
					}
				} catch (IOException | RuntimeException e) {
					log.println("bad input: " + e);
				} finally {
					try {
						socket.close();
					} catch (IOException ignored) {
					}
					clients.decrementAndGet();
					log.println("client disconnected");
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void answer(String[] cmd, PrintWriter out) {
		if (cmd[0].equals("hello")) {
			out.println("hello");
		} else if (cmd.length > 1 && cmd[0].equals("get") && cmd[1].equals("lights")) {
			out.println("lights " + lightLines.size());
			for (String line : lightLines) {
				out.println(line);
			}
		} else if (cmd.length > 2 && cmd[0].equals("set") && cmd[1].equals("priority")) {
			priority = cmd[2];
			log.println("priority " + priority);
		} else if (cmd.length > 6 && cmd[0].equals("set") && cmd[1].equals("light") && cmd[3].equals("rgb")) {
			int rgb = channel(cmd[4]) << 16 | channel(cmd[5]) << 8 | channel(cmd[6]);
			Integer old = lights.put(cmd[2], rgb);
			if (old == null || old != rgb) {
				log.println(String.format("%s #%06X (priority %s)", cmd[2], rgb, priority));
			}
		}
		// "sync" shows what was set; the colours are already kept, so it needs no answer.
	}

	private static int channel(String value) {
		return Math.max(0, Math.min(255, Math.round(Float.parseFloat(value) * 255)));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 19333;
		int perEdge = args.length > 1 ? Integer.parseInt(args[1]) : 4;
		LightServer lightServer = new LightServer(perEdge, System.out);
		System.out.println("light server on 127.0.0.1:" + lightServer.start(port) + " with " + lightServer.lights.size() + " lights");
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
