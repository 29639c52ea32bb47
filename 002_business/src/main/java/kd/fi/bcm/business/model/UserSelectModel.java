package kd.fi.bcm.business.model;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * A user's last selection on an application's pages (a bcm_userselect row): the model and the
 * members chosen in it (ids as text, null when none was chosen), who made it, and the page
 * settings kept with it (config, e.g. the scheme of the data-integration pages).
 */
public class UserSelectModel {

	private String model;
	private String scene;
	private String year;
	private String period;
	private String org;
	private String cslScheme;
	private String currency;
	private String version;
	private String modifier;
	private ApplicationTypeEnum application;
	private boolean onlyModel;
	private boolean spConfig;
	private Map<String, Object> config;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getScene() {
		return scene;
	}

	public void setScene(String scene) {
		this.scene = scene;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getCslScheme() {
		return cslScheme;
	}

	public void setCslScheme(String cslScheme) {
		this.cslScheme = cslScheme;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	public ApplicationTypeEnum getApplication() {
		return application;
	}

	public void setApplication(ApplicationTypeEnum application) {
		this.application = application;
	}

	public boolean isOnlyModel() {
		return onlyModel;
	}

	public void setOnlyModel(boolean onlyModel) {
		this.onlyModel = onlyModel;
	}

	/** Whether the chosen scenario has a period setting (its own periods). */
	public boolean isSPConfig() {
		return spConfig;
	}

	public void setSPConfig(boolean spConfig) {
		this.spConfig = spConfig;
	}

	public Map<String, Object> getConfig() {
		return config;
	}

	/**
	 * The map passed in is stored itself, so later changes by the caller show through getConfig.
	 */
	public void setConfig(Map<String, Object> config) {
		this.config = config;
	}
}
