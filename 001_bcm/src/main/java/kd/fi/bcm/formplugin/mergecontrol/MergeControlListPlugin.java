package kd.fi.bcm.formplugin.mergecontrol;

import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * The plug-in of the merge-control list (bcm_mergecontrollist), where the orgs' data of a period
 * is submitted, sent back, calculated and archived. Other parts run its flow stages on its behalf
 * through {@link kd.fi.bcm.formplugin.MethodOpProxy}, logged as its operations; its own list
 * events are not part of this code base.
 */
public class MergeControlListPlugin extends AbstractBaseListPlugin {
}
