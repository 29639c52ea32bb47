package kd.fi.bcm.business.integrationnew.service;

import kd.bos.dataentity.resource.ResManager;

/**
 * Helpers of the integration logs.
 */
public class IntegrationNewServiceHelper {

	private IntegrationNewServiceHelper() {
	}

	/**
	 * A time spent (milliseconds) as the logs show it: hours, minutes, seconds and milliseconds,
	 * leading zero parts left out, e.g. "1分2秒5毫秒".
	 */
	public static StringBuilder calculate(long spend) {
		long ms = Math.max(spend, 0L);
		long[] parts = {ms / 3600000L, ms / 60000L % 60, ms / 1000L % 60, ms % 1000L};
		String[] units = {ResManager.loadKDString("时", "IntegrationNewServiceHelper_0", "fi-bcm-business"),
				ResManager.loadKDString("分", "IntegrationNewServiceHelper_1", "fi-bcm-business"),
				ResManager.loadKDString("秒", "IntegrationNewServiceHelper_2", "fi-bcm-business"),
				ResManager.loadKDString("毫秒", "IntegrationNewServiceHelper_3", "fi-bcm-business")};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] > 0 || sb.length() > 0 || i == parts.length - 1) {
				sb.append(parts[i]).append(units[i]);
			}
		}
		return sb;
	}
}
