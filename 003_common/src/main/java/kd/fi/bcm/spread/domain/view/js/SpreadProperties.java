package kd.fi.bcm.spread.domain.view.js;

/**
 * The names the spreadsheet control of the client takes: its methods and the keys of their
 * arguments.
 */
public class SpreadProperties {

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
		HALIGN("ha");

		private final String k;

		SetCellStyleMethod(String k) {
			this.k = k;
		}

		/** The key the client takes. */
		public String k() {
			return k;
		}
	}
}
