/*
 * A one-method contract, usable as a lambda, that returns a named property's value from the rule
 * parameters, the outline and an OLAP connection.
 */
package kd.fi.bcm.computing.properties;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;

@FunctionalInterface
public interface IProperty {
    Object get(String propertyName, BizRuleExecParam.BizRuleExecCommonParam parameter,
               IOutline outline, OlapConnection olapConn);
}
