// Stand-in host: a plain implementation of the server's API for this project's examples and tests.
package de.galbevo.standin;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.webedit.WebeditUiAgent;
import de.galbevo.firstspirit.webedit.plugin.ClientResourcePlugin;
import de.galbevo.firstspirit.webedit.server.ClientScriptOperation;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The web client: serves on a loopback port a page that links the plugin's stylesheets and
 * scripts (from the plugin's class path) and runs the scripts that perform hands it, each with a
 * callback. The page fetches the next script from /script (waiting up to 20 seconds) and posts the
 * value the callback gets, as JSON, to /callback.
 */
public class WebClient implements ClientScriptOperation, WebeditUiAgent {
	private final HttpServer _server;
	private final ClientResourcePlugin _plugin;
	private final Language _previewLanguage;
	private final Language _displayLanguage;
	private final Locale _locale;
	private final BlockingQueue<String> _scripts = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> _results = new LinkedBlockingQueue<>();

	public WebClient(int port, ClientResourcePlugin plugin, Language previewLanguage, Language displayLanguage, Locale locale)
		throws IOException {
		_plugin = plugin;
		_previewLanguage = previewLanguage;
		_displayLanguage = displayLanguage;
		_locale = locale;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", this::serve);
		_server.setExecutor(Executors.newCachedThreadPool(r -> {
			final Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}));
		_server.start();
	}

	public String getAddress() {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
	}

	public void stop() {
		_server.stop(0);
	}

	@Override
	public Object perform(String script, boolean waitForResult) {
		_scripts.add(script);
		if (!waitForResult) {
			return null;
		}
		try {
			return new Gson().fromJson(_results.take(), Object.class);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The preview and display languages and the locale are fixed at construction in this stub,
	 * whereas in the server's web client they follow what the editor chooses in the client.
	 */
	@Override
	public Language getPreviewLanguage() {
		return _previewLanguage;
	}

	@Override
	public Language getDisplayLanguage() {
		return _displayLanguage;
	}

	@Override
	public Locale getLocale() {
		return _locale;
	}

	private void serve(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		try (exchange) {
			if (path.equals("/")) {
				reply(exchange, 200, "text/html", page().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/script")) {
				final String script = _scripts.poll(20, TimeUnit.SECONDS);
				reply(exchange, script == null ? 204 : 200, "text/javascript", script == null ? null : script.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/callback") && exchange.getRequestMethod().equals("POST")) {
				_results.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				reply(exchange, 204, "text/plain", null);
			} else {
				final InputStream resource = _plugin.getClass().getClassLoader().getResourceAsStream(path.substring(1));
				reply(exchange, resource == null ? 404 : 200, path.endsWith(".css") ? "text/css" : "text/javascript",
					resource == null ? null : resource.readAllBytes());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private String page() {
		final StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Web client</title>\n");
		_plugin.getStylesheetUrls().forEach(url -> page.append("<link rel=\"stylesheet\" href=\"/").append(url).append("\">\n"));
		_plugin.getScriptUrls().forEach(url -> page.append("<script src=\"/").append(url).append("\"></script>\n"));
		return page.append("</head><body><p>Web client: runs what the server sends.</p>\n<script>\n")
			.append("(function next() {\n")
			.append("  fetch('/script').then(function (r) { return r.status === 200 ? r.text() : null; }).then(function (source) {\n")
			.append("    if (source) {\n")
			.append("      (0, eval)('(' + source + ')')(function (result) {\n")
			.append("        fetch('/callback', {method: 'POST', body: JSON.stringify(result === undefined ? null : result)});\n")
			.append("      });\n")
			.append("    }\n")
			.append("    next();\n")
			.append("  }, function () { setTimeout(next, 1000); });\n")
			.append("})();\n</script></body></html>\n").toString();
	}
}
