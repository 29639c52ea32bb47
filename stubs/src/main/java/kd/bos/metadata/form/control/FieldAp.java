package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/**
 * Stand-in of the host's metadata of a field control: its display settings and the field it edits.
 */
public class FieldAp extends ControlAp<FieldEdit> {

	private Field<?> field;

	public Field<?> getField() {
		return field;
	}

	public void setField(Field<?> field) {
		this.field = field;
	}

	public void setFieldId(String fieldId) {
		set("fieldId", fieldId);
	}

	public void setLabelDirection(String direction) {
		set("ld", direction);
	}

	public void setFieldTextAlign(String align) {
		set("fta", align);
	}

	public void setQuickAddNew(boolean quickAddNew) {
		set("qan", quickAddNew);
	}

	public void setFireUpdEvt(boolean fire) {
		set("fireupdevt", fire);
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> m = super.createControl();
		if (field != null) {
			m.put("field", field.toMap());
		}
		return m;
	}
}
