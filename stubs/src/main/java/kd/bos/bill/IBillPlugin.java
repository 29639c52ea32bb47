package kd.bos.bill;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Stand-in of the host's mark of a bill form's plug-in.
 */
public interface IBillPlugin extends IFormPlugin {
}
