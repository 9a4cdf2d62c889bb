/*
 * start binds a loopback socket and serves it from a daemon thread, one request per connection.
 * The search path is shared under the instance lock, copied for each request, and read through
 * open, which subclasses override to read entries other than folders. stop closes the socket,
 * which makes accept fail and ends the loop.
 */
package com.melnotec.util.io;

import java.io.*;
import java.net.*;
import java.util.*;

/**
 * A small HTTP server on 127.0.0.1 (port 0: a free one) answering GET /a/b/C.class with
 * the file found first under the folders of its search path.
 */
public class ClassFileServer implements Runnable {

	private ServerSocket serverSocket;

	private List searchPath = new ArrayList();

	public void start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "ClassFileServer");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
		}
	}

	public int getFileServerPort() {
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	/**
	 * Removing first avoids duplicates and moves re-added entries to the end; e.g. "a:b" on a ':'
	 * system adds "a" then "b".
	 */
	public synchronized void addToSearchPath(String path) {
		removeFromSearchPath(path);
		for (StringTokenizer st = new StringTokenizer(path, File.pathSeparator); st.hasMoreTokens();)
			searchPath.add(st.nextToken());
	}

	public synchronized void removeFromSearchPath(String path) {
		for (StringTokenizer st = new StringTokenizer(path, File.pathSeparator); st.hasMoreTokens();)
			searchPath.remove(st.nextToken());
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket s = serverSocket.accept();
				try {
					// The appended " x x" guarantees two tokens: "GET /p/C.class HTTP/1.0" gives
					// req[1] "/p/C.class", and a closed stream gives "null x x", which ends in a
					// 404.
					String[] req = (new BufferedReader(new InputStreamReader(s.getInputStream())).readLine() + " x x").split(" ");
					String path = URLDecoder.decode(req[1], "UTF-8");
					// Only a GET of a path that starts with '/' and holds no ".." is looked up;
					// anything else gets a 404.
					byte[] bytes = req[0].equals("GET") && path.startsWith("/") && path.indexOf("..") < 0 ? getBytes(path.substring(1)) : null;
					OutputStream out = s.getOutputStream();
					out.write((bytes == null ? "HTTP/1.0 404 Not Found\r\n\r\n" : "HTTP/1.0 200 OK\r\nContent-Length: "
							+ bytes.length + "\r\n\r\n").getBytes("ISO-8859-1"));
					out.write(bytes == null ? new byte[0] : bytes);
				} finally {
					s.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private byte[] getBytes(String path) throws IOException {
		Object[] entries;
		synchronized (this) {
			// The path is copied under the lock so that reading files never holds it; the first
			// entry that has the file wins.
			entries = searchPath.toArray();
		}
		for (int i = 0; i < entries.length; i++) {
			InputStream in = open((String) entries[i], path);
			if (in != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					FileUtility.copy(in, out);
				} finally {
					in.close();
				}
				return out.toByteArray();
			}
		}
		return null;
	}

	protected InputStream open(String entry, String path) throws IOException {
		File f = new File(entry, path);
		return f.isFile() ? new FileInputStream(f) : null;
	}
}
