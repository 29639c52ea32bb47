package kd.fi.bcm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * The base of the application's operation plug-ins: the host's operation plug-in, whose events
 * (validators, transaction, result) the plug-ins override.
 */
public abstract class AbstractBcmBaseOpServicePlugin extends AbstractOperationServicePlugIn {
}
