package kd.fi.bcm.business.integration.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

/**
 * Access to the platform of an integrated data source: logging in to it.
 */
public class DimMappingHelper {

	private DimMappingHelper() {
	}

	/**
	 * Logs in to the platform at the URL with the account (data center id), the user's phone and
	 * password; the token its later calls carry (header accessToken). A refused login is refused
	 * with the platform's message.
	 */
	public static String getLoginTokenWithPass(String userUrl, String dataSource, String phoneNumber, String password) {
		Map<String, Object> params = new HashMap<>(4);
		params.put("accountId", dataSource);
		params.put("user", phoneNumber);
		params.put("password", password);
		String response = HttpClientUtils.postjson(userUrl + "/api/login.do", new HashMap<>(1),
				JSON.toJSONString(params), 1000, 60000);
		JSONObject result = JSON.parseObject(response);
		JSONObject data = result.getJSONObject("data");
		if (!result.getBooleanValue("success") || data == null || data.getString("token") == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("登录数据源平台失败：%s", "DimMappingHelper_0",
					"fi-bcm-business"), result.getString("message")));
		}
		return data.getString("token");
	}
}
