package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in of the host's validator of an operation. The operation (see
 * kd.bos.service.operation.OperationService) gives it the entity, the operation key, the option
 * and the data entities that passed the validators before it, then calls {@link #validate()}. A
 * data entity with an error is dropped from the operation; a fatal error stops the operation.
 */
public abstract class AbstractValidator {

	private String entityKey;
	private String operateKey;
	private OperateOption option;
	private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
	private ValidateResult validateResult = new ValidateResult();

	public abstract void validate();

	/** Called by the operation before {@link #validate()}; a validator keeps an option set earlier. */
	public void initialize(String entityKey, String operateKey, OperateOption option,
			ExtendedDataEntity[] dataEntities) {
		this.entityKey = entityKey;
		this.operateKey = operateKey;
		if (this.option == null) {
			this.option = option;
		}
		this.dataEntities = dataEntities;
		this.validateResult = new ValidateResult();
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	/** The entity of the operation; a validator may name another one. */
	public String getEntityKey() {
		return entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		if (option == null) {
			option = OperateOption.create();
		}
		return option;
	}

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.FatalError);
	}

	/** A message of level error. */
	protected void addMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		OperateErrorInfo info = new OperateErrorInfo();
		info.setMessage(message);
		info.setErrorLevel(level.name());
		info.setEntityKey(getEntityKey());
		info.setTitle(getClass().getSimpleName().isEmpty() ? getClass().getName() : getClass().getSimpleName());
		info.setPkValue(dataEntity == null ? null : dataEntity.getDataEntity().getPkValue());
		validateResult.add(info, level, dataEntity == null ? -1 : dataEntity.getDataEntityIndex());
	}
}
