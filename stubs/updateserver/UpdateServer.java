/*
 * Stand-in for the update server, which cannot be had here. It listens on this machine only.
 * The auth request (path /auth, the AMS_AUTH_SERVER address in ams.dsr) is a licence check:
 * it is always refused with ResultCode=55 (expired). Any other path is served as a file from
 * the folder given at start, so ahn.ui and engine files can be downloaded from it.
 */
package updateserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class UpdateServer implements Closeable {

	static final String AUTH_REFUSED = "[AMS_AUTH_RESULT]\r\n[Telsarix]\r\nResultCode=55\r\n";

	private final ServerSocket mSocket;
	private final File mFolder;

	public UpdateServer(int port, File folder) throws IOException {
		mFolder = folder;
		mSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "UpdateServer");
		t.setDaemon(true);
		t.start();
	}

	private void serve() {
		while (!mSocket.isClosed()) {
			try (Socket s = mSocket.accept()) {
				answer(s);
			} catch (IOException e) {
				// a closed socket ends the loop; a broken request ends only that connection
			}
		}
	}

	private void answer(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		String[] request = String.valueOf(in.readLine()).split(" ");
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			// headers are not needed
		}
		String path = request.length > 1 ? request[1].split("\\?")[0] : "/";
		String status = "200 OK";
		byte[] body;
		File file = new File(mFolder, path);
		if (path.equals("/auth")) {
			body = AUTH_REFUSED.getBytes(StandardCharsets.ISO_8859_1);
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		} else {
			status = "404 Not Found";
			body = new byte[0];
		}
		// As over a real network, the body comes after the head, in two parts, each a little later.
		OutputStream os = s.getOutputStream();
		os.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		os.flush();
		int half = body.length / 2;
		sendLater(os, body, 0, half);
		sendLater(os, body, half, body.length);
	}

	/** Sends body[from, to) 100 ms later, as a real network may. */
	private static void sendLater(OutputStream os, byte[] body, int from, int to) throws IOException {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		os.write(body, from, to - from);
		os.flush();
	}

	@Override
	public void close() throws IOException {
		mSocket.close();
	}
}
