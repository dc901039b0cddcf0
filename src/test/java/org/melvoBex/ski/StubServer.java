package org.melvoBex.ski;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/**
 * A server of stubs/server started on its own with the JDK on a free local port, for the tests,
 * and the waits for the app's background tasks that talk to it.
 */
class StubServer {

	final Process process;
	final BufferedReader out;
	final String url;

	StubServer(String file, String... args) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"stubs/server/" + file, "" + port));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		out.readLine();
		url = "http://127.0.0.1:" + port + "/";
	}

	// fait tourner la boucle principale jusqu'à ce que la condition soit vraie
	static <T> T await(Callable<T> found) throws Exception {
		for (int i = 0; i < 100; i++) {
			T t = found.call();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		}
		throw new AssertionError("not found in time");
	}

	static void settle() throws Exception {
		Thread.sleep(500);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
	}

	// où renvoie une page, sans suivre le renvoi (comme un navigateur qui reçoit un autre schéma)
	static String redirect(String url) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		page.setInstanceFollowRedirects(false);
		return page.getHeaderField("Location");
	}
}
