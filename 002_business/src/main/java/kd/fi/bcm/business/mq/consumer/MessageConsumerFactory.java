/*
 * Picks a new consumer for an MQ message by comparing its message type with nine enum types, one
 * after another, and returns a fresh instance each time. Reference comparison is enough because
 * the types are enum constants, and the first match wins.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationConsumer;
import kd.fi.bcm.business.integrationnew.mq.consumer.IntegrationConsumer;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * 消息消费者工厂
 *
 */
public class MessageConsumerFactory {

	/**
	 * 消息消费者
	 */
	public static IConsumer getConsumer(MQMessage msg) {

		if (MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear == msg.getMessageType()) {
			return new TemplateDispenseCacheConsumer();
		}else if(MQMessageTypeEnum.Type_Template_Cache_Clear == msg.getMessageType()) {
			return new TemplateCacheConsumer();
		} else if (MQMessageTypeEnum.Type_Local_Cache_Clear == msg.getMessageType()) {
			return new ClearLocalCacheConsumer();
		} else if (MQMessageTypeEnum.Type_Audit_Summary_Log == msg.getMessageType()) {
			return new AuditSummaryLogConsumer();
		} else if (MQMessageTypeEnum.Type_Op_event_Log == msg.getMessageType()) {
			return new OpEventLogConsumer();
		} else if (MQMessageTypeEnum.Type_DataCollect == msg.getMessageType()) {
			return new DataCollectConsumer();
		} else if (MQMessageTypeEnum.Type_DataTrace_DataFrom == msg.getMessageType()) {
			return new DataTraceFromConsumer();
		} else if (MQMessageTypeEnum.Type_Integration == msg.getMessageType()) {
			return new IntegrationConsumer();
		} else if (MQMessageTypeEnum.Type_DIIntegration == msg.getMessageType()) {
			return new DIIntegrationConsumer();
		}
		// Any type not handled above ends here, and the exception message names the unmatched
		// type.
		throw new RuntimeException(String.format("not fount %s's consumer ", msg.getMessageType()));
	}

}
