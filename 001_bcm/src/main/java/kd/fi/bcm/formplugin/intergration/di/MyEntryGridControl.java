/*
 * Serves paged rows for a data integration execution detail grid. All its inputs come from the
 * view's page cache: the current step, execute id, scheme id, extension tables and filters.
 * onFetchPageData skips the reload when the requested page and size match what is cached for the
 * step. Otherwise it clears the entry, counts the matching rows, loads the page through
 * DIExecuteDetailPlugin, updates the paging info and clears the model's changed flag. setPageRows
 * reloads page 1 before applying the new page size.
 */
package kd.fi.bcm.formplugin.intergration.di;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

public class MyEntryGridControl extends EntryGrid implements DynamicPage {

	protected boolean onFetchPageData(int pageIndex, int pageRows) {
		String pageIndexStr = this.getView().getPageCache().get("pageIndex" + this.getCurstep());
		// The cache key is "pageIndex" plus the step name, and its value is "page:rows", for
		// example "2:50". A repeat request for the same page returns true without querying again.
		if ((pageIndex + ":" + pageRows).equals(pageIndexStr)) {
			return true;
		}
		this.getView().getPageCache().put("pageIndex" + this.getCurstep(), pageIndex + ":" + pageRows);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);

		String extendsTable = this.getExtendsTableByKey("step1");
		String extendsTableCp = this.getExtendsTableByKey("step2");
		// executeId must already be in the page cache, because Long.valueOf fails on a missing
		// value.
		Long executeId = Long.valueOf(this.getView().getPageCache().get("executeId"));
		DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(this.getKey());
		// The rows are cleared first, so the loaded page replaces the old rows and is not appended
		// to them.
		entryEntities.clear();
		String curStep = this.getCurstep();
		DIExecuteDetailPlugin ddp = new DIExecuteDetailPlugin();
		Integer total = ddp.getDataCount(this.getIsSrc(), curStep, extendsTable, extendsTableCp, executeId, this.getOtherFilter());
		boolean forMember = false, status = true, isMapped = false, isAll = false;
		ddp.showEntryGridData(this.getView(), pageIndex, pageRows, curStep, extendsTable, extendsTableCp, executeId, this.getOtherFilter(), forMember, status, isMapped, isAll);

		// The row offset is (pageIndex - 1) * pageRows. For example, page 3 with 50 rows per page
		// starts at offset 100.
		ddp.setPageEntity(dataEntity, total, pageRows, (pageIndex - 1) * pageRows);

		AbstractFormDataModel adm = (AbstractFormDataModel) this.getModel();
		// Clears the changed flag after filling the entry, so loading a page does not leave the
		// form marked as changed.
		adm.setDataChanged(false);
		getView().getPageCache().put("curStep_page" + this.getCurstep(), pageIndex + ":" + pageRows);
		return true;
	}

	private String getIsSrc() {
		String schemeIdStr = getView().getPageCache().get("scheme");
		QFilter idQf = new QFilter("id", "=", Long.valueOf(schemeIdStr));
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_isscheme", "issrc.number", new QFilter[] { idQf });
		// get(0) needs the cached scheme id to match an existing bcm_isscheme record.
		return query.get(0).getString("issrc.number");

	}

	private String getCurstep() {
		return this.getView().getPageCache().get("curStep");
	}

	private String getOtherFilter() {
		String searchFilter = this.getView().getPageCache().get("searchFilter");// 当前页面搜索框的值
		String otherFilter = null;
		// The cached otherFilter applies only in step2 and step3. The search box filter applies in
		// every step, and when both are present they are joined as plain strings.
		if ("step3".equals(this.getCurstep()) || "step2".equals(this.getCurstep())) {
			otherFilter = this.getView().getPageCache().get("otherFilter");
		}
		if (searchFilter != null && otherFilter != null) {
			return searchFilter + otherFilter;
		}
		if (searchFilter != null && otherFilter == null) {
			return searchFilter;
		}
		if (searchFilter == null && otherFilter != null) {
			return otherFilter;
		}

		return null;
	}

	private String getExtendsTableByKey(String curStep) {
		if ("step1".equals(curStep)) {
			return this.getView().getPageCache().get("extendstable");
		} else if ("step2".equals(curStep) || "step3".equals(curStep)) {
			// step2 and step3 share the "extendstable_cp" table. Any other key returns null.
			return this.getView().getPageCache().get("extendstable_cp");
		}
		return null;

	}

	@Override
	public void setPageRows(int rows) {
		// A new page size always reloads from page 1, and the grid only adopts the size when the
		// fetch returns true.
		if (this.onFetchPageData(1, rows)) {
			super.setPageRows(rows);
		}
	}

}
