package kd.fi.bcm.common.enums;

/**
 * Codes of the permission model.
 */
public class Permission {

	/**
	 * Only holds the nested enums; no instances are made.
	 */
	private Permission() {
	}

	/**
	 * Who a permission row names: a user or a user group. The index is the code rows keep, the
	 * name what an administrator row's type field (etype) keeps.
	 */
	public enum UserTypeEnum {

		USER("1", "user"),
		USERGROUP("2", "usergroup");

		private final String index;
		private final String name;

		UserTypeEnum(String index, String name) {
			this.index = index;
			this.name = name;
		}

		public String getIndex() {
			return index;
		}

		public String getName() {
			// Lower-case words, as an administrator row's etype keeps them. These are not the
			// numeric index that other rows keep.
			return name;
		}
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
