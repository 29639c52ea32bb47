package kd.bos.entity.list.column;

/**
 * Stand-in of the host's description of a list column of a reference field.
 */
public class BaseDataColumnDesc extends ColumnDesc {

	public BaseDataColumnDesc(String key) {
		super(key);
	}
}
