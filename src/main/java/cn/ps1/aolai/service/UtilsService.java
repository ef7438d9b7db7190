package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.io.Closeable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.ObjectMapper;

@Service
public class UtilsService {

	private static Logger LOG = LoggerFactory.getLogger(UtilsService.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Closes each one given, skipping nulls; a failure to close is only logged.
	 */
	public void close(Closeable... items) {
		for (Closeable item : items) {
			try {
				if (item != null)
					item.close();
			} catch (Exception e) {
				LOG.error("close..." + e.getMessage());
			}
		}
	}

	/**
	 * The query text "a=1&b=2", URL-encoded in UTF-8. Null values are left out; a null map gives "".
	 */
	public String buildUri(Map<String, String> params) {
		StringJoiner query = new StringJoiner("&");
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getValue() != null)
					query.add(encode(e.getKey()) + "=" + encode(e.getValue()));
			}
		}
		return query.toString();
	}

	private String encode(String str) {
		return URLEncoder.encode(str, StandardCharsets.UTF_8);
	}

	public boolean isEmpty(Collection<?> items) {
		return items == null || items.isEmpty();
	}

	public String obj2Str(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			LOG.error("obj2Str..." + e.getMessage());
			throw new FailedException("jsonFailed");
		}
	}

	/**
	 * Text that is not a JSON object ends in FailedException.
	 */
	@SuppressWarnings("unchecked")
	public <T> Map<String, T> json2Map(String json) {
		try {
			Map<String, T> map = MAPPER.readValue(json, Map.class);
			if (map != null)
				return map;
		} catch (Exception e) {
			LOG.error("json2Map..." + e.getMessage());
		}
		throw new FailedException("jsonFailed");
	}

	/**
	 * The request's path within its application: the request URI less the context path.
	 */
	public String getRequestURI(HttpServletRequest req) {
		return req.getRequestURI().substring(req.getContextPath().length());
	}

	/**
	 * The request's jsonstr parameter as a map, an empty map when it is absent.
	 */
	public Map<String, Object> jsonParams(HttpServletRequest req) {
		String jsonStr = req.getParameter(ConfUtil.JSONSTR);
		return jsonStr == null ? new HashMap<>() : json2Map(jsonStr);
	}

	/**
	 * True when the map holds every key with a non-empty value.
	 */
	public boolean availParams(Map<String, String> params, String[] keys) {
		for (String key : keys) {
			String val = params.get(key);
			if (val == null || val.isEmpty())
				return false;
		}
		return true;
	}
}
