/*
 * Stands in for the PixelTree scoreboard server, which cannot be had here. It speaks the protocol
 * that yde.Gambler.PixelTree uses, on the JDK's com.sun.net.httpserver alone, listening on
 * 127.0.0.1: a home page with a request token and the scores so far, login with a session cookie,
 * stats, score submission (normal and challenge boards) and the month's challenge.
 *
 * Run by itself: java stubs/pixeltree/ScoreboardServer.java PORT USER:PASSWORD...
 * The tests start it in-process on a free port.
 */
package pixeltree;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Handle serves every request and is synchronized, so all access to tokens, sessions, scores and
 * stats is serialized. A client must first GET any path, since Page mints and records a random
 * token, and each POST is checked against the recorded tokens first. A login POST to
 * /account-request.php that matches a constructor account opens a session under a new PTSESSION
 * cookie, from which later POSTs find the user. Scores land in m_scores, read by Scores() and
 * later pages, and stat counts in m_stats, read by Stat(); every reply is status 200 with one JSON
 * line.
 */
public class ScoreboardServer
{
	static final String TOKEN_FIELD = "authenticity_token";
	static final String COOKIE = "PTSESSION";
	static final List<String> STATS = List.of("onGame", "onSubmit", "on500K", "on1M", "onGoldBar", "onBonus");

	private final HttpServer m_server;
	private final Random m_rand = new SecureRandom();
	private final Map<String, String> m_accounts = new HashMap<String, String>();
	private final Set<String> m_tokens = new HashSet<String>();
	private final Map<String, String> m_sessions = new HashMap<String, String>();
	// "board user score moves", in the order they came
	private final List<String> m_scores = new ArrayList<String>();
	// "user stat" to its count
	private final Map<String, Integer> m_stats = new HashMap<String, Integer>();

	public ScoreboardServer(int port, String... accounts) throws IOException
	{
		for (String account : accounts)
		{
			String[] a = account.split(":", 2);
			m_accounts.put(a[0], a[1]);
		}
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext("/", this::Handle);
		m_server.start();
	}

	public int Port()
	{
		return m_server.getAddress().getPort();
	}

	public void Stop()
	{
		m_server.stop(0);
	}

	public synchronized List<String> Scores()
	{
		return new ArrayList<String>(m_scores);
	}

	public synchronized int Stat(String user, String name)
	{
		return m_stats.getOrDefault(user + " " + name, 0);
	}

	/** This month's challenge: hex digits of starting pieces, 0 to 4, the same all month. */
	public static String Distribution()
	{
		String month = new SimpleDateFormat("yyyyMM").format(new Date());
		Random rand = new Random(Long.parseLong(month));
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < 4096; i++)
		{
			digits.append(rand.nextInt(5));
		}
		return digits.toString();
	}

	private synchronized void Handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String reply;
		String cookie = null;
		if (exchange.getRequestMethod().equals("GET"))
		{
			reply = Page();
		}
		else
		{
			Map<String, String> form = Form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String user = m_sessions.get(Cookie(exchange));
			String action = form.getOrDefault("action", "");
			if (!m_tokens.contains(form.get(TOKEN_FIELD)))
			{
				reply = "{\"error\":\"invalid request token\"}";
			}
			else if (path.equals("/account-request.php"))
			{
				String password = m_accounts.get(form.get("username"));
				if (action.equals("login") && password != null && password.equals(form.get("password")))
				{
					cookie = Random(32);
					m_sessions.put(cookie, form.get("username"));
					reply = "{\"success\":\"connected\"}";
				}
				else
				{
					reply = "{\"error\":\"wrong user or password\"}";
				}
			}
			else if (user == null)
			{
				reply = path.equals("/gambler/submitscore-post.php") ? "{\"loc_error\":\"Not logged in\"}" : "{\"error\":\"not logged in\"}";
			}
			else if (path.equals("/gambler/stats-post.php") && STATS.contains(action))
			{
				m_stats.merge(user + " " + action, 1, Integer::sum);
				reply = "{\"success\":\"counted\"}";
			}
			else if (path.equals("/gambler/submitscore-post.php") && (action.equals("submitscore") || action.equals("submitscore_challenge")))
			{
				String score = form.getOrDefault("gamescore", "");
				if (score.matches("[0-9]+"))
				{
					m_scores.add(action + " " + user + " " + score + " " + form.getOrDefault("gamemoves", ""));
					reply = "{\"loc_info\":\"Score " + score + " recorded for " + user + "\"}";
				}
				else
				{
					reply = "{\"loc_error\":\"Invalid score\"}";
				}
			}
			else if (path.equals("/gambler/challenge-post.php") && action.equals("getdistrib"))
			{
				reply = "{\"distribution\":\"" + Distribution() + "\"}";
			}
			else
			{
				reply = "{\"error\":\"unknown request\"}";
			}
		}
		if (cookie != null)
		{
			exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/");
		}
		byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	// The leaderboard, with a fresh request token in the script line that PixelTree.Init() reads
	private String Page()
	{
		String token = TOKEN_FIELD + "=" + Random(80 - TOKEN_FIELD.length());
		m_tokens.add(token.substring(TOKEN_FIELD.length() + 1));
		StringBuilder page = new StringBuilder("<html><head><title>PixelTree</title>");
		page.append("<script>function getRequestAuthenticityData() { return \"" + token + "\"; }</script></head>\n");
		page.append("<body><h1>PixelTree scores</h1>\n<table>\n");
		for (String score : m_scores)
		{
			String[] s = score.split(" ");
			page.append("<tr><td>" + (s[0].equals("submitscore") ? "normal" : "challenge") + "</td><td>" + s[1] + "</td><td>" + s[2] + "</td></tr>\n");
		}
		return page.append("</table></body></html>").toString();
	}

	private String Cookie(HttpExchange exchange)
	{
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
		{
			for (String pair : header.split(";"))
			{
				String[] c = pair.trim().split("=", 2);
				if (c.length == 2 && c[0].equals(COOKIE))
					return c[1].replace("\"", "");
			}
		}
		return null;
	}

	private static Map<String, String> Form(String body)
	{
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			String[] p = pair.split("=", 2);
			if (p.length == 2)
				form.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private String Random(int length)
	{
		final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder st = new StringBuilder();
		for (int i = 0; i < length; i++)
		{
			st.append(chars.charAt(m_rand.nextInt(chars.length())));
		}
		return st.toString();
	}

	public static void main(String[] args) throws IOException
	{
		ScoreboardServer server = new ScoreboardServer(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
		System.out.println("PixelTree stand-in on http://127.0.0.1:" + server.Port());
	}
}
