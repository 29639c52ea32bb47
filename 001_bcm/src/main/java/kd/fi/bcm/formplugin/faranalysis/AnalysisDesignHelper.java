package kd.fi.bcm.formplugin.faranalysis;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

/**
 * Helpers of the analysis designer: the controls of the variables on parameter panels, and the
 * messages to its front end.
 */
public class AnalysisDesignHelper {

	private AnalysisDesignHelper() {
	}

	/**
	 * The text field of a text or number variable at the position of a panel (its margin as the
	 * page of the source lays out the position).
	 */
	public static TextEditElement createTextEditElement(String name, String number, Integer index, String sourceName) {
		TextEditElement element = new TextEditElement(name, number, "");
		layout(element, name, index, sourceName);
		return element;
	}

	/** The drop-down field of an enumeration variable offering the items, at the position of a panel. */
	public static ComboEditElement createComboEditElement(String name, String number, Integer index, List<String> items,
			String sourceName) {
		// The combo items use the same text as caption and value, in the order given.
		List<ComboItem> comboItems = new ArrayList<>(items.size());
		for (String item : items) {
			comboItems.add(new ComboItem(new LocaleString(item), item));
		}
		ComboEditElement element = new ComboEditElement(number, name, comboItems);
		layout(element, name, index, sourceName);
		return element;
	}

	private static void layout(kd.fi.bcm.business.page.model.Element element, String name, Integer index,
			String sourceName) {
		// The margins depend on the position and on the page of the source, so the same index can
		// lie differently on different pages.
		element.setStyle(AnalysisCommonOperateHelper.setCustomControlStyle(index, sourceName));
		element.setWidth(new LocaleString("230px"));
		// The caption gets 12px per character plus one spare character. A 4-character name gives
		// (4 + 1) * 12 = 60px; a null name gives 12px.
		element.setLabelWidth(new LocaleString(((name == null ? 0 : name.length()) + 1) * 12 + "px"));
		// Every variable field must be filled. On the F7 fields, by contrast, VARF7 fields are
		// optional.
		element.setMustInput(true);
	}

	/** The message that tells the front end to do what the kind says (show a preview, go full screen). */
	public static String getPropsDataResult(AnalysisDesignConstants.PropsDataType type) {
		JSONObject props = new JSONObject(true);
		// Only the data type is sent, with no data; the front end acts on the kind alone.
		props.put(AnalysisDesignConstants.KEY_DATATYPE, type.name());
		return props.toJSONString();
	}
}
