package kd.fi.bcm.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The outcome of a job: the messages it collected, each a success or an error, and a piece of data
 * it hands back. It is an error when any error was added.
 */
public class ResultBox implements Serializable {

	private static final long serialVersionUID = 1L;

	/** One message of a result. */
	public static class Message implements Serializable, MessageInfo {

		private static final long serialVersionUID = 1L;

		/**
		 * A message cannot change once it is made.
		 */
		private final boolean error;
		private final String message;

		Message(boolean error, String message) {
			this.error = error;
			this.message = message;
		}

		public boolean isError() {
			return error;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return message;
		}
	}

	private final List<Message> messages = new ArrayList<>();
	/**
	 * The data plays no part in isError, and append does not carry it over.
	 */
	private Object data;

	public static ResultBox of() {
		return new ResultBox();
	}

	public ResultBox addError(String message) {
		messages.add(new Message(true, message));
		return this;
	}

	public ResultBox addSuccess(String message) {
		messages.add(new Message(false, message));
		return this;
	}

	/** Adds a message that is no error (a notice). */
	public ResultBox add(String message) {
		return addSuccess(message);
	}

	/**
	 * Adds the message a later check gives, asked only when no message came before it (a check that
	 * costs is skipped once an earlier one failed); a null message adds nothing.
	 */
	public ResultBox add(java.util.function.Supplier<String> later) {
		// Any earlier message, even a notice, stops the later check, not only an error.
		if (messages.isEmpty()) {
			String message = later.get();
			if (message != null) {
				add(message);
			}
		}
		return this;
	}

	/** As {@link #add(java.util.function.Supplier)}, for a later check that gives a whole result. */
	public ResultBox append(java.util.function.Supplier<ResultBox> later) {
		// As with add, any earlier message skips the supplier, so it is never called.
		return messages.isEmpty() ? append(later.get()) : this;
	}

	/** Adds the messages of another result after these (its data is not taken). */
	public ResultBox append(ResultBox other) {
		// Appending a result to itself is skipped; addAll of its own list would double every
		// message.
		if (other != null && other != this) {
			messages.addAll(other.messages);
		}
		return this;
	}

	public boolean isError() {
		// This is worked out on each call: one error among many notices makes the whole result an
		// error.
		return messages.stream().anyMatch(Message::isError);
	}

	public boolean isSuccess() {
		return !isError();
	}

	/** Every message (errors and notices), in the order added. */
	public List<MessageInfo> getMessageList() {
		// The list is a copy, so changes to it do not reach this result.
		return new ArrayList<>(messages);
	}

	/** The error messages, in the order added. */
	public List<Message> getErrorList() {
		return messages.stream().filter(Message::isError).collect(Collectors.toList());
	}

	/** The texts of the errors (of all messages when there is none), joined by new lines. */
	public String getMessageText() {
		// When any error is present, notices are left out of the text.
		List<Message> shown = isError() ? getErrorList() : messages;
		// Null and empty texts are dropped so no blank lines appear; for example, errors "a", ""
		// and "b" give "a\nb".
		return shown.stream().map(Message::getMessage).filter(m -> m != null && !m.isEmpty())
				.collect(Collectors.joining("\n"));
	}

	public Object getData() {
		return data;
	}

	public ResultBox setData(Object data) {
		this.data = data;
		return this;
	}

	@Override
	public String toString() {
		return (isError() ? "error: " : "success: ") + getMessageText() + (data == null ? "" : " data=" + data);
	}
}
