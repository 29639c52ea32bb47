package kd.fi.bcm.common.enums;

/**
 * Codes of the permission model.
 */
public class Permission {

	private Permission() {
	}

	/**
	 * The data permission a user has on an object of a permission class: none, read, or read and
	 * write. The index is the code the permission class rows keep (bcm_permclass_user
	 * "permission"), the key of PermClassEntityHelper's maps.
	 */
	public enum DataTypeEnum {

		NO("1"),
		READ("2"),
		WRITE("3");

		private final String index;

		DataTypeEnum(String index) {
			this.index = index;
		}

		public String getIndex() {
			return index;
		}
	}
}
