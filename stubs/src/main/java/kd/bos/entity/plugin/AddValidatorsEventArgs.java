package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/**
 * Stand-in of the host's event in which operation plug-ins add validators. The list already holds
 * the validators the host brings for the operation and those registered for it.
 */
public class AddValidatorsEventArgs {

	private final List<AbstractValidator> validators;

	public AddValidatorsEventArgs(List<AbstractValidator> validators) {
		this.validators = validators;
	}

	public void addValidator(AbstractValidator validator) {
		validators.add(validator);
	}

	public List<AbstractValidator> getValidators() {
		return validators;
	}
}
