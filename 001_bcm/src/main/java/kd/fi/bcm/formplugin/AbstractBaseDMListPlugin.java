package kd.fi.bcm.formplugin;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The base of the list plug-ins (and of the wizards built on lists) of the financial data
 * applications (disclosure and analysis): the project's list base with the applications' log.
 */
public class AbstractBaseDMListPlugin extends AbstractBaseListPlugin {

	/**
	 * Entries logged through this field name this class, not the plug-in subclass that logs them.
	 */
	protected static final Log log = LogFactory.getLog(AbstractBaseDMListPlugin.class);
}
