package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in of a property of the host's entity metadata.
 */
public interface IDataEntityProperty {

	String getName();

	LocaleString getDisplayName();
}
