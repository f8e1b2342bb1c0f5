/*
 * POSTs params as JSON to url, answering the body at any status and throwing IllegalStateException
 * on failure.
 */
package cn.ps1.aolai.service;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the framework's HTTP client: POSTs a map as JSON and returns the answer's body.
 */
@Service
public class HttpsService {

	@Autowired
	private UtilsService utils;

	private final HttpClient client = HttpClient.newHttpClient();

	public String httpPost(Object url, Map<String, ?> params) {
		HttpRequest req = HttpRequest.newBuilder(URI.create(String.valueOf(url)))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(utils.obj2Str(params))).build();
		try {
			return client.send(req, HttpResponse.BodyHandlers.ofString()).body();
		} catch (IOException e) {
			throw new IllegalStateException("httpPost " + url + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}
}
