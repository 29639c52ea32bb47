package kd.bos.entity.list.column;

/**
 * Stand-in of the host's description of a list column of decimals.
 */
public class DecimalColumnDesc extends ColumnDesc {

	public DecimalColumnDesc(String key) {
		super(key);
	}
}
