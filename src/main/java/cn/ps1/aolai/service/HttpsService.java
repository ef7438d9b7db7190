/*
 * Sends outbound HTTP requests through Apache HttpClient and through HttpURLConnection, and
 * returns response bodies as strings, byte arrays or maps parsed from JSON. Most public methods
 * are overloads that fill in defaults, such as no cookies, UTF-8, empty params or the configured
 * app key. They then pass the request to httpGet, the entity-taking httpPost, sendPost,
 * digestRequest or urlConnect. Each HttpClient call builds a fresh client, and the status check in
 * doResponse stores the response headers in a per-thread slot that getHeader and getCookies read
 * afterwards. Most HttpClient paths turn a failure into FailedException("httpFailed"), while
 * digestDownload returns false and urlConnect returns null or the error body.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HttpsService {

	private static Logger LOG = LoggerFactory.getLogger(HttpsService.class);

	/**
	 * Default headers added to every request by setHeaders and setProperty. They are filled once
	 * in the constructor and shared by all calls on this instance.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Static, so one RequestConfig built by requestConf serves every instance and thread.
	 */
	private static RequestConfig DEF_CONF = null;
	/**
	 * Cached by corePost on its first call, so later changes to ConfUtil.APP_CORE or APP_MAIN are
	 * not seen.
	 */
	private static String URL_MAIN = null;

	/**
	 * Public per-thread slot holding the header array of the thread's last response that passed
	 * doResponse. It is created in the constructor.
	 */
	public ThreadLocal<Header[]> getHeaders;

	/**
	 * The constructor also assigns a new UtilsService, so an instance made with new has one. Under
	 * Spring, field injection replaces it with the bean after construction.
	 */
	@Autowired
	UtilsService utils;

	/**
	 * Redirects are turned off, so a 302 reaches doResponse, which accepts it, instead of being
	 * followed. One timeout value from ConfUtil covers connecting, leasing a connection and
	 * reading.
	 */
	private RequestConfig requestConf() {
		if (DEF_CONF == null) {
			DEF_CONF = RequestConfig.custom().setRedirectsEnabled(false).setConnectTimeout(ConfUtil.HTTP_TIMEOUT) // 连接超时
					.setConnectionRequestTimeout(ConfUtil.HTTP_TIMEOUT) // 请求超时
					.setSocketTimeout(ConfUtil.HTTP_TIMEOUT) // 读超时
					.build();
		}
		return DEF_CONF;
	}

	public Set<String> getCookies() {
		return getHeader("Set-Cookie");
	}

	/**
	 * Names match case-insensitively, and the result is a set, so two identical Set-Cookie values
	 * give one entry. A header that is absent gives an empty set.
	 */
	public Set<String> getHeader(String name) {
		Set<String> values = new HashSet<>();
		// getHeaders holds null on a thread until a request on it has passed doResponse, so call
		// this only after a successful request.
		for (Header header : getHeaders.get()) {
			if (header.getName().equalsIgnoreCase(name))
				values.add(header.getValue());
		}
		return values;
	}

	public String httpGet(String url, Map<String, String> params) {
		return httpGet(url, null, params);
	}

	public String httpGet(String url, Set<String> cookies) {
		return httpGet(url, cookies, new HashMap<>());
	}

	/**
	 * The query from params is appended to the request URL, but setHeaders receives the plain url,
	 * so Referer carries no query string.
	 */
	public String httpGet(String url, Set<String> cookies, Map<String, String> params) {
		CloseableHttpClient client = HttpClientBuilder.create().build();
		CloseableHttpResponse resp = null;
		try {
			HttpGet httpGet = new HttpGet(buildUrl(url, params));
			httpGet.setConfig(requestConf());
			setHeaders(httpGet, url, cookies);
			resp = client.execute(httpGet);
			// A response without an entity returns null rather than an empty string.
			return getResult(doResponse(resp));
		} catch (Exception e) {
			LOG.error("httpGet..." + url);
			throw new FailedException("httpFailed");
		} finally {
			// Runs on success and failure alike; the body has already been read into a string
			// before the response and client are closed.
			utils.close(resp, client);
		}
	}

	/**
	 * jsonStr and key are sent as the form fields "jsonstr" and "k" through setParams.
	 */
	public String httpPost(String url, String jsonStr, String key) {
		return httpPost(url, setParams(jsonStr, key));
	}

	public String httpPost(String url) {
		return httpPost(url, null, new HashMap<>(), "UTF-8");
	}

	public String httpPost(String url, Set<String> cookies) {
		return httpPost(url, cookies, new HashMap<>(), "UTF-8");
	}

	public String httpPost(String url, Map<String, String> params) {
		return httpPost(url, null, params, "UTF-8");
	}

	public String httpPost(String url, Set<String> cookies, Map<String, String> params) {
		return httpPost(url, cookies, params, "UTF-8");
	}

	/**
	 * Null-valued params are dropped before form encoding, and encoding sets the charset of the
	 * url-encoded body.
	 */
	public String httpPost(String url, Set<String> cookies, Map<String, String> params, String encoding) {
		try {
			List<NameValuePair> nvpList = setParams(params);
			HttpEntity entity = new UrlEncodedFormEntity(nvpList, encoding);
			return httpPost(url, cookies, entity);
		} catch (Exception e) {
			LOG.error("httpPost..." + url);
			throw new FailedException("httpFailed");
		}
	}

	/**
	 * The entity is sent as given, so the caller sets its content type.
	 */
	public String httpPost(String url, Set<String> cookies, HttpEntity entity) {
		CloseableHttpClient client = HttpClientBuilder.create().build();
		CloseableHttpResponse resp = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setConfig(requestConf());
			setHeaders(httpPost, url, cookies);
			httpPost.setEntity(entity);
			resp = client.execute(httpPost);
			return getResult(doResponse(resp));
		} catch (Exception e) {
			LOG.error("httpPost..." + url);
			throw new FailedException("httpFailed");
		} finally {
			utils.close(resp, client);
		}
	}

	/**
	 * Sends json as a UTF-8 body with content type application/json, without cookies.
	 */
	public String postData(String url, String json) {
		try {
			StringEntity entity = new StringEntity(json, "UTF-8");
			entity.setContentType("application/json");
			return httpPost(url, null, entity);
		} catch (Exception e) {
			LOG.error("postData..." + url);
			throw new FailedException("httpFailed");
		}
	}

	/**
	 * Both 200 and 302 pass, so a caller can read a redirect's headers through getHeader. Any
	 * other status throws before getHeaders is updated, leaving the previous response's headers in
	 * place.
	 */
	private HttpEntity doResponse(CloseableHttpResponse resp) {
		StatusLine sLine = resp.getStatusLine();
		if (sLine.getStatusCode() != 200 && sLine.getStatusCode() != 302) {// 跳转
			LOG.error("> doResponse..." + sLine);
			throw new FailedException("httpFailed");
		}
		// Kept per thread: it holds the headers of this thread's most recent response that passed
		// the status check, replacing the earlier ones.
		getHeaders.set(resp.getAllHeaders());
		return resp.getEntity();
	}

	/**
	 * The whole body is decoded as UTF-8 and logged at debug level, capped at 200 characters: a
	 * 250-character body logs its first 200 plus "...".
	 */
	private String getResult(HttpEntity entity) throws Exception {
		String result = null;
		if (entity != null) {
			result = EntityUtils.toString(entity, "UTF-8");
			if (result.length() > 200)
				LOG.debug(result.substring(0, 200) + "...");
			else
				LOG.debug(result);
		}
		return result;
	}

	private String buildUrl(String url, Map<String, String> params) {
		if (url != null) {
			String str = utils.buildUri(params);
			// The query is appended directly when the url ends in '?', else after '?' or '&': "a" and
			// "a?" give "a?x=1", and "a?b=2" gives "a?b=2&x=1". A null url is returned unchanged.
			boolean islast = url.lastIndexOf('?') == url.length() - 1;
			url += (islast ? str : (url.indexOf('?') < 0 ? "?" : "&") + str);
		}
		return url;
	}

	/**
	 * Each cookie becomes its own Cookie header. The traceId from the SLF4J MDC is added only when
	 * the current thread has one, which carries the caller's trace into the outgoing request.
	 */
	private void setHeaders(HttpMessage msg, String url, Set<String> cookies) {
		for (Map.Entry<String, String> e : headers.entrySet()) {
			msg.addHeader(e.getKey(), e.getValue());
		}
		if (!utils.isEmpty(cookies)) {
			for (String cookie : cookies) {
				msg.addHeader("Cookie", cookie);
			}
			LOG.info("setCookies..." + cookies.size());
		}
		msg.addHeader("Referer", url);
		String tid = MDC.get("traceId");
		if (tid != null)
			msg.addHeader("traceId", tid);
	}

	/**
	 * A null map gives an empty list, and null values are skipped: {a=1, b=null} yields only a=1.
	 */
	private List<NameValuePair> setParams(Map<String, String> params) throws UnsupportedEncodingException {
		List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				String key = e.getKey(), val = e.getValue();
				if (val != null)
					nvpList.add(new BasicNameValuePair(key, val));
			}
		}
		return nvpList;
	}

	/**
	 * The file at filePath is overwritten, not appended to. Any failure returns false instead of
	 * throwing; a status other than 200 or 302 leaves the file untouched.
	 */
	public boolean digestDownload(String userName, String password, String url, String filePath) {
		CloseableHttpClient client = null;
		CloseableHttpResponse resp = null;
		FileOutputStream fos = null;
		try {
			HttpGet request = new HttpGet(url);
			// This client gets no RequestConfig, so the ConfUtil timeouts do not apply to the
			// download.
			client = digestHttpClient(userName, password, request.getURI());
			resp = client.execute(request);
			// A bad status throws here and is caught below as false. An entity of null fails on
			// getContent and also ends in false.
			HttpEntity entity = doResponse(resp);
			InputStream ins = entity.getContent();
			fos = new FileOutputStream(filePath, false);
			// Copies the body one byte at a time, with no buffer.
			int data = ins.read();
			while (data != -1) {
				fos.write(data);
				data = ins.read();
			}
			fos.close();
			// Consumes whatever content the entity still holds, after the file stream is closed.
			EntityUtils.consume(entity);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			utils.close(fos, resp, client);
		}
	}

	/**
	 * The JSON is logged at info level before sending, and the response body is logged after it.
	 * The method string picks the builder in setBuilder.
	 */
	public String digestJsonRequest(String userName, String password, String url, String json, String method) {
		LOG.info(json);
		StringEntity entity = new StringEntity(json, "UTF-8");
		entity.setContentType("application/json");
		RequestBuilder builder = setBuilder(entity, method);
		HttpUriRequest request = builder.setUri(url).build();
		json = digestRequest(userName, password, request);
		LOG.info("> digestJsonRequest..." + json);
		return json;
	}

	/**
	 * Neither the shared RequestConfig nor the default headers are applied, so timeouts and
	 * redirect handling follow the client's defaults. Any exception, including a bad status,
	 * becomes FailedException without a log line.
	 */
	public String digestRequest(String userName, String password, HttpUriRequest uriRequest) {
		CloseableHttpClient client = digestHttpClient(userName, password, uriRequest.getURI());
		CloseableHttpResponse resp = null;
		try {
			resp = client.execute(uriRequest);
			return getResult(doResponse(resp));
		} catch (Exception e) {
			throw new FailedException("httpFailed");
		} finally {
			utils.close(resp, client);
		}
	}

	/**
	 * POST, GET, PUT and DELETE get their own builders; any other method is sent in upper case.
	 */
	private RequestBuilder setBuilder(HttpEntity entity, String method) {
		// The comparisons are case-sensitive: "post" falls through to create("POST"). A null
		// method throws NullPointerException at toUpperCase.
		RequestBuilder request = null;
		if ("POST".equals(method))
			request = RequestBuilder.post();
		else if ("GET".equals(method))
			request = RequestBuilder.get();
		else if ("PUT".equals(method))
			request = RequestBuilder.put();
		else if ("DELETE".equals(method))
			request = RequestBuilder.delete();
		else
			request = RequestBuilder.create(method.toUpperCase());
		return request.setEntity(entity);
	}

	/**
	 * The credentials answer an auth challenge only from the host and port of uri (any port when
	 * uri names none), so a redirect elsewhere does not receive them.
	 */
	private CloseableHttpClient digestHttpClient(String user, String pass, URI uri) {
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, pass);
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(new AuthScope(uri.getHost(), uri.getPort()), creds);
		HttpClientBuilder http = HttpClientBuilder.create();
		http.setDefaultCredentialsProvider(credsProvider);
		return http.build();
	}

	/**
	 * A GET with params turned into a query by buildUrl, and an empty body.
	 */
	public String urlConnect(String url, Map<String, String> params) {
		return urlConnect(buildUrl(url, params), new byte[0], "GET");
	}

	/**
	 * A null body returns null without opening a connection; otherwise the text is sent as UTF-8
	 * bytes.
	 */
	public String urlConnect(String url, String str, String method) {
		if (str == null)
			return null;
		return urlConnect(url, str.getBytes(StandardCharsets.UTF_8), method);
	}

	/**
	 * Returns the body on 200 or 204, the error-stream text on any other status, and null when an
	 * exception is thrown, for example on a malformed URL or a connection failure.
	 */
	public String urlConnect(String url, byte[] bytes, String method) {
		HttpURLConnection conn = null;
		String result = null;
		try {
			LOG.debug("urlConnect..." + url);
			URL httpUrl = new URL(url);
			conn = (HttpURLConnection) httpUrl.openConnection();
			setProperty(conn).setRequestMethod(method);
			if (!"GET".equals(method)) // writing a body would turn a GET into a POST
				conn.getOutputStream().write(bytes);
			if (conn.getResponseCode() != 200 && conn.getResponseCode() != 204) {
				result = respAsString(conn.getErrorStream());
				LOG.error("> urlConnect..." + result);
			} else
				result = respAsString(conn.getInputStream());
		} catch (Exception e) {
			LOG.error("> urlConnect...");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Applies the same ConfUtil timeout and default headers as the HttpClient paths.
	 * setDoOutput(true) is needed before urlConnect can write a body.
	 */
	private HttpURLConnection setProperty(HttpURLConnection conn) {
		requestConf();
		conn.setConnectTimeout(ConfUtil.HTTP_TIMEOUT);
		conn.setReadTimeout(ConfUtil.HTTP_TIMEOUT);
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		for (Map.Entry<String, String> e : headers.entrySet()) {
			conn.setRequestProperty(e.getKey(), e.getValue());
		}
		return conn;
	}

	/**
	 * Lines are joined without separators, so "a\nb" becomes "ab". On an IOException the text read
	 * so far is returned.
	 */
	private String respAsString(InputStream inp) {
		StringBuilder strBuf = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inp, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				strBuf.append(line);
			}
		} catch (IOException e) {
			LOG.error("> respAsString..." + e.getMessage());
		} finally {
			utils.close(reader);
		}

		return strBuf.toString();
	}

	/**
	 * params is serialized to a JSON string and sent as the jsonstr field with key.
	 */
	public <T> Map<String, T> doPost(String url, Map<?, ?> params, String key) {
		return doPost(url, utils.obj2Str(params), key);
	}

	public <T> Map<String, T> doPost(String url, Map<?, ?> params) {
		return doPost(url, utils.obj2Str(params), null);
	}

	public <T> Map<String, T> doPost(String url, String jsonStr) {
		return doPost(url, jsonStr, null);
	}

	/**
	 * Sends a form post of jsonstr and k, then parses the response body as JSON into a map.
	 */
	public <T> Map<String, T> doPost(String url, String jsonStr, String key) {
		LOG.info("> doPost..." + url);
		Map<String, String> params = setParams(jsonStr, key);
		return utils.json2Map(httpPost(url, null, params, "UTF-8"));
	}

	/**
	 * A null jsonStr leaves out the jsonstr field, and a null key falls back to ConfUtil.APP_KEY,
	 * so "k" is present in every map this method returns.
	 */
	private Map<String, String> setParams(String jsonStr, String key) {
		Map<String, String> params = new HashMap<String, String>();
		if (jsonStr != null)
			params.put("jsonstr", jsonStr);
		params.put("k", key == null ? ConfUtil.APP_KEY : key);
		return params;
	}

	public byte[] sendPost(String url, String jsonStr) {
		return sendPost(url, setParams(jsonStr, null));
	}

	public byte[] sendPost(String url, String jsonStr, String key) {
		return sendPost(url, setParams(jsonStr, key));
	}

	public byte[] sendPost(String url, Map<String, String> params) {
		return sendPost(url, null, params);
	}

	public byte[] sendPost(String url, Set<String> cookies, Map<String, String> params) {
		return sendPost(url, cookies, params, "UTF-8");
	}

	/**
	 * Builds the same form post as httpPost, but returns the raw response bytes, for bodies that
	 * are not text.
	 */
	public byte[] sendPost(String url, Set<String> cookies, Map<String, String> params, String encoding) {
		CloseableHttpClient client = HttpClientBuilder.create().build();
		CloseableHttpResponse resp = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setConfig(requestConf());
			setHeaders(httpPost, url, cookies);
			List<NameValuePair> nvpList = setParams(params);
			HttpEntity entity = new UrlEncodedFormEntity(nvpList, encoding);
			httpPost.setEntity(entity);
			resp = client.execute(httpPost);
			return getStream(doResponse(resp));
		} catch (Exception e) {
			LOG.error("sendPost..." + url);
			throw new FailedException("httpFailed");
		} finally {
			utils.close(resp, client);
		}
	}

	private byte[] getStream(HttpEntity entity) throws Exception {
		// An absent entity gives null, not an empty array.
		return (entity == null) ? null : EntityUtils.toByteArray(entity);
	}

	/**
	 * Runs before any Spring injection, so it sets up the default headers and the per-thread
	 * header slot itself.
	 */
	public HttpsService() {
		headers.put("Accept", "*/*");
		headers.put("Cache-Control", "no-cache");
		headers.put("Connection", "keep-alive");

		getHeaders = new ThreadLocal<>();
		utils = new UtilsService();

	}

	/**
	 * ws is appended directly to ConfUtil.SSO_URL, so it must carry its own leading separator if
	 * one is needed.
	 */
	public <T> Map<String, T> ssoPost(String ws, Map<?, ?> params) {
		return doPost(ConfUtil.SSO_URL + ws, utils.obj2Str(params), null);
	}

	public <T> Map<String, T> ssoPost(String ws, String jsonStr) {
		return doPost(ConfUtil.SSO_URL + ws, jsonStr, null);
	}

	/**
	 * Relays the incoming request's URI path and JSON params to the SSO service with the default
	 * app key.
	 */
	public <T> Map<String, T> forward(HttpServletRequest req) {
		return ssoPost(utils.getRequestURI(req), utils.jsonParams(req));
	}

	/**
	 * Copies the incoming jsonstr parameter and every Cookie header into a form post to url. The
	 * default app key is used, and the raw response body is returned.
	 */
	public String forward(HttpServletRequest req, String url) {
		String jsonStr = req.getParameter("jsonstr");
		Map<String, String> params = setParams(jsonStr, null);
		Set<String> cookies = new HashSet<String>();
		Enumeration<String> enu = req.getHeaders("Cookie");
		while (enu.hasMoreElements()) {
			cookies.add(enu.nextElement());
		}
		LOG.info("forward with cookies=" + cookies.size());
		return httpPost(url, cookies, params, "UTF-8");
	}

	public <T> Map<String, T> forward(String url, HttpServletRequest req) {
		return utils.json2Map(forward(req, url));
	}

	/**
	 * The URL is built from ConfUtil.APP_CORE plus APP_MAIN, then ws is appended.
	 */
	public <T> Map<String, T> corePost(String ws, Map<?, ?> params) {
		if (URL_MAIN == null)
			URL_MAIN = ConfUtil.APP_CORE + ConfUtil.APP_MAIN;
		return doPost(URL_MAIN + ws, params);
	}

	/**
	 * Returns null without sending when utils.availParams rejects host for the keys ticket, spec
	 * and url, or when SM4 encryption returns null. Otherwise cond is serialized to JSON,
	 * encrypted with host's spec, and posted as jsonstr together with the ticket to host's url.
	 */
	public <T> String httpPost(Map<String, String> host, Map<String, T> cond) {
		String jsonStr = utils.obj2Str(cond), keys[] = { "ticket", "spec", "url" };
		if (!utils.availParams(host, keys))
			return null;
		Map<String, String> params = new HashMap<String, String>();
		jsonStr = Digest.sm4Encrypt(jsonStr, host.get("spec"));
		if (jsonStr == null)
			return null;
		params.put("ticket", host.get("ticket"));
		params.put("jsonstr", jsonStr);
		return httpPost(host.get("url"), params);
	}

}
