package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * Stand-in of the host's rows of a list (all rows of the page, or the rows selected).
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

	private static final long serialVersionUID = 1L;

	public Object[] getPrimaryKeyValues() {
		Object[] pks = new Object[size()];
		for (int i = 0; i < size(); i++) {
			pks[i] = get(i).getPrimaryKeyValue();
		}
		return pks;
	}
}
