package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

/**
 * Stand-in of the host's metadata of a field-set panel: a container of field controls.
 */
public class FieldsetPanelAp extends ContainerAp<Container> {
}
