// Replacement for melvaLin's jokes server: serves the four URLs of SyncUtilities on 127.0.0.1,
// with its own seed data (seed.json beside this file), for runs and tests on this machine.
package com.melvalin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JokesServer {

	private static class Joke {
		final int nid, tid;
		final String text;
		long changed;
		final Map<String, Integer> votes = new LinkedHashMap<String, Integer>();

		Joke(int nid, int tid, String text) {
			this.nid = nid;
			this.tid = tid;
			this.text = text;
		}

		int ratingAvg() {
			int sum = 0;
			for (int stars : votes.values()) sum += stars;
			return votes.isEmpty() ? 0 : Math.round(sum * 20f / votes.size());
		}
	}

	private final HttpServer http;
	private final Map<Integer, String> categories = new LinkedHashMap<Integer, String>();
	private final Map<Integer, Joke> jokes = new LinkedHashMap<Integer, Joke>();
	private final Map<Integer, Long> deleted = new LinkedHashMap<Integer, Long>();
	private final List<JSONObject> submitted = new ArrayList<JSONObject>();
	private long clock;

	/** Starts the server on 127.0.0.1 at the given port (0: any free one) with the seed data. */
	public JokesServer(int port) throws IOException, JSONException {
		JSONObject seed = new JSONObject(read(JokesServer.class.getResourceAsStream("seed.json")));
		JSONArray cats = seed.getJSONArray("categories");
		for (int i = 0; i < cats.length(); i++) {
			categories.put(cats.getJSONObject(i).getInt("tid"), cats.getJSONObject(i).getString("name"));
		}
		long now = tick();
		JSONArray seedJokes = seed.getJSONArray("jokes");
		for (int i = 0; i < seedJokes.length(); i++) {
			JSONObject s = seedJokes.getJSONObject(i);
			Joke joke = new Joke(s.getInt("nid"), s.getInt("tid"), s.getString("text"));
			joke.changed = now;
			JSONArray votes = s.getJSONArray("votes");
			for (int v = 0; v < votes.length(); v++) joke.votes.put("seed-" + v, votes.getInt(v));
			jokes.put(joke.nid, joke);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/ext/v1/jokes", handler("jokes"));
		http.createContext("/ext/v1/vote", handler("vote"));
		http.createContext("/ext/v1/createjoke", handler("createjoke"));
		http.createContext("/ext/v1/generateratings", handler("generateratings"));
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Deletes a joke as the server's admin would: a later sync sends its id in "del". */
	public synchronized void deleteJoke(int nid) {
		if (jokes.remove(nid) != null) deleted.put(nid, tick());
	}

	public synchronized int voteCount(int nid) {
		return jokes.get(nid).votes.size();
	}

	/** The jokes sent in by the app, kept for review and not served. */
	public synchronized List<JSONObject> submittedJokes() {
		return new ArrayList<JSONObject>(submitted);
	}

	/** A time that only grows, so that nothing changed after a sync carries the sync's own time. */
	private long tick() {
		clock = Math.max(clock + 1, System.currentTimeMillis());
		return clock;
	}

	private HttpHandler handler(final String action) {
		return new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body;
				int status = 200;
				try {
					JSONObject request = new JSONObject(read(exchange.getRequestBody()));
					synchronized (JokesServer.this) {
						body = answer(action, request).toString().getBytes(StandardCharsets.UTF_8);
					}
				} catch (JSONException e) {
					status = 400;
					body = e.getMessage().getBytes(StandardCharsets.UTF_8);
				}
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		};
	}

	private JSONObject answer(String action, JSONObject request) throws JSONException {
		String device = request.optString("device_id", "");
		if (action.equals("jokes")) return jokes(Long.parseLong(request.optString("last_sync_timestamp", "0")));
		if (action.equals("vote")) return vote(request.optInt("jokeID"), request.optInt("ratingValue"), device);
		if (action.equals("createjoke")) return createJoke(request);
		return ratings();
	}

	private JSONObject jokes(long since) throws JSONException {
		JSONArray cat = new JSONArray();
		for (Map.Entry<Integer, String> c : categories.entrySet()) {
			cat.put(new JSONObject().put("tid", c.getKey()).put("name", c.getValue()));
		}
		JSONArray changed = new JSONArray();
		for (Joke joke : jokes.values()) {
			if (joke.changed > since) {
				changed.put(new JSONObject().put("nid", joke.nid).put("tid", joke.tid).put("text", joke.text)
						.put("rating_avg", joke.ratingAvg()).put("rating_cnt", joke.votes.size()));
			}
		}
		StringBuilder del = new StringBuilder();
		for (Map.Entry<Integer, Long> d : deleted.entrySet()) {
			if (d.getValue() > since) del.append(del.length() > 0 ? "," : "").append(d.getKey());
		}
		return new JSONObject().put("cat", cat).put("jokes", changed).put("del", del.toString())
				.put("last_sync_timestamp", String.valueOf(tick())).put("last_sync_complete", "TRUE");
	}

	private JSONObject vote(int nid, int stars, String device) throws JSONException {
		Joke joke = jokes.get(nid);
		if (joke == null) return new JSONObject().put("ERROR", "NO_JOKE_ID");
		if (stars < 1 || stars > 5) return new JSONObject().put("ERROR", "INVALID_RATING");
		joke.votes.put(device, stars);
		return new JSONObject();
	}

	private JSONObject createJoke(JSONObject request) throws JSONException {
		if (request.optString("joke").trim().length() == 0) return new JSONObject().put("ERROR", "NO_JOKE_TEXT");
		if (!categories.containsKey(request.optInt("cat_id"))) return new JSONObject().put("ERROR", "NO_CATEGORY");
		submitted.add(request);
		return new JSONObject();
	}

	private JSONObject ratings() throws JSONException {
		Map<String, String> avg = new LinkedHashMap<String, String>();
		Map<String, String> cnt = new LinkedHashMap<String, String>();
		for (Joke joke : jokes.values()) {
			add(avg, joke.ratingAvg(), joke.nid);
			add(cnt, joke.votes.size(), joke.nid);
		}
		return new JSONObject().put("avg", new JSONObject(avg)).put("cnt", new JSONObject(cnt))
				.put("last_sync_timestamp", String.valueOf(tick())).put("last_sync_complete", "TRUE");
	}

	private static void add(Map<String, String> groups, int key, int nid) {
		String ids = groups.get(String.valueOf(key));
		groups.put(String.valueOf(key), ids == null ? String.valueOf(nid) : ids + "," + nid);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
		in.close();
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}
}
