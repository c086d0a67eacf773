// Stand-in for the email service this app talks to, which cannot be had here (see README).
package com.midara.email.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the email-marketing service that the app talks to; the real service can't be had
 * here. It loads a data file (stubs/data.json), keeps that data in memory, changes it as the app's
 * calls say and computes every reply from it, in the shapes listed in the project's API notes.
 * POST /api/&lt;method&gt; answers an API call. Used as a JVM's HTTP proxy, it also serves the
 * images and web pages it names and those that the app fetches from host names fixed in its code
 * (template placeholder, video thumbnails, country flags). Test mails and verification mails it
 * would send are written to an outbox folder instead.
 */
public class ApiServer {

	static final SimpleDateFormat STORED = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	static final SimpleDateFormat SHOWN = new SimpleDateFormat("MMM dd yyyy, hh:mm a", Locale.US);
	/** Hosts of the media and web pages it hands out; requests reach it through the proxy setting. */
	static final String MEDIA = "http://images.newsletter-host.example/", WEB = "http://www.newsletter-host.example/";
	static final SimpleDateFormat SENT_BY_APP = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);

	final JSONObject data;
	final File outbox;
	final HttpServer http;
	final Map<String, String> tokens = new HashMap<String, String>();
	final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	final SecureRandom random = new SecureRandom();
	int nextId = 1;
	int mailCount = 0;

	public ApiServer(int port, File dataFile, File outbox) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		this.outbox = outbox;
		for (String key : new String[] { "lists", "emails", "templates", "images", "videos", "senders" }) {
			JSONArray items = data.getJSONArray(key);
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				nextId = Math.max(nextId, item.getInt("id") + 1);
				JSONArray contacts = item.optJSONArray("contacts");
				for (int j = 0; contacts != null && j < contacts.length(); j++)
					nextId = Math.max(nextId, contacts.getJSONObject(j).getInt("id") + 1);
			}
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	/** Starts on port (0 picks a free one) with stubs/data.json and writes mail to outbox. */
	public static ApiServer start(int port, File outbox) throws Exception {
		return new ApiServer(port, new File("stubs/data.json"), outbox);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The address the app's "api.url" setting must name. */
	public String apiUrl() {
		return "http://127.0.0.1:" + port() + "/api/";
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File outbox = new File(args.length > 1 ? args[1] : "target/outbox");
		ApiServer server = start(port, outbox);
		System.out.println("API stand-in on " + server.apiUrl() + " (also an HTTP proxy on port " + server.port()
				+ "), outbox " + outbox.getPath());
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/api/")) {
				Map<String, String> fields = new LinkedHashMap<String, String>();
				Map<String, byte[]> files = new HashMap<String, byte[]>();
				readFields(ex, fields, files);
				String reply;
				synchronized (this) {
					reply = call(path.substring(5), fields, files);
				}
				send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
			} else {
				byte[][] body = new byte[1][];
				String type;
				synchronized (this) {
					type = resource(path, body);
				}
				if (type == null)
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, type, body[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static void readFields(HttpExchange ex, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
			int pos = indexOf(body, boundary, 0);
			while (pos >= 0) {
				int start = pos + boundary.length + 2;
				int next = indexOf(body, boundary, start);
				if (next < 0)
					break;
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				if (name.find()) {
					if (headers.contains("filename="))
						files.put(name.group(1), value);
					else
						fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
				}
				pos = next;
			}
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Images and web versions, whatever host was asked for. Returns the content type. */
	String resource(String path, byte[][] body) throws Exception {
		Matcher m;
		if (path.equals("/images/iphone_dummy.gif")) {
			body[0] = picture(200, 120, "#cccccc", "gif");
			return "image/gif";
		}
		if ((m = Pattern.compile("/images/flags/([A-Za-z]+)\\.png").matcher(path)).matches()) {
			String code = m.group(1).toUpperCase(Locale.US);
			if (!data.getJSONObject("countries").has(code))
				return null;
			body[0] = picture(24, 16, String.format("#%06x", code.hashCode() & 0xffffff), "png");
			return "image/png";
		}
		if ((m = Pattern.compile("/client(\\d+)/video_(\\d+)\\.jpg").matcher(path)).matches()) {
			JSONObject video = find("videos", m.group(2));
			if (video == null || !m.group(1).equals(data.getJSONObject("account").getString("client_id")))
				return null;
			body[0] = picture(120, 90, video.optString("color", "#444444"), "jpg");
			return "image/jpeg";
		}
		if ((m = Pattern.compile("/client(\\d+)/image_(\\d+)\\.(png|jpg)").matcher(path)).matches()) {
			JSONObject image = find("images", m.group(2));
			if (image == null || !m.group(1).equals(data.getJSONObject("account").getString("client_id")))
				return null;
			body[0] = imageBytes(image);
			return m.group(3).equals("png") ? "image/png" : "image/jpeg";
		}
		if ((m = Pattern.compile("/templates/(\\d+)/(preview|background|header)\\.png").matcher(path)).matches()) {
			JSONObject template = find("templates", m.group(1));
			if (template == null)
				return null;
			boolean preview = m.group(2).equals("preview");
			body[0] = picture(preview ? 90 : 320, preview ? 120 : 80, template.getString(m.group(2)), "png");
			return "image/png";
		}
		if ((m = Pattern.compile("/youtube/([\\w-]+)\\.jpg").matcher(path)).matches()) {
			body[0] = picture(120, 90, String.format("#%06x", m.group(1).hashCode() & 0xffffff), "jpg");
			return "image/jpeg";
		}
		if ((m = Pattern.compile("/web/(\\d+)").matcher(path)).matches()) {
			JSONObject email = find("emails", m.group(1));
			if (email == null || !email.getString("status").equals("sent"))
				return null;
			body[0] = content(email).getBytes(StandardCharsets.UTF_8);
			return "text/html; charset=utf-8";
		}
		return null;
	}

	static byte[] picture(int width, int height, String color, String format) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(Color.decode(color));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	/** An uploaded image, or the picture drawn once for an image of the data file. */
	byte[] imageBytes(JSONObject image) throws Exception {
		byte[] bytes = uploads.get("image" + image.getString("id"));
		if (bytes == null)
			uploads.put("image" + image.getString("id"),
					bytes = picture(image.getInt("width"), image.getInt("height"), image.getString("color"), "png"));
		return bytes;
	}

	// ---------------------------------------------------------------- API

	String call(String method, Map<String, String> f, Map<String, byte[]> files) throws Exception {
		JSONObject account = data.getJSONObject("account");
		if (method.equals("logindevice")) {
			if (!account.getString("login").equals(f.get("username")) || !account.getString("password").equals(f.get("password")))
				return error("Invalid username or password");
			String token = String.format("%032x", new java.math.BigInteger(128, random));
			tokens.put(token, account.getString("login"));
			return token;
		}
		if (!tokens.containsKey(String.valueOf(f.get("token"))))
			return error("Invalid token");
		settle();
		switch (method) {
		case "tokenAdd":
			return String.valueOf(account.getString("login").equals(f.get("username")));
		case "clientgetcontactinfo": {
			JSONObject info = new JSONObject();
			for (String key : new String[] { "client_id", "email", "first_name", "last_name", "company", "address", "city", "state", "zip", "phone" })
				info.put(key, account.getString(key));
			return info.toString();
		}
		case "clientsetcontactinfo":
			for (String key : new String[] { "email", "first_name", "last_name", "company", "address", "city", "state", "zip", "phone" })
				if (f.containsKey(key))
					account.put(key, f.get(key));
			return "true";
		case "clientgetplaninfo": {
			JSONObject plan = data.getJSONObject("plan");
			int mails = 0;
			for (JSONObject email : items("emails"))
				if (email.getString("status").equals("sent"))
					mails += email.getJSONArray("recipients").length();
			return new JSONObject().put("plan_name", plan.getString("plan_name")).put("plan_id", plan.getString("plan_id"))
					.put("email_size", plan.getInt("email_size")).put("email_usage", mails)
					.put("image_size", plan.getInt("image_size_mb"))
					.put("image_usage", String.format(Locale.US, "%.2f", imageUsage() / 1048576.0)).toString();
		}
		case "clientgetyoutubeinfo": {
			JSONObject linked = youtubeAccount(data.getJSONObject("youtube").optString("linked"), null);
			return new JSONObject().put("login", linked == null ? "" : linked.getString("login"))
					.put("password", linked == null ? "" : linked.getString("password")).toString();
		}
		case "clientsetyoutubeinfo": {
			JSONObject yt = youtubeAccount(f.get("username"), f.get("password"));
			if (yt == null)
				return "false";
			data.getJSONObject("youtube").put("linked", yt.getString("login"));
			return "true";
		}
		case "clientgetyoutubevideos": {
			JSONArray out = new JSONArray();
			JSONObject yt = youtubeAccount(data.getJSONObject("youtube").optString("linked"), null);
			JSONArray videos = yt == null ? new JSONArray() : yt.getJSONArray("videos");
			for (JSONObject v : page(list(videos), f))
				out.put(new JSONObject().put("title", v.getString("title")).put("videoid", v.getString("videoid"))
						.put("imageurl", MEDIA + "youtube/" + v.getString("videoid") + ".jpg")
						.put("videourl", "http://www.youtube.com/watch?v=" + v.getString("videoid")));
			return out.toString();
		}
		case "confirmEmailList": {
			JSONArray out = new JSONArray();
			for (JSONObject s : items("senders"))
				out.put(new JSONObject().put("id", s.getString("id")).put("email", s.getString("email")).put("confirmed", s.getString("confirmed")));
			return out.toString();
		}
		case "confirmEmailAdd": {
			String address = f.get("targetEmailID").trim();
			if (!validEmail(address))
				return error("Invalid email address");
			JSONObject sender = null;
			for (JSONObject s : items("senders"))
				if (s.getString("email").equalsIgnoreCase(address))
					sender = s;
			if (sender != null && sender.getString("confirmed").equals("1"))
				return JSONObject.quote(address + " is already verified");
			if (sender == null)
				data.getJSONArray("senders").put(new JSONObject().put("id", String.valueOf(nextId++)).put("email", address).put("confirmed", "0"));
			mail("verify", address, "Verify your sender address",
					"Confirm that " + address + " may send emails for " + account.getString("login") + ".");
			return "1";
		}
		case "emailCheckName":
			for (JSONObject e : items("emails"))
				if (e.getString("name").equals(f.get("emailName")) && !e.getString("id").equals(f.get("emailID")))
					return "0";
			return "1";
		case "emailGetCount":
			return String.valueOf(emails(f.get("status"), f.get("filter")).size());
		case "reportGetCount":
			return String.valueOf(emails("2", f.get("filter")).size());
		case "emailGet":
		case "reportGet": {
			JSONArray out = new JSONArray();
			for (JSONObject e : page(emails(method.equals("reportGet") ? "2" : f.get("status"), f.get("filter")), f)) {
				JSONObject row = new JSONObject().put("id", e.getString("id")).put("emailName", e.getString("name"))
						.put("scheduleDate", shownDate(e));
				if (method.equals("reportGet"))
					row.put("isABSplit", String.valueOf(e.optBoolean("abSplit")));
				out.put(row);
			}
			return out.toString();
		}
		case "emailDelete":
			return remove("emails", f.get("emailID")) ? "true" : error("Email not found");
		case "emailGetDetailIPhone": {
			JSONObject e = find("emails", f.get("emailID"));
			if (e == null)
				return error("Email not found");
			JSONArray lists = e.getJSONArray("lists");
			JSONObject first = lists.length() > 0 ? find("lists", lists.getString(0)) : null;
			return new JSONObject().put("emailName", e.getString("name")).put("isResend", e.optString("resend", "0"))
					.put("scheduleDate", e.getString("status").equals("draft") ? "" : shownDate(e)).put("zone", zone())
					.put("fromEmail", e.getString("from")).put("replyEmail", e.getString("reply"))
					.put("fromName", e.getString("fromName")).put("templateContent", content(e))
					.put("subject", e.getString("subject")).put("toListID", first == null ? "" : first.getString("id"))
					.put("toListName", first == null ? "" : first.getString("name")).put("version", e.optString("version", "3")).toString();
		}
		case "emailGetList": {
			JSONObject e = find("emails", f.get("emailID"));
			if (e == null)
				return error("Email not found");
			JSONArray out = new JSONArray();
			for (int i = 0; i < e.getJSONArray("lists").length(); i++)
				out.put(new JSONObject().put("listid", e.getJSONArray("lists").getString(i)));
			return out.toString();
		}
		case "emailcreate":
		case "emailupdate": {
			JSONObject e = method.equals("emailcreate") ? new JSONObject().put("id", String.valueOf(nextId++))
					.put("status", "draft").put("version", "3") : find("emails", f.get("emaildetails[id]"));
			if (e == null)
				return error("Email not found");
			String[][] keys = { { "fromemail", "from" }, { "fromname", "fromName" }, { "emailname", "name" }, { "replyemail", "reply" },
					{ "subject", "subject" }, { "templateContent", "content" }, { "version", "version" } };
			for (String[] key : keys)
				if (f.containsKey("emaildetails[" + key[0] + "]"))
					e.put(key[1], f.get("emaildetails[" + key[0] + "]"));
			String toList = f.get("emaildetails[tolistid]");
			if (toList != null && find("lists", toList) == null)
				return error("Contact list not found");
			if (toList != null && (!e.has("lists") || !e.getJSONArray("lists").toString().contains("\"" + toList + "\"")))
				e.put("lists", new JSONArray().put(toList));
			if (method.equals("emailupdate"))
				return "true";
			data.getJSONArray("emails").put(e);
			return e.getString("id");
		}
		case "emailReassignList": {
			JSONObject e = find("emails", f.get("emailID"));
			if (e == null)
				return error("Email not found");
			JSONArray lists = new JSONArray();
			for (int i = 0; f.containsKey("contacts[" + i + "][listid]"); i++) {
				if (find("lists", f.get("contacts[" + i + "][listid]")) == null)
					return error("Contact list not found");
				lists.put(f.get("contacts[" + i + "][listid]"));
			}
			e.put("lists", lists);
			return "true";
		}
		case "emailSchedule":
		case "emailResend": {
			JSONObject e = find("emails", f.get("emailID"));
			if (e == null)
				return error("Email not found");
			boolean resend = method.equals("emailResend");
			if (resend != e.getString("status").equals("sent"))
				return error(resend ? "Only a sent email can be resent" : "A sent email can only be resent");
			Date when;
			try {
				when = SENT_BY_APP.parse(f.get("scheduleDate").trim());
			} catch (ParseException ex) {
				return error("Invalid schedule date");
			}
			if (recipientsOf(e).isEmpty())
				return error("No contacts in your email list");
			boolean verified = false;
			for (JSONObject s : items("senders"))
				verified |= s.getString("email").equalsIgnoreCase(e.getString("from")) && s.getString("confirmed").equals("1");
			if (!verified)
				return error("Before scheduling any emails you must verify your email address");
			if (account.getString("address").trim().isEmpty())
				return error("Address not provided");
			if (resend) {
				e = new JSONObject(e.toString()).put("id", String.valueOf(nextId++)).put("resend", "1");
				e.remove("recipients");
				e.remove("abSplit");
				data.getJSONArray("emails").put(e);
			}
			e.put("status", "scheduled").put("date", STORED.format(when));
			return "true";
		}
		case "emailUnschedule":
		case "emailRemoveSchedule": {
			JSONObject e = find("emails", f.get("emailID"));
			if (e == null || !e.getString("status").equals("scheduled"))
				return error("Email is not scheduled");
			if (method.equals("emailRemoveSchedule") != e.optString("resend", "0").equals("1"))
				return error("Wrong method for this email");
			e.put("status", "draft").remove("date");
			return "true";
		}
		case "emailsendtest": {
			JSONObject e = find("emails", f.get("emailID"));
			if (e == null)
				return error("Email not found");
			if (!validEmail(f.get("testEmail")))
				return error("Invalid test email address");
			mail("test", f.get("testEmail"), e.getString("subject"), content(e));
			return "true";
		}
		case "emailTemplateGetCount":
			return String.valueOf(data.getJSONArray("templates").length());
		case "emailTemplateGetList1": {
			JSONArray out = new JSONArray();
			for (JSONObject t : page(items("templates"), f)) {
				String folder = MEDIA + "templates/" + t.getString("id") + "/";
				out.put(new JSONObject().put("id", t.getString("id")).put("template_name", t.getString("name"))
						.put("preview_small", folder + "preview.png").put("backgroundImage", folder + "background.png")
						.put("headerImage", folder + "header.png").put("background", t.getString("backgroundColor"))
						.put("content", t.getString("content")).put("template_source", t.getJSONArray("controls").toString()));
			}
			return out.toString();
		}
		case "reportGetSummary": {
			JSONObject e = sentEmail(f.get("emailid"));
			if (e == null)
				return error("No report for this email");
			return new JSONObject().put("emailName", e.getString("name")).put("subject", e.getString("subject"))
					.put("scheduleDate", shownDate(e)).put("timezone", zone())
					.put("mailSent", e.getJSONArray("recipients").length()).put("opens", did(e, "open").size())
					.put("bounces", did(e, "bounce").size()).put("clicks", did(e, "click").size())
					.put("forwards", did(e, "forward").size()).put("unsubscribes", did(e, "unsubscribe").size())
					.put("abuseReports", did(e, "complain").size()).put("shareURL", WEB + "web/" + e.getString("id")).toString();
		}
		case "reportGetOpens":
		case "reportGetClickEmails":
		case "reportGetForwards":
		case "reportGetBounces":
		case "reportGetUnsubscribes": {
			JSONObject e = sentEmail(f.get("emailID"));
			if (e == null)
				return error("No report for this email");
			String action = method.equals("reportGetOpens") ? "open" : method.equals("reportGetClickEmails") ? "click"
					: method.equals("reportGetForwards") ? "forward" : method.equals("reportGetBounces") ? "bounce" : "unsubscribe";
			JSONArray out = new JSONArray();
			for (JSONObject r : page(did(e, action), f))
				out.put(new JSONObject().put("email", r.getString("email")));
			return out.toString();
		}
		case "reportGetOpenCountry": {
			JSONObject e = sentEmail(f.get("emailid"));
			if (e == null)
				return error("No report for this email");
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			JSONArray recipients = e.getJSONArray("recipients");
			for (int i = 0; i < recipients.length(); i++) {
				JSONObject r = recipients.getJSONObject(i);
				String country = r.optString("country");
				if (country.isEmpty())
					continue;
				int opened = r.optString("did").contains("open") ? 1 : 0;
				counts.put(country, (counts.containsKey(country) ? counts.get(country) : 0) + opened);
			}
			JSONArray out = new JSONArray();
			for (Map.Entry<String, Integer> c : counts.entrySet())
				out.put(new JSONObject().put("country_name", data.getJSONObject("countries").getString(c.getKey()))
						.put("country_region", c.getKey()).put("openCount", c.getValue()));
			return out.toString();
		}
		case "listGet": {
			JSONArray out = new JSONArray();
			for (JSONObject l : page(lists(f.get("filter")), f))
				out.put(new JSONObject().put("id", l.getString("id")).put("listname", l.getString("name"))
						.put("contactcount", l.getJSONArray("contacts").length())
						.put("is_master_unsubscribe", l.optBoolean("master") ? "1" : "0"));
			return out.toString();
		}
		case "listGetCount":
			return String.valueOf(lists(f.get("filter")).size());
		case "listCreatelang": {
			String name = String.valueOf(f.get("listName")).trim();
			if (name.isEmpty() || name.contains("&"))
				return error("Invalid list name");
			for (JSONObject l : items("lists"))
				if (l.getString("name").equalsIgnoreCase(name))
					return error("A list with this name exists");
			String id = String.valueOf(nextId++);
			data.getJSONArray("lists").put(new JSONObject().put("id", id).put("name", name).put("contacts", new JSONArray()));
			return id;
		}
		case "listDelete": {
			JSONObject l = find("lists", f.get("listID"));
			if (l == null || l.optBoolean("master"))
				return error("This list cannot be deleted");
			remove("lists", l.getString("id"));
			return "true";
		}
		case "listGetContactsCount":
		case "listGetContacts": {
			JSONObject l = find("lists", f.get("listID"));
			if (l == null)
				return error("Contact list not found");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject c : list(l.getJSONArray("contacts")))
				if (c.getString("email").toLowerCase(Locale.US).contains(String.valueOf(f.get("filter")).trim().toLowerCase(Locale.US)))
					found.add(c);
			if (method.equals("listGetContactsCount"))
				return String.valueOf(found.size());
			JSONArray out = new JSONArray();
			for (JSONObject c : page(found, f))
				out.put(new JSONObject().put("id", c.getString("id")).put("email", c.getString("email")));
			return out.toString();
		}
		case "listdeleteemailcontact": {
			JSONObject l = find("lists", f.get("listID"));
			JSONObject c = l == null ? null : contact(l, f.get("email"));
			if (c == null)
				return error("Contact not found");
			removeFrom(l.getJSONArray("contacts"), c.getString("id"));
			return "true";
		}
		case "listGetContactFields": {
			JSONObject l = find("lists", f.get("listID"));
			return l == null ? error("Contact list not found") : data.getJSONObject("fields").toString();
		}
		case "listGetContactDetails": {
			JSONObject l = find("lists", f.get("listID"));
			JSONObject c = l == null ? null : contact(l, f.get("emailaddress"));
			return c == null ? error("Contact not found") : record(c).toString();
		}
		case "listAddContacts":
			return addContacts(f);
		case "listupdatecontactdetails": {
			JSONObject l = find("lists", f.get("listID"));
			JSONObject c = null;
			for (JSONObject each : l == null ? new ArrayList<JSONObject>() : list(l.getJSONArray("contacts")))
				if (each.getString("id").equals(f.get("contactid")))
					c = each;
			if (c == null)
				return error("Contact not found");
			Map<String, String> values = prefixed(f, "contactDetail[");
			String email = values.containsKey("Email") ? values.get("Email").trim() : c.getString("email");
			JSONObject other = contact(l, email);
			boolean datesOk = date(values.get("Date 1")) && date(values.get("Date 2"));
			if (validEmail(email) && datesOk && (other == null || other == c)) {
				c.put("email", email);
				for (Map.Entry<String, String> v : values.entrySet())
					if (!v.getKey().equals("Email"))
						c.put(v.getKey(), v.getValue());
			}
			return record(c).toString();
		}
		case "imageGetCount":
			return String.valueOf(data.getJSONArray("images").length());
		case "imageGetList": {
			JSONArray out = new JSONArray();
			for (JSONObject img : page(items("images"), f))
				out.put(new JSONObject().put("id", img.getString("id")).put("url", imageUrl(img))
						.put("width", img.getInt("width")).put("height", img.getInt("height")).put("size", imageBytes(img).length));
			return out.toString();
		}
		case "imageAdd": {
			byte[] bytes;
			BufferedImage picture;
			try {
				bytes = Base64.getMimeDecoder().decode(String.valueOf(f.get("imgData[image_data]")));
				picture = ImageIO.read(new ByteArrayInputStream(bytes));
			} catch (IllegalArgumentException ex) {
				picture = null;
				bytes = null;
			}
			if (picture == null)
				return error("The image data is not an image");
			if (imageUsage() + bytes.length > data.getJSONObject("plan").getInt("image_size_mb") * 1048576L)
				return error("-2");
			JSONObject img = new JSONObject().put("id", String.valueOf(nextId++)).put("name", f.get("imgData[image_name]"))
					.put("width", picture.getWidth()).put("height", picture.getHeight()).put("type", "jpg");
			uploads.put("image" + img.getString("id"), bytes);
			data.getJSONArray("images").put(img);
			return new JSONObject().put("returnvalue", "true").put("imageURL", imageUrl(img)).toString();
		}
		case "imageDelete":
			uploads.remove("image" + f.get("imageID"));
			return remove("images", f.get("imageID")) ? "true" : error("Image not found");
		case "videoGetCount":
			return String.valueOf(data.getJSONArray("videos").length());
		case "videoGetList": {
			JSONArray out = new JSONArray();
			for (JSONObject v : page(items("videos"), f))
				out.put(video(v).put("video_name", v.getString("name")).put("video_src", "http://www.youtube.com/v/" + v.getString("youtube") + "?fs=1"));
			return out.toString();
		}
		case "videoGet": {
			JSONObject v = find("videos", f.get("videoID"));
			return v == null ? error("Video not found") : video(v).toString();
		}
		case "videoDelete":
			return remove("videos", f.get("videoID")) ? "true" : error("Video not found");
		case "videoCreate": {
			Matcher m = Pattern.compile("youtube\\.com/v/([\\w-]+)").matcher(String.valueOf(f.get("videoDetail[video_embed]")));
			if (!m.find())
				return "false";
			String name = "YouTube video " + m.group(1);
			JSONObject yt = youtubeAccount(data.getJSONObject("youtube").optString("linked"), null);
			for (JSONObject v : yt == null ? new ArrayList<JSONObject>() : list(yt.getJSONArray("videos")))
				if (v.getString("videoid").equals(m.group(1)))
					name = v.getString("title");
			return addVideo(name, m.group(1)).getString("id");
		}
		case "videoAddYouTube": {
			byte[] file = files.get("videodata");
			if (file == null || file.length == 0 || String.valueOf(f.get("title")).trim().isEmpty())
				return "-1";
			String youtube = Long.toString(Math.abs(random.nextLong()), 36);
			JSONObject v = addVideo(f.get("title"), youtube).put("description", f.get("description"));
			uploads.put("video" + v.getString("id"), file);
			return v.getString("id");
		}
		default:
			return error("Unknown method " + method);
		}
	}

	// ---------------------------------------------------------------- data helpers

	static String error(String text) {
		return "{\"error\":" + JSONObject.quote(text) + "}";
	}

	static boolean validEmail(String s) {
		return s != null && s.trim().matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
	}

	/** An empty value or a date written MM/dd/yyyy or yyyy-MM-dd. */
	static boolean date(String s) {
		if (s == null || s.trim().isEmpty())
			return true;
		for (String pattern : new String[] { "MM/dd/yyyy", "yyyy-MM-dd" }) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			try {
				format.parse(s.trim());
				return true;
			} catch (ParseException e) {
			}
		}
		return false;
	}

	static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
			out.add(array.getJSONObject(i));
		return out;
	}

	List<JSONObject> items(String key) throws JSONException {
		return list(data.getJSONArray(key));
	}

	JSONObject find(String key, String id) throws JSONException {
		for (JSONObject item : items(key))
			if (item.getString("id").equals(id))
				return item;
		return null;
	}

	boolean remove(String key, String id) throws JSONException {
		return removeFrom(data.getJSONArray(key), id);
	}

	static boolean removeFrom(JSONArray array, String id) throws JSONException {
		for (int i = 0; i < array.length(); i++)
			if (array.getJSONObject(i).getString("id").equals(id)) {
				array.remove(i);
				return true;
			}
		return false;
	}

	/** pageNumber counts from 1; a pageSize of 0 or none means every item. */
	static List<JSONObject> page(List<JSONObject> all, Map<String, String> f) {
		int size = f.containsKey("pageSize") ? Integer.parseInt(f.get("pageSize").trim()) : 0;
		if (size <= 0)
			return all;
		int number = f.containsKey("pageNumber") ? Math.max(1, Integer.parseInt(f.get("pageNumber").trim())) : 1;
		int from = Math.min(all.size(), (number - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	/** Emails of a status ("0" draft, "1" scheduled, "2" sent) whose name holds filter, newest first. */
	List<JSONObject> emails(String status, String filter) throws Exception {
		String wanted = "2".equals(status) ? "sent" : "1".equals(status) ? "scheduled" : "draft";
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject e : items("emails"))
			if (e.getString("status").equals(wanted) && e.getString("name").toLowerCase(Locale.US).contains(String.valueOf(filter == null ? "" : filter).toLowerCase(Locale.US)))
				out.add(e);
		final boolean byDate = wanted.equals("sent");
		out.sort((a, b) -> {
			try {
				return byDate ? b.getString("date").compareTo(a.getString("date")) : Integer.compare(b.getInt("id"), a.getInt("id"));
			} catch (JSONException ex) {
				return 0;
			}
		});
		return out;
	}

	List<JSONObject> lists(String filter) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject l : items("lists"))
			if (l.getString("name").toLowerCase(Locale.US).contains(String.valueOf(filter == null ? "" : filter).toLowerCase(Locale.US)))
				out.add(l);
		return out;
	}

	JSONObject sentEmail(String id) throws JSONException {
		JSONObject e = find("emails", id);
		return e != null && e.getString("status").equals("sent") ? e : null;
	}

	/** A scheduled email whose time has come is sent, to the contacts of its lists at that moment. */
	void settle() throws Exception {
		String now = STORED.format(new Date());
		for (JSONObject e : items("emails")) {
			if (e.getString("status").equals("scheduled") && e.getString("date").compareTo(now) <= 0) {
				e.put("status", "sent");
				e.remove("recipients");
			}
			if (e.getString("status").equals("sent") && !e.has("recipients")) {
				JSONArray recipients = new JSONArray();
				for (String address : recipientsOf(e))
					recipients.put(new JSONObject().put("email", address));
				e.put("recipients", recipients);
			}
		}
	}

	/** The addresses in the email's lists, each once, less those on a master unsubscribe list. */
	Set<String> recipientsOf(JSONObject email) throws JSONException {
		Set<String> out = new LinkedHashSet<String>();
		JSONArray lists = email.getJSONArray("lists");
		for (int i = 0; i < lists.length(); i++) {
			JSONObject l = find("lists", lists.getString(i));
			for (JSONObject c : l == null ? new ArrayList<JSONObject>() : list(l.getJSONArray("contacts")))
				out.add(c.getString("email").toLowerCase(Locale.US));
		}
		for (JSONObject l : items("lists"))
			if (l.optBoolean("master"))
				for (JSONObject c : list(l.getJSONArray("contacts")))
					out.remove(c.getString("email").toLowerCase(Locale.US));
		return out;
	}

	/** The recipients whose "did" names the action. */
	static List<JSONObject> did(JSONObject email, String action) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject r : list(email.getJSONArray("recipients")))
			if (r.optString("did").contains(action))
				out.add(r);
		return out;
	}

	static String shownDate(JSONObject email) throws ParseException {
		return email.has("date") ? SHOWN.format(STORED.parse(email.optString("date"))) : "";
	}

	static String zone() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT, Locale.US);
	}

	String content(JSONObject email) throws JSONException {
		return email.has("content") ? email.getString("content")
				: "<html><body><h1>" + email.getString("subject") + "</h1><p>" + email.getString("name") + "</p></body></html>";
	}

	long imageUsage() throws Exception {
		long bytes = 0;
		for (JSONObject img : items("images"))
			bytes += imageBytes(img).length;
		return bytes;
	}

	String imageUrl(JSONObject img) throws JSONException {
		return MEDIA + "client" + data.getJSONObject("account").getString("client_id") + "/image_" + img.getString("id") + "."
				+ img.optString("type", "png");
	}

	JSONObject video(JSONObject v) throws JSONException {
		return new JSONObject().put("id", v.getString("id")).put("video_image",
				MEDIA + "client" + data.getJSONObject("account").getString("client_id") + "/video_" + v.getString("id") + ".jpg");
	}

	JSONObject addVideo(String name, String youtube) throws JSONException {
		JSONObject v = new JSONObject().put("id", String.valueOf(nextId++)).put("name", name).put("youtube", youtube);
		data.getJSONArray("videos").put(v);
		return v;
	}

	JSONObject youtubeAccount(String login, String password) throws JSONException {
		for (JSONObject yt : list(data.getJSONObject("youtube").getJSONArray("accounts")))
			if (yt.getString("login").equals(login) && (password == null || yt.getString("password").equals(password)))
				return yt;
		return null;
	}

	static JSONObject contact(JSONObject list, String email) throws JSONException {
		for (JSONObject c : list(list.getJSONArray("contacts")))
			if (c.getString("email").equalsIgnoreCase(String.valueOf(email).trim()))
				return c;
		return null;
	}

	/** A contact as the app reads it: id, email and every field label with its value. */
	JSONObject record(JSONObject c) throws JSONException {
		JSONObject out = new JSONObject().put("id", c.getString("id")).put("email", c.getString("email"));
		JSONObject fields = data.getJSONObject("fields");
		for (int key = 4; key <= 30; key++) {
			String label = fields.getString(String.valueOf(key));
			out.put(label, c.optString(label));
		}
		return out;
	}

	static Map<String, String> prefixed(Map<String, String> f, String prefix) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : f.entrySet())
			if (e.getKey().startsWith(prefix) && e.getKey().endsWith("]"))
				out.put(e.getKey().substring(prefix.length(), e.getKey().length() - 1), e.getValue());
		return out;
	}

	/**
	 * Checks each contact: -1 bad email, 0 a date field that is not a date, -2 already in the list,
	 * -3 on the master unsubscribe list, -4 past the plan's contact limit. Stores the good ones and
	 * answers how many were added, or the first refusal when none was.
	 */
	String addContacts(Map<String, String> f) throws Exception {
		JSONObject l = find("lists", f.get("listID"));
		if (l == null)
			return error("Contact list not found");
		Set<String> everyone = new LinkedHashSet<String>();
		JSONObject master = null;
		for (JSONObject each : items("lists")) {
			if (each.optBoolean("master"))
				master = each;
			else
				for (JSONObject c : list(each.getJSONArray("contacts")))
					everyone.add(c.getString("email").toLowerCase(Locale.US));
		}
		int added = 0;
		Integer refusal = null;
		for (int i = 0; f.containsKey("contacts[" + i + "][Email]"); i++) {
			Map<String, String> values = prefixed(f, "contacts[" + i + "][");
			String email = values.remove("Email").trim();
			int code = 1;
			if (!validEmail(email))
				code = -1;
			else if (!date(values.get("Date 1")) || !date(values.get("Date 2")))
				code = 0;
			else if (contact(l, email) != null)
				code = -2;
			else if (master != null && contact(master, email) != null)
				code = -3;
			else if (!everyone.contains(email.toLowerCase(Locale.US)) && everyone.size() >= data.getJSONObject("plan").getInt("contact_limit"))
				code = -4;
			if (code != 1) {
				if (refusal == null)
					refusal = code;
				continue;
			}
			JSONObject c = new JSONObject().put("id", String.valueOf(nextId++)).put("email", email);
			for (Map.Entry<String, String> v : values.entrySet())
				c.put(v.getKey(), v.getValue());
			l.getJSONArray("contacts").put(c);
			everyone.add(email.toLowerCase(Locale.US));
			added++;
		}
		return String.valueOf(added > 0 || refusal == null ? added : refusal);
	}

	/** Writes a mail the service would send into the outbox folder. */
	void mail(String kind, String to, String subject, String body) throws IOException {
		outbox.mkdirs();
		File file = new File(outbox, String.format("%03d-%s.txt", ++mailCount, kind));
		Files.write(file.toPath(), ("To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
