package kd.bos.shell;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

/**
 * Stand-in of the host's web API gateway: the shell's action that calls a web API plug-in as a
 * remote caller would.
 * <pre>
 * webapi PLUGINCLASS [JSON]     post the JSON object to the plug-in; print its result
 * </pre>
 */
public final class WebApiCommands {

	private WebApiCommands() {
	}

	public static void register(Shell shell) {
		shell.addCommand("webapi", WebApiCommands::webapi);
	}

	private static void webapi(Shell shell, String args) throws Exception {
		int sp = args.indexOf(' ');
		String className = sp < 0 ? args : args.substring(0, sp);
		String json = sp < 0 ? "{}" : args.substring(sp + 1).trim();
		AbstractBillWebApiPlugin plugin = (AbstractBillWebApiPlugin) Class.forName(className).getDeclaredConstructor()
				.newInstance();
		Map<String, Object> data = new LinkedHashMap<>(JSON.parseObject(json));
		WebApiContext ctx = new WebApiContext();
		ctx.setData(data);
		ApiResult result = plugin.doCustomService(ctx);
		JSONObject out = new JSONObject(true);
		out.put("success", result.getSuccess());
		out.put("errorCode", result.getErrorCode());
		out.put("message", result.getMessage());
		out.put("data", result.getData());
		shell.out().println("= " + out.toJSONString());
	}
}
