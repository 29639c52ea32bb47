package kd.fi.bcm.business.invest.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an import of investment elimination templates: the templates imported, those
 * refused (with their reasons), and those imported whose version still needs its effective date.
 */
public class InvImportResult {

	/**
	 * The lists are final and handed out live, so callers fill them through the getters. A
	 * template that is imported but still needs its effective date goes in needUpdateTmpls.
	 */
	private final List<InvTmplImportInfo> successTmpls = new ArrayList<>();
	private final List<InvTmplImportInfo> failTmpls = new ArrayList<>();
	private final List<InvTmplImportInfo> needUpdateTmpls = new ArrayList<>();

	public List<InvTmplImportInfo> getSuccessTmpls() {
		return successTmpls;
	}

	public List<InvTmplImportInfo> getFailTmpls() {
		return failTmpls;
	}

	public List<InvTmplImportInfo> getNeedUpdateTmpls() {
		return needUpdateTmpls;
	}
}
