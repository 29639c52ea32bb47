package kd.fi.bcm.formplugin.intergration.formula;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The base of the dialogs that build a v() formula (the value of a cell of the model): one member
 * picker per dimension of the model (KEY_MODEL_ID) in the panel "memberpanel", built while the form
 * opens. {@link #addFieldToMemberpanel} puts the pickers into the panel (a subclass adds its own
 * fields there); each field of the panel becomes a field of the form's data. Once the data is made,
 * {@link #initPageviewPanelValues()} fills the fields from the formula the dialog was shown with.
 */
public abstract class VFormulaPlugin extends AbstractBaseFormPlugin {

	/** The panel of the member pickers. */
	protected static final String MEMBER_PANEL = "memberpanel";
	private static final String USERDEFINED_TREE = "bcm_userdefinedmembertree";

	/**
	 * The dimensions of the model by short number: the dimension's number (p1), name (p2) and the
	 * entity of its members (p3).
	 */
	protected Map<String, Tuple<String, String, String>> shortNumber2NumberName = new LinkedHashMap<>();

	@Override
	public void initialize() {
		super.initialize();
		// initialize can run more than once per page, so dimensions from an earlier call are
		// dropped first. The query is sorted by dseq, and the LinkedHashMap keeps that order for
		// the pickers. If two dimensions share a shortnumber, the later one replaces the earlier.
		shortNumber2NumberName.clear();
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,name,shortnumber,membermodel,dseq",
				new QFilter[]{new QFilter("model", "=", getModelId())}, "dseq")) {
			shortNumber2NumberName.put(dim.getString("shortnumber"),
					Tuple.create(dim.getString("number"), dim.getString("name"), dim.getString("membermodel")));
		}
	}

	/** The form's data gets a field for each field of the member panel. */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		MainEntityType type;
		try {
			// The panel's fields are added to a copy, so the original entity type is left as it
			// was.
			type = (MainEntityType) e.getOriginalEntityType().clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
		for (ControlAp<?> item : memberPanel().getItems()) {
			// A key the type already has keeps its property, and non-field items get none. Fields
			// that are neither base data nor combo also add no property.
			if (!(item instanceof FieldAp) || type.getProperties().containsKey(item.getKey())) {
				continue;
			}
			Field<?> field = ((FieldAp) item).getField();
			if (field instanceof BasedataField) {
				type.addProperty(new BasedataProp(item.getKey(), null, ((BasedataField) field).getBaseEntityId()));
			} else if (field instanceof ComboField) {
				type.addProperty(new DynamicSimpleProperty(item.getKey(), null, String.class));
			}
		}
		e.setNewEntityType(type);
	}

	/** Shows the member panel and fills its fields from the formula the dialog was shown with. */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The panel is built again from the same dimensions as in getEntityType, so its control
		// keys match the data fields added there.
		getView().updateControlMetadata(MEMBER_PANEL, memberPanel().createControl());
		initPageviewPanelValues();
	}

	/** Fills the fields from the formula the dialog was shown with (custom parameter "formula"). */
	public abstract void initPageviewPanelValues();

	/** Puts a member picker for each dimension of the model into the panel, in the dimensions' order. */
	public void addFieldToMemberpanel(FieldsetPanelAp fieldsetpanelap, Style style) {
		for (Tuple<String, String, String> dim : shortNumber2NumberName.values()) {
			FieldAp f7Field = new FieldAp();
			// All user-defined dimensions share one member entity. Their number in the key keeps
			// the pickers apart; otherwise the second would clash with the first and getEntityType
			// would skip it.
			f7Field.setKey(sugarF7Key(dim.p3, dim.p1));
			f7Field.setName(new LocaleString(dim.p2));
			f7Field.setLabelDirection("h");
			f7Field.setStyle(style);
			BasedataField basedata = new BasedataField();
			basedata.setKey(f7Field.getKey());
			basedata.setName(new LocaleString(dim.p2));
			basedata.setBaseEntityId(dim.p3);
			basedata.setDisplayProp("name,number");
			f7Field.setField(basedata);
			fieldsetpanelap.getItems().add(f7Field);
		}
	}

	/**
	 * The key of the picker of a dimension: the entity of its members (bcm_accountmembertree); for
	 * a user-defined dimension, which shares that entity with the others, followed by its number in
	 * lower case (bcm_userdefinedmembertree_ud1).
	 */
	protected String sugarF7Key(String membEntityNum, String dimNumber) {
		if (USERDEFINED_TREE.equals(membEntityNum)) {
			// For example, bcm_userdefinedmembertree and UD1 give bcm_userdefinedmembertree_ud1.
			// Locale.ENGLISH makes the lower-casing independent of the server's locale.
			return (membEntityNum + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
		}
		return membEntityNum;
	}

	private FieldsetPanelAp memberPanel() {
		// Each call builds a new panel, so it always reflects the current dimensions and the
		// subclass's fields.
		FieldsetPanelAp panel = new FieldsetPanelAp();
		panel.setKey(MEMBER_PANEL);
		addFieldToMemberpanel(panel, new Style());
		return panel;
	}
}
