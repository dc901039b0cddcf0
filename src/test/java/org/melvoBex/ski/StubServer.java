package org.melvoBex.ski;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A server of stubs/server started on its own with the JDK on a free local port, for the tests.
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
}
