/*
 * Stand-in for the coupon API server, which cannot be had here. It answers the requests that the
 * app sends (get_radius_offers, redeem_coupon, send_tap) from an offers file, keeps redemptions and
 * taps in memory for its life, and serves the image files that lie beside the offers file.
 */
package apiserver;

import com.dalvolix.pcrewards.App;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer
{
	private static final String NEVER = "NEVER";

	private final File offersFile;

	private HttpServer server;

	private String base;

	/** The key a request must carry; a test may set another to have the app refused. */
	public String apiKey = App.API_KEY;

	/** device key + "/" + coupon id -> { redemption_next, redemption_last } */
	private final Map<String, String[]> redemptions = new HashMap<>();

	private final Map<String, List<JSONObject>> taps = new HashMap<>();

	public ApiServer(File offersFile)
	{
		this.offersFile = offersFile;
	}

	/** Binds 127.0.0.1 on a free port and returns the API URL. */
	public String start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		return base + "/api/api.php";
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The taps that the device with this key has sent. */
	public synchronized List<JSONObject> taps(String deviceKey)
	{
		return taps.getOrDefault(deviceKey, new ArrayList<>());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		if (exchange.getRequestMethod().equals("GET"))
		{
			File file = new File(offersFile.getParentFile(), new File(exchange.getRequestURI().getPath()).getName());
			System.out.println("[API-SERVER] GET " + exchange.getRequestURI() + (file.isFile() ? " 200" : " 404"));
			send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
			return;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject reply;
		try
		{
			reply = answer(new JSONObject(body));
		}
		catch (JSONException e)
		{
			reply = failure(400, "bad request: " + e.getMessage());
		}
		System.out.println("[API-SERVER] " + body + " -> " + reply);
		send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject answer(JSONObject request) throws JSONException
	{
		if (!apiKey.equals(request.optString("api_key")))
		{
			return failure(401, "unknown api key");
		}
		String device = request.optString("device_key");
		switch (request.optString("request"))
		{
			case "get_radius_offers":
				return new JSONObject().put("result_code", 200).put("offers", offers(request, device));
			case "redeem_coupon":
				return redeem(device, request.optString("coupon_id"));
			case "send_tap":
				taps.computeIfAbsent(device, k -> new ArrayList<>()).add(request);
				return new JSONObject().put("result_code", 200).put("taps", taps.get(device).size());
			default:
				return failure(400, "unknown request " + request.optString("request"));
		}
	}

	private JSONArray offers(JSONObject request, String device) throws JSONException
	{
		JSONArray all = readOffers();
		boolean byZip = request.optString("mode").equals("zipcode");
		double radius;
		try
		{
			radius = Double.parseDouble(request.optString("radius"));
		}
		catch (NumberFormatException e)
		{
			radius = Double.MAX_VALUE;
		}
		JSONArray offers = new JSONArray();
		for (int i = 0; i < all.length(); i++)
		{
			JSONObject offer = all.getJSONObject(i);
			String distance = "";
			if (byZip)
			{
				if (!offer.getString("vendorAddress").contains(request.optString("zipcode")))
				{
					continue;
				}
			}
			else
			{
				double miles = miles(request.optDouble("latitude", 0), request.optDouble("longitude", 0),
						offer.getDouble("latitude"), offer.getDouble("longitude"));
				if (miles > radius)
				{
					continue;
				}
				distance = String.format("%.1f", miles);
			}
			offer.put("distance", distance);
			String[] redeemed = redemptions.get(device + "/" + offer.getString("coupon_id"));
			offer.put("redeemed", redeemed == null ? "0" : "1");
			offer.put("redemption_next", redeemed == null ? LocalDate.now().toString() : redeemed[0]);
			offer.put("redemption_last", redeemed == null ? "" : redeemed[1]);
			// image paths of this server become whole URLs
			for (Iterator<String> keys = offer.keys(); keys.hasNext();)
			{
				String key = keys.next();
				if (key.endsWith("_url") && offer.getString(key).startsWith("/"))
				{
					offer.put(key, base + offer.getString(key));
				}
			}
			offers.put(offer);
		}
		return offers;
	}

	private JSONObject redeem(String device, String couponId) throws JSONException
	{
		String frequency = null;
		JSONArray all = readOffers();
		for (int i = 0; i < all.length(); i++)
		{
			if (all.getJSONObject(i).getString("coupon_id").equals(couponId))
			{
				frequency = all.getJSONObject(i).getString("redemption_frequency");
			}
		}
		if (frequency == null)
		{
			return failure(404, "unknown coupon " + couponId);
		}
		LocalDate today = LocalDate.now();
		String[] earlier = redemptions.get(device + "/" + couponId);
		if (earlier != null && (earlier[0].equals(NEVER) || LocalDate.parse(earlier[0]).isAfter(today)))
		{
			return failure(409, "already redeemed, next " + earlier[0]);
		}
		String next;
		switch (frequency)
		{
			case "daily": next = today.plusDays(1).toString(); break;
			case "weekly": next = today.plusDays(7).toString(); break;
			case "monthly": next = today.plusMonths(1).toString(); break;
			default: next = NEVER;
		}
		redemptions.put(device + "/" + couponId, new String[] { next, today.toString() });
		return new JSONObject().put("result_code", 200).put("serial", UUID.randomUUID().toString())
				.put("redemption_next", next);
	}

	private JSONArray readOffers() throws JSONException
	{
		try
		{
			return new JSONArray(new String(Files.readAllBytes(offersFile.toPath()), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new JSONException("cannot read " + offersFile + ": " + e);
		}
	}

	private static double miles(double lat1, double lon1, double lat2, double lon2)
	{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static JSONObject failure(int code, String message)
	{
		return new JSONObject(Map.of("result_code", code, "result_message", message));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
