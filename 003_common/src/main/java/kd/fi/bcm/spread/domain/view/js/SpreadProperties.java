package kd.fi.bcm.spread.domain.view.js;

/**
 * The names the spreadsheet control of the client takes: its methods and the keys of their
 * arguments.
 */
public class SpreadProperties {

	/**
	 * Holds only the nested enums, so the class is never instantiated.
	 */
	private SpreadProperties() {
	}

	/** The keys of a cell style (setCellStyle). */
	public enum SetCellStyleMethod {
		/** The number format ("@": text). */
		FORMAT("f"),
		/** The background color. */
		BACKCOLOR("bc"),
		/** The font weight ("bold"). */
		FONTWEIGHT("fw"),
		/** The horizontal alignment (0 left, 1 center, 2 right). */
		HALIGN("ha"),
		/** The first column of the area. */
		C("c"),
		/** The number of rows of the area. */
		RC("rc"),
		/** The number of columns of the area. */
		CC("cc"),
		/** The range of the area ("A1:B2"), instead of row and column. */
		RANGE("range"),
		/** The style of the area (a map of the keys above). */
		STYLE("style"),
		/** Whether the text wraps. */
		WW("ww");

		/**
		 * This is the key string sent to the client. Changing it changes what the client reads,
		 * while the constant's Java name can change freely.
		 */
		private final String k;

		SetCellStyleMethod(String k) {
			this.k = k;
		}

		/** The key the client takes. */
		public String k() {
			return k;
		}
	}

	/** The keys of a cell value sent to the client (updateValue). */
	public enum UpdataValueMethod {
		/** The row. */
		R("r"),
		/** The column. */
		C("c"),
		/** The value. */
		V("v");

		private final String k;

		UpdataValueMethod(String k) {
			this.k = k;
		}

		/** The key the client takes. */
		public String k() {
			return k;
		}
	}

	/** The keys of the cells made pickers (setF7TypeCell). */
	public enum SetF7TypeCellMethod {
		/** The row of a cell. */
		R("r"),
		/** The column of a cell. */
		C("c"),
		/** The cells (a list of row and column maps). */
		CELL("cells"),
		/** How the picker selects (0 one member). */
		SELECTTYPE("selecttype");

		/**
		 * CELL holds a list of maps keyed by R and C; SELECTTYPE is sent beside that list, not
		 * inside each cell.
		 */
		private final String k;

		SetF7TypeCellMethod(String k) {
			this.k = k;
		}

		/** The key the client takes. */
		public String k() {
			return k;
		}
	}

	/** The keys of an item of the context menu to hide or show (hideContextMenuItems). */
	public enum HideContextMenuItemsMethod {
		/** The item (ContextMenuItemNamesEnum). */
		NAME("name"),
		/** Whether it is hidden. */
		ISHIDE("ishide");

		private final String k;

		HideContextMenuItemsMethod(String k) {
			this.k = k;
		}

		/** The key the client takes. */
		public String k() {
			return k;
		}
	}

	/** The keys of an export of the sheet to an Excel file (exportExcelFile). */
	public enum ExportExcelFileMethod {
		/** The file name. */
		FILENAME("filename");

		private final String k;

		ExportExcelFileMethod(String k) {
			this.k = k;
		}

		/** The key the client takes. */
		public String k() {
			return k;
		}
	}

	/** The keys of an area locked against editing (lockCell). */
	public enum LockCellMethod {
		/** The first row. */
		R("r"),
		/** The first column. */
		C("c"),
		/** The number of rows. */
		RC("rc"),
		/** The number of columns. */
		CC("cc");

		/**
		 * Has the same four keys as FieldInsertMethod; changing one of the two enums does not
		 * change the other.
		 */
		private final String k;

		LockCellMethod(String k) {
			this.k = k;
		}

		/** The key the client takes. */
		public String k() {
			return k;
		}
	}

	/** The keys of an area of the sheet (the selection set, rows or columns inserted). */
	public enum FieldInsertMethod {
		/** The first row. */
		R("r"),
		/** The first column. */
		C("c"),
		/** The number of rows. */
		RC("rc"),
		/** The number of columns. */
		CC("cc");

		/**
		 * Describes both a selection and inserted rows or columns, so a key changed here changes
		 * all of those calls.
		 */
		private final String k;

		FieldInsertMethod(String k) {
			this.k = k;
		}

		/** The key the client takes. */
		public String k() {
			return k;
		}
	}

	/** The keys of formulas set on the client (setFormula) and of the call-back the client makes with them. */
	public enum SetUpdateFrontFormula {
		/** The row. */
		R("r"),
		/** The column. */
		C("c"),
		/** The formula. */
		F("f"),
		/** The sheet index. */
		SI("si"),
		/** Which formulas the client sends back ("all"). */
		OPTIONS("options"),
		/** The call-back action the client posts. */
		CALLBACK("callback"),
		/** The method the call-back names. */
		INVOKEMETHOD("invokemethod");

		/**
		 * R, C, F and SI describe each formula, while OPTIONS, CALLBACK and INVOKEMETHOD describe
		 * the call-back the client makes.
		 */
		private final String k;

		SetUpdateFrontFormula(String k) {
			this.k = k;
		}

		/** The key the client takes. */
		public String k() {
			return k;
		}
	}

	/** The options of the workbook (setWorkbookOptions). */
	public enum SetWorkbookOptions {
		/** Whether a paste may go beyond the selection. */
		allowExtendPasteRange("allowExtendPasteRange"),
		/** Whether copy and paste take Excel styles. */
		AllowCopyPasteExcelStyle("allowCopyPasteExcelStyle");

		/**
		 * Each key equals the client's option name, case included; the constant names differ in
		 * case from one another.
		 */
		private final String k;

		SetWorkbookOptions(String k) {
			this.k = k;
		}

		/** The key the client takes. */
		public String k() {
			return k;
		}
	}

	/** The items of the sheet's context menu, by the names the client takes. */
	public enum ContextMenuItemNamesEnum {
		/**
		 * These constants carry no key: their names are the client's item names, so renaming a
		 * constant names a different item.
		 */
		clearContents, colHeaderinsertCopiedCells, colHeaderinsertCutCells, copy, cut, deleteColumns, deleteRows, insertColMany, insertColumns, insertCopiedCells, insertCutCells, insertRowMany, insertRows, pasteAll, pasteFormatting, pasteFormula, pasteFormulaFormatting, pasteOptions, pasteValues, pasteValuesFormatting, richText, rowHeaderinsertCopiedCells, rowHeaderinsertCutCells
	}
}
