package kd.fi.bcm.common.mq;

/**
 * The kinds of message the application sends itself through the message queue; each kind has one
 * consumer (see the business module's MessageConsumerFactory).
 */
public enum MQMessageTypeEnum {

	/** Drop the cached template dispense (which org gets which template) of a model. */
	Type_TemplateDispense_Cache_Clear,
	/** Drop the cached report templates. */
	Type_Template_Cache_Clear,
	/** Drop entries of an application cache, so that every node reloads its local copy. */
	Type_Local_Cache_Clear,
	/** Write an audit summary log row. */
	Type_Audit_Summary_Log,
	/** Write an operation log row. */
	Type_Op_event_Log,
	/** Record the state of a data collection. */
	Type_DataCollect,
	/** Record where a piece of data was taken from. */
	Type_DataTrace_DataFrom,
	/** Record the run of an integration scheme. */
	Type_Integration,
	/** Record the run of a data integration (DI) execution. */
	Type_DIIntegration
}
