/*
 * Sign-in stand-in: a plain local replacement for Facebook's Graph "/me" and Google's "tokeninfo",
 * so that the service's logins can run on a machine that cannot reach them. It is not a rebuild of
 * either service: it knows only the accounts listed in its data file (stubs/accounts.txt).
 *
 * Run: java stubs/SignInStub.java stubs/accounts.txt [port]   (port 8089 by default)
 *
 * GET /me?access_token=T&appsecret_proof=P         200 with id, first_name, last_name of the Facebook
 *     account holding T, when P is the hex HMAC-SHA256 of T under the app secret; else 400.
 * GET /oauth2/v3/tokeninfo?id_token=T              200 with sub, aud, given_name, family_name of the
 *     Google account holding T; else 400.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignInStub {
	private static String appSecret = "";
	/** Facebook token to {id, first_name, last_name}. */
	private static final Map<String, String[]> facebookAccounts = new HashMap<>();
	/** Google token to {sub, given_name, family_name, aud}. */
	private static final Map<String, String[]> googleAccounts = new HashMap<>();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Paths.get(args[0]))) {
			String[] fields = line.trim().split("\\s+");
			if (fields[0].equals("app_secret")) {
				appSecret = fields[1];
			} else if (fields[0].equals("facebook")) {
				facebookAccounts.put(fields[1], new String[] { fields[2], fields[3], fields[4] });
			} else if (fields[0].equals("google")) {
				googleAccounts.put(fields[1], new String[] { fields[2], fields[3], fields[4], fields[5] });
			}
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/me", SignInStub::facebookMe);
		server.createContext("/oauth2/v3/tokeninfo", SignInStub::googleTokenInfo);
		server.start();
		System.out.println("Sign-in stand-in listening on 127.0.0.1:" + port);
	}

	private static void facebookMe(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String token = query.getOrDefault("access_token", "");
		String[] account = facebookAccounts.get(token);
		if (account == null || !hmacSha256Hex(token).equals(query.get("appsecret_proof"))) {
			reply(exchange, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\"}}");
			return;
		}
		// These three fields come back whatever is asked; the Graph API returns only the fields
		// named in its fields parameter.
		reply(exchange, 200, "{\"id\":\"" + account[0] + "\",\"first_name\":\"" + account[1]
				+ "\",\"last_name\":\"" + account[2] + "\"}");
	}

	private static void googleTokenInfo(HttpExchange exchange) throws IOException {
		// Any listed token passes as is; Google's tokeninfo also refuses expired or badly signed
		// ID tokens.
		String[] account = googleAccounts.get(query(exchange).getOrDefault("id_token", ""));
		if (account == null) {
			reply(exchange, 400, "{\"error\":\"invalid_token\"}");
			return;
		}
		reply(exchange, 200, "{\"sub\":\"" + account[0] + "\",\"given_name\":\"" + account[1]
				+ "\",\"family_name\":\"" + account[2] + "\",\"aud\":\"" + account[3] + "\"}");
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static String hmacSha256Hex(String token) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(token.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
