package kd.bos.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the host's HTTP client. No call leaves the process: a URL of this machine
 * (localhost, 127.0.0.1, ::1) is answered in this JVM by the stand-in of the remote platform it
 * names (another account of the host, whose rows are the local rows); a URL of any other host is
 * refused. The remote platform answers:
 * <ul>
 * <li>{@code /api/login.do} — its login: the body's accountId must be this account, user a user's
 * phone (bos_user.phone) or number, password that user's password (bos_user.password, kept
 * encrypted with the host's AES key, compared with what is sent); the data is a token;</li>
 * <li>{@code /kapi/PATH} — its web APIs: the web API plug-in registered for PATH in the
 * class-path files {@value #WEBAPI_RESOURCE} (lines "PATH CLASS"), called with the body as its
 * data; the header accessToken must be a token of a login.</li>
 * </ul>
 * The answer is the JSON of the host's ApiResult.
 */
public class HttpClientUtils {

	public static final String WEBAPI_RESOURCE = "bos/webapi.txt";

	private static final Set<String> TOKENS = Collections.synchronizedSet(new HashSet<>());
	private static Map<String, String> webApis;

	private HttpClientUtils() {
	}

	/** Posts a JSON body with the headers to the URL; the answer's body. */
	public static String postjson(String url, Map<String, String> header, String json, int connectionTimeout,
			int readTimeout) {
		// Both timeouts are ignored because no connection is made here, unlike a real HTTP client,
		// which applies them.
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("not a URL: " + url, e);
		}
		String host = uri.getHost();
		if (!"localhost".equalsIgnoreCase(host) && !"127.0.0.1".equals(host) && !"::1".equals(host)
				&& !"[::1]".equals(host)) {
			throw new UncheckedIOException(new IOException("the stand-in calls no outside address: " + url));
		}
		String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+", "/");
		Map<String, Object> body = json == null || json.trim().isEmpty() ? new LinkedHashMap<>()
				: new LinkedHashMap<>(JSON.parseObject(json));
		ApiResult result;
		int kapi = path.indexOf("/kapi/");
		if (path.endsWith("/api/login.do")) {
			result = login(body);
		} else if (kapi >= 0) {
			String token = header == null ? null : header.get("accessToken");
			result = token != null && TOKENS.contains(token) ? webApi(path.substring(kapi + "/kapi/".length()), body)
					: ApiResult.fail("not logged in", "401");
		} else {
			result = ApiResult.fail("no service at " + path, "404");
		}
		return JSON.toJSONString(result);
	}

	private static ApiResult login(Map<String, Object> body) {
		if (!RequestContext.get().getAccountId().equals(String.valueOf(body.get("accountId")))) {
			return ApiResult.fail("no account " + body.get("accountId"), "1001");
		}
		String user = String.valueOf(body.get("user"));
		DynamicObject row = QueryServiceHelper.queryOne("bos_user", "id,password",
				new QFilter[] { new QFilter("phone", "=", user).or(new QFilter("number", "=", user)) });
		String kept = row == null ? null : row.getString("password");
		if (kept == null || kept.isEmpty()
				|| !EncrypterFactory.getAesEncrypter().decrypt(kept).equals(String.valueOf(body.get("password")))) {
			return ApiResult.fail("wrong user or password", "1002");
		}
		String token = UUID.randomUUID().toString();
		TOKENS.add(token);
		Map<String, Object> data = new HashMap<>();
		data.put("token", token);
		return ApiResult.success(data);
	}

	private static ApiResult webApi(String path, Map<String, Object> body) {
		String className = webApis().get(path.startsWith("/") ? path.substring(1) : path);
		if (className == null) {
			return ApiResult.fail("no web API " + path, "404");
		}
		try {
			AbstractBillWebApiPlugin plugin = (AbstractBillWebApiPlugin) Class.forName(className)
					.getDeclaredConstructor().newInstance();
			WebApiContext ctx = new WebApiContext();
			ctx.setData(body);
			return plugin.doCustomService(ctx);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot call web API " + className, e);
		}
	}

	private static synchronized Map<String, String> webApis() {
		if (webApis == null) {
			Map<String, String> all = new HashMap<>();
			try {
				Enumeration<URL> urls = HttpClientUtils.class.getClassLoader().getResources(WEBAPI_RESOURCE);
				while (urls.hasMoreElements()) {
					try (BufferedReader r = new BufferedReader(
							new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
						String line;
						while ((line = r.readLine()) != null) {
							String t = line.trim();
							String[] parts = t.split("\\s+");
							if (!t.isEmpty() && !t.startsWith("#") && parts.length == 2) {
								all.put(parts[0].startsWith("/") ? parts[0].substring(1) : parts[0], parts[1]);
							}
						}
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			webApis = all;
		}
		return webApis;
	}
}
