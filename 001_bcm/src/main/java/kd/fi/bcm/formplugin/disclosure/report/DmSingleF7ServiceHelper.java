package kd.fi.bcm.formplugin.disclosure.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.fi.bcm.business.page.model.BaseEditElement;

/**
 * The member pickers (F7 fields) of the financial data pages' parameter panels.
 */
public class DmSingleF7ServiceHelper {

	private DmSingleF7ServiceHelper() {
	}

	/** Lays out a member picker: its margins, its caption above it (12px a character) and its height; it must be filled. */
	public static void BuildF7Style(BaseEditElement baseEdit) {
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("10px");
		margin.setBottom("30px");
		margin.setRight("0");
		margin.setLeft("20px");
		style.setMargin(margin);
		baseEdit.setStyle(style);
		String name = baseEdit.getName() == null ? "" : baseEdit.getName();
		// The label gets one spare character's width: a 4-character name gives (4+1)*12 = 60px,
		// and a null name gives 12px.
		baseEdit.setLabelWidth(new LocaleString((name.length() + 1) * 12 + "px"));
		baseEdit.setHeight(new LocaleString("40px"));
		baseEdit.setFontSize(12);
		baseEdit.setFieldTextAlign("left");
		// "v" places the caption above the field.
		baseEdit.setLabelDirection("v");
		baseEdit.setMustInput(true);
	}
}
