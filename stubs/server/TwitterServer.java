/*
 * Plain stand-in of Twitter's sign-in and API server (a sign-in service is not rebuilt here). Runs
 * on its own with the JDK:
 *   java stubs/server/TwitterServer.java PORT
 * It holds one account and answers only the calls that the app makes through twitter4j, pointed
 * at it by twitter4j's settings (see README): oauth/request_token, oauth/authenticate (redirects
 * to the app's callback with a verifier), oauth/access_token, 1.1/users/show.json,
 * 1.1/account/verify_credentials.json, 1.1/statuses/update.json (keeps and prints the tweet) and
 * avatar.png. It keeps the tokens it gave and refuses any other.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TwitterServer {

	static final long USER_ID = 4242;
	static final String SCREEN_NAME = "skieur";
	static final String NAME = "Skieur des Alpes";

	// jeton de requête -> callback, jeton de requête -> vérificateur, jetons et secrets donnés
	static final Map<String, String> callbacks = new HashMap<>();
	static final Map<String, String> verifiers = new HashMap<>();
	static final Map<String, String> secrets = new HashMap<>();
	static final List<String> tweets = new ArrayList<>();
	static int count = 0;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", TwitterServer::handle);
		server.start();
		System.out.println("twitter stand-in on port " + server.getAddress().getPort());
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		Map<String, String> oauth = oauth(ex.getRequestHeaders().getFirst("Authorization"));
		oauth.putAll(p);
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
		String token = oauth.get("oauth_token");
		switch (ex.getRequestURI().getPath()) {
		case "/oauth/request_token":
			if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null)
				break;
			String requestToken = "rt" + (++count);
			secrets.put(requestToken, "rs" + count);
			callbacks.put(requestToken, oauth.get("oauth_callback"));
			reply(ex, 200, "text/plain", "oauth_token=" + requestToken + "&oauth_token_secret=rs" + count
					+ "&oauth_callback_confirmed=true");
			return;
		case "/oauth/authenticate":
			String callback = callbacks.get(p.get("oauth_token"));
			if (callback == null)
				break;
			String verifier = "v" + (++count);
			verifiers.put(p.get("oauth_token"), verifier);
			ex.getResponseHeaders().set("Location", callback + "?oauth_token=" + p.get("oauth_token") + "&oauth_verifier=" + verifier);
			reply(ex, 302, "text/plain", "");
			return;
		case "/oauth/access_token":
			if (token == null || !verifiers.containsKey(token) || !verifiers.get(token).equals(oauth.get("oauth_verifier")))
				break;
			verifiers.remove(token);
			callbacks.remove(token);
			String accessToken = USER_ID + "-at" + (++count);
			secrets.put(accessToken, "as" + count);
			System.out.println("access token " + accessToken + " secret as" + count + " for @" + SCREEN_NAME);
			reply(ex, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret=as" + count
					+ "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
			return;
		case "/1.1/users/show.json":
			if (!SCREEN_NAME.equals(p.get("screen_name")))
				break;
			// même réponse que verify_credentials : l'unique compte
		case "/1.1/account/verify_credentials.json":
			if (!isAccessToken(token))
				break;
			reply(ex, 200, "application/json", user(base));
			return;
		case "/1.1/statuses/update.json":
			if (!isAccessToken(token) || p.get("status") == null)
				break;
			tweets.add(p.get("status"));
			System.out.println("tweet by @" + SCREEN_NAME + ": " + p.get("status"));
			reply(ex, 200, "application/json", "{\"id\":" + tweets.size() + ",\"id_str\":\"" + tweets.size()
					+ "\",\"text\":" + quote(p.get("status")) + ",\"user\":" + user(base) + "}");
			return;
		case "/avatar.png":
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 48; x++)
				for (int y = 0; y < 48; y++)
					image.setRGB(x, y, 0x1DA1F2);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			reply(ex, 200, "image/png", png.toByteArray());
			return;
		}
		reply(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
	}

	static boolean isAccessToken(String token) {
		return token != null && token.startsWith(USER_ID + "-") && secrets.containsKey(token);
	}

	static String user(String base) {
		return "{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID + "\",\"name\":" + quote(NAME) + ",\"screen_name\":"
				+ quote(SCREEN_NAME) + ",\"profile_image_url\":\"" + base + "avatar.png\",\"profile_image_url_https\":\""
				+ base + "avatar.png\"}";
	}

	static Map<String, String> params(String s) {
		Map<String, String> p = new HashMap<>();
		if (s != null)
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return p;
	}

	// paramètres de l'en-tête OAuth : oauth_x="valeur", ...
	static Map<String, String> oauth(String header) {
		Map<String, String> p = new HashMap<>();
		if (header != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find())
				p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		return p;
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
