/*
 * Keeps a table's head fixed from construction while its rows can be swapped; both the constructor
 * and setRows turn a null row list into an empty one, so getRows() never returns null.
 */
package kd.fi.bcm.business.innertrade.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An inner-trade table: its fields (the head) and its rows.
 */
public class IntrTable {

	private final List<IntrField> head;
	/**
	 * Not final, because setRows replaces the whole list rather than its contents.
	 */
	private List<IntrRow> rows;

	public IntrTable(List<IntrField> head, List<IntrRow> rows) {
		this.head = head;
		this.rows = rows == null ? new ArrayList<>() : rows;
	}

	public List<IntrField> getHead() {
		return head;
	}

	public List<IntrRow> getRows() {
		return rows;
	}

	public void setRows(List<IntrRow> rows) {
		this.rows = rows == null ? new ArrayList<>() : rows;
	}
}
