package kd.bos.list;

/**
 * Stand-in of the host's column of a list.
 */
public interface IListColumn {

	String getListFieldKey();
}
