package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * Reads report templates with their dimension settings (bcm_template_dimsetting): the viewpoint
 * dimensions with their fixed member and the page dimensions with the members offered.
 */
public final class TemplateServiceHelper {

	private TemplateServiceHelper() {
	}

	/**
	 * The template of the id with its viewpoint and page dimensions in the order of their rows;
	 * null when no template has the id. A member is looked up in the member tree of its row's
	 * dimension; one that is not there (or a row naming none) gives no member.
	 */
	public static TemplateModel getTemplateModelById(long templateId) {
		DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bcm_templateentity");
		if (template == null) {
			return null;
		}
		TemplateModel model = new TemplateModel(template);
		DynamicObject setting = BusinessDataServiceHelper.loadSingle("bcm_template_dimsetting", "model,template,viewentry,pageentry",
				new QFilter[] { new QFilter("template", "=", templateId) });
		// A template without dimension settings comes back with empty viewpoint and page entries.
		if (setting == null) {
			return model;
		}
		// The model number comes from the setting row, or else from the template's model.
		String modelNumber = setting.getDynamicObject("model") != null ? setting.getDynamicObject("model").getString("number")
				: MemberReader.findModelNumberById(template.getLong("model_id"));
		for (DynamicObject row : sorted(setting.getDynamicObjectCollection("viewentry"))) {
			DynamicObject dim = row.getDynamicObject("viewdimension");
			// A row with no dimension is skipped, so there can be fewer entries than rows.
			if (dim == null) {
				continue;
			}
			// The viewpoint entry is added even when its member is null.
			model.getViewPointDimensionEntries().add(new ViewPointDimensionEntry(toDimension(dim),
					toMember(modelNumber, dim.getString("number"), row.getLong("viewmemb_id"))));
		}
		for (DynamicObject row : sorted(setting.getDynamicObjectCollection("pageentry"))) {
			DynamicObject dim = row.getDynamicObject("pagedimension");
			if (dim == null) {
				continue;
			}
			List<Member> members = new ArrayList<>();
			for (DynamicObject m : row.getDynamicObjectCollection("pagememb")) {
				Member member = toMember(modelNumber, dim.getString("number"), m.getLong("fbasedataid_id"));
				// Page members that are not found are dropped, so a page entry can end up with no
				// members.
				if (member != null) {
					members.add(member);
				}
			}
			model.getPageDimensionEntries().add(new PageDimensionEntry(toDimension(dim), members));
		}
		return model;
	}

	private static List<DynamicObject> sorted(DynamicObjectCollection rows) {
		// Sorting works on a copy, so the collection's own order is left unchanged.
		List<DynamicObject> list = new ArrayList<>(rows);
		// List.sort is stable, so rows with an equal seq keep their collection order.
		list.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
		return list;
	}

	private static Dimension toDimension(DynamicObject dim) {
		return new Dimension(dim.getString("name"), dim.getString("number"), dim.getLong("id"), dim.getString("fieldmapped"));
	}

	private static Member toMember(String modelNumber, String dimNumber, long memberId) {
		if (memberId == 0) {
			return null;
		}
		IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, DimEntityNumEnum.getEntieyNumByNumber(dimNumber), memberId);
		// The reader can answer with the NotFoundTreeNode marker instead of null, and both mean no
		// member.
		if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
			return null;
		}
		return new Member(node.getId(), node.getNumber(), node.getName());
	}
}
