package kd.fi.bcm.common.util;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Checks of a form's data against the properties of its fields before it is saved: the fields an
 * object is known by (its number and name) must be filled, and not longer than they may be.
 */
public final class ControlPropValidateUtil {

	/** The identifying fields, their labels and their longest length. */
	private static final Object[][] REQUIRED = {
			{ "number", new String[] { "编码", "ControlPropValidateUtil_0" }, 50 },
			{ "name", new String[] { "名称", "ControlPropValidateUtil_1" }, 100 } };

	private ControlPropValidateUtil() {
	}

	/**
	 * The first message of a field of the form's data that breaks its properties (an empty number or
	 * name, one too long); empty when the data may be saved. Fields the form does not have are not
	 * checked.
	 */
	public static Optional<String> validateData(IDataModel model) {
		DynamicObject data = model.getDataEntity();
		// Number is checked before name, so a form with both empty reports the number.
		for (Object[] field : REQUIRED) {
			String key = (String) field[0];
			IDataEntityProperty p = data.getDataEntityType().getProperties().get(key);
			if (p == null) {
				continue;
			}
			String[] label = (String[]) field[1];
			String shown = p.getDisplayName() == null ? null : p.getDisplayName().getLocaleValue();
			// a field with no caption of its own (its key as its name) takes the usual one
			String caption = shown == null || shown.isEmpty() || shown.equals(key)
					? ResManager.loadKDString(label[0], label[1], "fi-bcm-common") : shown;
			Object value = model.getValue(key);
			// A localized value is checked only in its current-language text.
			String text = value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue()
					: value == null ? null : value.toString();
			// A value of only spaces counts as empty.
			if (text == null || text.trim().isEmpty()) {
				return Optional.of(String.format(ResManager.loadKDString("请填写“%s”。", "ControlPropValidateUtil_2",
						"fi-bcm-common"), caption));
			}
			// Length is counted in chars, up to 50 for the number and 100 for the name. For
			// example, a 51-char number fails.
			if (text.length() > (Integer) field[2]) {
				return Optional.of(String.format(ResManager.loadKDString("“%1$s”的长度不能超过%2$d个字符。",
						"ControlPropValidateUtil_3", "fi-bcm-common"), caption, field[2]));
			}
		}
		return Optional.empty();
	}
}
