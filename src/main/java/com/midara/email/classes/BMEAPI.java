/*
 * Turns name/value fields into HTTP POST bodies and sends them to apiUrl() plus the method name.
 * Plain calls go through encode() and excutePost() as a url-encoded form. Calls that carry bytes
 * or a file go through postMultipart(). Every path ends in send(), which writes the body and
 * drains the reply with readAll(). No exception leaves these methods, so a caller that must detect
 * failure has only the empty result to go on.
 */
package com.midara.email.classes;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts API calls to the email service. Each method goes to the service address followed by the
 * method name; the address is the "api.url" setting. Every call returns the reply body, or ""
 * when no reply came.
 */
public class BMEAPI {

	public static String apiUrl() {
		// Read again on each call, so a property set at run time, as AppTest does, applies to the
		// next request. The method name is appended directly, so the value needs its trailing
		// slash.
		return System.getProperty("api.url", "http://localhost:8080/api/");
	}

	public String postdata(String method, List<NameValuePair> nameValuePairs) {
		try {
			return excutePost(method, encode(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Sends the fields with data as the uploaded part "data".
	 */
	public String postdata(String method, List<NameValuePair> nameValuePairs, byte[] data) {
		return postMultipart(method, nameValuePairs, "data", "data", data);
	}

	/**
	 * Uploads the file that the "videodata" field names, with the other fields beside it.
	 */
	public String post_media(String method, List<NameValuePair> nameValuePairs) {
		for (NameValuePair pair : nameValuePairs) {
			if (pair.getName().equals("videodata")) {
				try {
					File file = new File(pair.getValue());
					// The file part carries the file's own name. postMultipart skips the
					// "videodata" pair when writing the text fields, so the path itself is not
					// sent.
					return postMultipart(method, nameValuePairs, "videodata", file.getName(), readAll(new FileInputStream(file)));
				} catch (Exception e) {
					// A file that cannot be read gives "" without any request being made.
					Log.e("BMEAPI", "cannot read " + pair.getValue(), e);
					return "";
				}
			}
		}
		// Without a "videodata" field the call becomes a plain url-encoded post.
		return postdata(method, nameValuePairs);
	}

	/**
	 * POSTs the url-encoded fields to the method's address.
	 */
	public static String excutePost(String method, String urlParameters) {
		try {
			byte[] body = urlParameters.getBytes("UTF-8");
			return send(method, "application/x-www-form-urlencoded; charset=UTF-8", body);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static String encode(List<NameValuePair> nameValuePairs) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : nameValuePairs) {
			if (sb.length() > 0)
				sb.append('&');
			// Name and value are encoded as UTF-8, so "a b&c" becomes "a+b%26c". A null value is
			// sent as an empty one, giving "name=".
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private String postMultipart(String method, List<NameValuePair> nameValuePairs, String fileField,
			String fileName, byte[] data) {
		// The boundary separates the parts; it is built from the clock, so each call gets its own.
		String boundary = "----BMEAPI" + System.currentTimeMillis();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (NameValuePair pair : nameValuePairs) {
				// The file field is left out of the text parts so that it appears once, as the
				// file part written next.
				if (pair.getName().equals(fileField))
					continue;
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pair.getName()
						+ "\"\r\n\r\n" + pair.getValue() + "\r\n").getBytes("UTF-8"));
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
					+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
					.getBytes("UTF-8"));
			body.write(data);
			// The closing delimiter ends in "--", which tells the server that no part follows.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			return send(method, "multipart/form-data; boundary=" + boundary, body.toByteArray());
		} catch (Exception e) {
			return "";
		}
	}

	private static String send(String method, String contentType, byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(apiUrl() + method).openConnection();
			conn.setRequestMethod("POST");
			// Allows 15 s to connect and up to 60 s of waiting on the reply.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// For codes of 400 and above the error stream is read instead, so the server's error
			// text is returned just as a normal reply would be.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			return in == null ? "" : new String(readAll(in), "UTF-8");
		} catch (Exception e) {
			Log.e("BMEAPI", method + " failed", e);
			return "";
		} finally {
			// Runs after success and failure alike, so the connection is released on both paths.
			if (conn != null)
				conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		// The stream is closed once it is drained, which means callers need not close it.
		in.close();
		return out.toByteArray();
	}
}
