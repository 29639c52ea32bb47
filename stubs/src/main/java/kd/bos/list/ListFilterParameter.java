package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

/**
 * Stand-in of the host's filter parameter of a list form (an F7 list or a list page).
 */
public class ListFilterParameter extends FilterParameter {
}
