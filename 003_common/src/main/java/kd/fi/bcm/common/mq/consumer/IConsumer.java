package kd.fi.bcm.common.mq.consumer;

import kd.fi.bcm.common.mq.MQMessage;

/**
 * The consumer of one kind of the application's messages: it does the work the message asks for.
 */
public interface IConsumer {

	/**
	 * Takes a message of the one kind this consumer serves. Its content holds the named values the
	 * work needs.
	 */
	void consume(MQMessage message);
}
