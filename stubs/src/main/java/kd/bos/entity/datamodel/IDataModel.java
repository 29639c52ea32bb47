package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in of the host's form data model: the values of the form's fields and the rows of its
 * entries, held in one dynamic object of the form's entity type. Setting a value fires the
 * form's propertyChanged, unless the model is between beginInit and endInit.
 */
public interface IDataModel {

	Object getValue(String name);

	/** A field of an entry row; a header field when the name is not an entry field. */
	Object getValue(String name, int rowIndex);

	void setValue(String name, Object value);

	void setValue(String name, Object value, int rowIndex);

	/** Sets a reference field to the object of the given id. */
	void setItemValueByID(String name, Object id, int rowIndex);

	IDataEntityProperty getProperty(String name);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	MainEntityType getDataEntityType();

	DynamicObjectCollection getEntryEntity(String entry);

	DynamicObject getEntryRowEntity(String entry, int rowIndex);

	int getEntryRowCount(String entry);

	int getEntryCurrentRowIndex(String entry);

	void setEntryCurrentRowIndex(String entry, int rowIndex);

	int createNewEntryRow(String entry);

	int insertEntryRow(String entry, int rowIndex);

	int[] batchCreateNewEntryRow(String entry, int count);

	/** Appends rows whose values the setter holds. */
	int[] batchCreateNewEntryRow(String entry, TableValueSetter values);

	void deleteEntryRow(String entry, int rowIndex);

	void deleteEntryRows(String entry, int[] rowIndexes);

	void deleteEntryData(String entry);

	/** Removes entry rows whose fields are all empty. */
	void clearNoDataRow();

	/** Starts a batch of changes that fire no events. */
	void beginInit();

	void endInit();

	void setDataChanged(boolean changed);
}
