package kd.fi.bcm.business.invest.invstructuretable;

/**
 * The dynamic stock of the investment structure: which merge nodes a shareholding calculation
 * takes.
 */
public class InvDynamicStockService {

	private InvDynamicStockService() {
	}

	/** The merge nodes a calculation takes: the selected one alone, or with the merge nodes below it. */
	public enum CalcRangeEnum {
		/**
		 * getCode gives the int form of the range: 1 for self, 2 for includeSub.
		 */
		self(1),
		includeSub(2);

		private final int code;

		CalcRangeEnum(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
