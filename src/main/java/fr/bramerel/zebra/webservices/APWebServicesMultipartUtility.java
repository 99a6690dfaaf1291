/*
 * Builds a multipart/form-data request in memory and sends it in a single HTTP call carrying the
 * stored JWT as a bearer token. addFormField and addFilePart append parts to the shared body
 * buffer through write, while addHeaderField fills the header map. finish appends the closing
 * boundary, applies the content type and every recorded header, streams the buffer, and returns
 * the response text, so it must be the last call.
 */
package fr.bramerel.zebra.webservices;

import android.content.Context;

import fr.bramerel.zebra.utils.APAppPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Envoi d'un formulaire multipart/form-data (champs et fichiers) avec le JWT enregistré. Le corps est
 * préparé en mémoire et ne part qu'à finish(), si bien que les en-têtes peuvent être ajoutés après
 * les parties.
 */
public class APWebServicesMultipartUtility {

	private static final String LINE_FEED = "\r\n";

	private final String requestURL;
	private final String charset;
	private final String method;
	private final String boundary;
	/**
	 * Holds the whole request, file bytes included, until finish copies it to the connection.
	 */
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	/**
	 * Insertion order is kept. A later put with the same name replaces the value but keeps the
	 * original position.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public APWebServicesMultipartUtility(String requestURL, String charset, String method, Context context) throws IOException {
		this.requestURL = requestURL;
		this.charset = charset;
		this.method = method;
		this.boundary = "===" + System.currentTimeMillis() + "===";
		// The JWT is read once, here. Calling addHeaderField("Authorization", …) afterwards
		// overrides it.
		headers.put("Authorization", "Bearer " + new APAppPreferences(context).jwt());
	}

	public void addFormField(String name, String value) throws IOException {
		write("--" + boundary + LINE_FEED);
		write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
		write("Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED);
		write(value + LINE_FEED);
	}

	// Le fichier doit exister : sinon IOException
	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		// The file is read before any boundary is written, so a missing file throws without
		// leaving a half-written part in the body.
		byte[] bytes = Files.readAllBytes(uploadFile.toPath());
		write("--" + boundary + LINE_FEED);
		write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED);
		write("Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);
		body.write(bytes);
		write(LINE_FEED);
	}

	public void addHeaderField(String name, String value) {
		headers.put(name, value);
	}

	// Envoie la requête et renvoie le corps de la réponse
	public String finish() throws IOException {
		// Each call appends the closing delimiter, so the body is final only after one call.
		write("--" + boundary + "--" + LINE_FEED);

		HttpURLConnection connection = (HttpURLConnection) new URL(requestURL).openConnection();
		// 120 * 1000 ms gives two minutes each for connecting and for reading.
		connection.setReadTimeout(120 * 1000);
		connection.setConnectTimeout(120 * 1000);
		connection.setRequestMethod(method);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		// setRequestProperty replaces values, so a Content-Type in the header map would override
		// this one.
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		OutputStream out = connection.getOutputStream();
		body.writeTo(out);
		out.close();

		int status = connection.getResponseCode();
		// Statuses of 400 and above are read from the error stream, which can be null when the
		// server sent no body.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		StringBuilder response = new StringBuilder();
		if (in != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
			String line;
			// readLine drops line terminators, so the returned text is the lines joined with no
			// separators.
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
			reader.close();
		}
		connection.disconnect();
		return response.toString();
	}

	private void write(String text) throws IOException {
		// An unsupported charset name throws UnsupportedEncodingException, which is an
		// IOException.
		body.write(text.getBytes(charset));
	}
}
