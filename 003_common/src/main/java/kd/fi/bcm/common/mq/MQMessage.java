package kd.fi.bcm.common.mq;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * A message of the application's own queue: its kind and its content (named values, as JSON
 * carries them). The queue carries it as JSON: {"messageType":"KIND","content":{...}}.
 */
public class MQMessage {

	private final MQMessageTypeEnum messageType;
	private final Map<String, Object> content;

	@JSONCreator
	public MQMessage(@JSONField(name = "messageType") MQMessageTypeEnum messageType,
			@JSONField(name = "content") Map<String, Object> content) {
		this.messageType = messageType;
		// A copy, so later changes to the caller's map do not reach the message. A null content
		// reads as an empty map.
		this.content = content == null ? Collections.emptyMap() : new LinkedHashMap<>(content);
	}

	public MQMessageTypeEnum getMessageType() {
		return messageType;
	}

	/** The content's values by name. */
	public Map<String, Object> getContent() {
		// A read-only view, so the message's content cannot be changed through it.
		return Collections.unmodifiableMap(content);
	}
}
