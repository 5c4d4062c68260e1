/*
 * Wraps HttpURLConnection for one request at a time: each public call opens a fresh connection,
 * closing the previous one, writes the body if any, and reads the whole answer as a UTF-8 string.
 * Timeouts and the gzip flag are set on the object and apply to every later request. Form posts
 * URL-encode their parameters, while the two multipart calls build the full body in memory through
 * Multipart and send it with a fixed length. Non-2xx answers and I/O failures come out as
 * IOException, and the last connection stays open until close() or the next request.
 */
package com.peldevo.doudou.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import com.peldevo.doudou.util.FileUtils;
import com.peldevo.doudou.util.StreamUtils;

/**
 * HTTP for the API calls: GET, form POST and multipart upload. When the system property
 * api.server names a base URL (e.g. http://127.0.0.1:8080), requests go there with the same path
 * and query; unset, URLs go out unchanged.
 */
public class HttpBot {
	public static final String SERVER_PROPERTY = "api.server";

	/**
	 * Both timeouts are in milliseconds and start at 0, which HttpURLConnection takes as no
	 * timeout.
	 */
	private int readTimeOut;
	private int connectTimeOut;
	private boolean ask;
	/**
	 * One connection field is shared by every call, so an instance can't run two requests at once.
	 */
	private HttpURLConnection connection;

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	/**
	 * Asks the server for a gzip-compressed answer.
	 */
	public void setAsk(boolean ask) {
		this.ask = ask;
	}

	public String get(String url) throws IOException {
		open(url, "GET");
		return readAnswer();
	}

	public String post(String url, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Pairs are joined with &: {a=1, b=x y} gives a=1&b=x+y, in the map's iteration
				// order.
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
		}
		open(url, "POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		send(body.toString().getBytes("UTF-8"));
		return readAnswer();
	}

	public String post(String url, Map<String, String> params, Map<String, File> files) throws IOException {
		Multipart multipart = new Multipart();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				multipart.addField(param.getKey(), param.getValue());
			}
		}
		if (files != null) {
			for (Map.Entry<String, File> file : files.entrySet()) {
				// Each file is read whole into memory; an unreadable one stops the request before
				// any connection opens.
				byte[] content = FileUtils.readFile(file.getValue());
				if (content == null) {
					throw new IOException("can't read " + file.getValue());
				}
				multipart.addFile(file.getKey(), content, file.getValue().getName(), "application/octet-stream");
			}
		}
		return sendMultipart(url, multipart);
	}

	public String upload(String url, String formFileName, byte[] content, String fileName, String mimeType)
			throws IOException {
		Multipart multipart = new Multipart();
		multipart.addFile(formFileName, content, fileName, mimeType);
		return sendMultipart(url, multipart);
	}

	public void close() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	private String sendMultipart(String url, Multipart multipart) throws IOException {
		open(url, "POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + multipart.boundary);
		send(multipart.finish());
		return readAnswer();
	}

	private void open(String url, String method) throws IOException {
		// Drops the connection left from the previous request before making a new one.
		close();
		String server = System.getProperty(SERVER_PROPERTY);
		if (server != null && server.length() > 0) {
			url = server.replaceAll("/+$", "") + new URL(url).getFile();
		}
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(connectTimeOut);
		connection.setReadTimeout(readTimeOut);
		if (ask) {
			connection.setRequestProperty("Accept-Encoding", "gzip");
		}
	}

	private void send(byte[] body) throws IOException {
		connection.setDoOutput(true);
		// With a fixed length the body is streamed with a known Content-Length instead of being
		// buffered inside the connection.
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	/**
	 * The answer's body; an answer other than 2xx is an error.
	 */
	private String readAnswer() throws IOException {
		// getResponseCode sends the request if it hasn't gone out yet, so this is where a GET is
		// actually made.
		int code = connection.getResponseCode();
		if (code < 200 || code >= 300) {
			throw new IOException("HTTP " + code);
		}
		InputStream in = connection.getInputStream();
		// The stream is unwrapped only when the server says gzip; setAsk asks for it but doesn't
		// force it.
		if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
			in = new GZIPInputStream(in);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtils.copyStream(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static class Multipart {
		/**
		 * Dashes plus 32 random hex digits, so the boundary is unlikely to appear inside field
		 * values or file bytes.
		 */
		final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		private ByteArrayOutputStream body = new ByteArrayOutputStream();

		void addField(String name, String value) throws IOException {
			// Each part is the boundary line, its headers, a blank line, the value and a closing
			// CRLF.
			write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
					+ value + "\r\n");
		}

		void addFile(String name, byte[] content, String fileName, String mimeType) throws IOException {
			write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
					+ fileName + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n");
			body.write(content);
			write("\r\n");
		}

		byte[] finish() throws IOException {
			// The closing boundary ends with two dashes, so finish must come after every part has
			// been added.
			write("--" + boundary + "--\r\n");
			return body.toByteArray();
		}

		private void write(String text) throws IOException {
			body.write(text.getBytes("UTF-8"));
		}
	}
}
