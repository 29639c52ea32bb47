package kd.fi.bcm.business.invest.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * A group of validation rules run against one data object: each rule asks the validator for its
 * check and gives the message of a failure, null when the object passes. Rules are added in a
 * chain and run in the order added, when {@link #doValidate} is called.
 */
public class InvValidateHelper<T> {

	private final InvShareholdingValidator<T> validator;
	private final List<Supplier<String>> rules = new ArrayList<>();

	public InvValidateHelper(InvShareholdingValidator<T> validator) {
		this.validator = validator;
	}

	/** Adds a rule; returns this group for the next one. */
	public InvValidateHelper<T> add(Supplier<String> rule) {
		rules.add(rule);
		return this;
	}

	/** Runs every rule against the data object; the messages of the rules it fails, in order. */
	public List<String> doValidate(T data) {
		validator.setDataEntity(data);
		List<String> messages = new ArrayList<>();
		for (Supplier<String> rule : rules) {
			String message = rule.get();
			// An empty message counts as a pass, the same as null.
			if (message != null && !message.isEmpty()) {
				messages.add(message);
			}
		}
		return messages;
	}
}
