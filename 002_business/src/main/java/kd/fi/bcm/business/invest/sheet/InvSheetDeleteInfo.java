package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user took off a work paper since it was last saved, for the save of its extension data:
 * the relation units deleted (their keys, InvElimSpreadGenerateService.packRelaKeyEid), the
 * extension members whose lines were deleted (ids), the single values cleared (pairs of extension
 * member id and relation unit key, as kept in the page cache: maps of p1 and p2), and whether the
 * data of deleted members is cleared too when other templates share the extension model.
 */
public class InvSheetDeleteInfo {

	private boolean clearExtData = true;
	private List<Object> deleteRelas = new ArrayList<>();
	private List<Object> deleteExts = new ArrayList<>();
	private List<Object> deleteCells = new ArrayList<>();

	public boolean isClearExtData() {
		return clearExtData;
	}

	public void setClearExtData(Boolean clearExtData) {
		this.clearExtData = clearExtData == null || clearExtData;
	}

	public List<Object> getDeleteRelas() {
		return deleteRelas;
	}

	public void setDeleteRelas(List<Object> deleteRelas) {
		this.deleteRelas = deleteRelas == null ? new ArrayList<>() : deleteRelas;
	}

	public List<Object> getDeleteExts() {
		return deleteExts;
	}

	public void setDeleteExts(List<Object> deleteExts) {
		this.deleteExts = deleteExts == null ? new ArrayList<>() : deleteExts;
	}

	public List<Object> getDeleteCells() {
		return deleteCells;
	}

	public void setDeleteCells(List<Object> deleteCells) {
		this.deleteCells = deleteCells == null ? new ArrayList<>() : deleteCells;
	}
}
