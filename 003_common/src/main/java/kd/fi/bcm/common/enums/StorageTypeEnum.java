package kd.fi.bcm.common.enums;

/**
 * How a dimension member holds its data, by the code its member-tree row keeps in "storagetype".
 * A shared member is a further node of a member that is stored elsewhere in the tree.
 */
public enum StorageTypeEnum {

	LABEL("1"),
	STORAGE("2"),
	SHARE("3"),
	UNSHARE("4"),
	DYNAMIC("5");

	/**
	 * Public and also returned by getOIndex. Both give the same code.
	 */
	public final String index;

	StorageTypeEnum(String index) {
		this.index = index;
	}

	public String getOIndex() {
		return index;
	}

	public static boolean isShare(String index) {
		// The test runs on SHARE's code, so a null code gives false.
		return SHARE.index.equals(index);
	}

	public static boolean isShare(StorageTypeEnum storageType) {
		// Compared by identity, so a null type gives false.
		return SHARE == storageType;
	}

	/** The storage type of a kept code, null when no type has it. */
	public static StorageTypeEnum stringToStorageType(String index) {
		for (StorageTypeEnum e : values()) {
			// A null or unknown code gives null.
			if (e.index.equals(index)) {
				return e;
			}
		}
		return null;
	}
}
