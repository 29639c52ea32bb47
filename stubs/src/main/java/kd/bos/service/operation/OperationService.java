package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.EntityStore;
import kd.bos.service.operation.validate.BillStatusValidator;

/**
 * Stand-in of the host's operation service: runs an operation (an entity, an operation key and
 * data entities) through its plug-ins and validators as the registration says
 * ({@link OperationRegistry}). The steps:
 * <ol>
 * <li>one new instance of each registered plug-in; onPreparePropertys (the stand-in loads every
 * field anyway); the data entities are loaded when the caller gave ids (an id that does not exist
 * gives an error);</li>
 * <li>the validators: the host's status check for the status operations, then the registered
 * validators, then those the plug-ins add in onAddValidators. Each validator sees the data entities
 * that passed the ones before it; a data entity with an error is dropped, a fatal error stops the
 * operation;</li>
 * <li>beforeExecuteOperationTransaction with the data entities left; a plug-in that cancels stops the
 * operation;</li>
 * <li>new data entities of a save get their ids, and the result's success ids are set to the ids of
 * the data entities left;</li>
 * <li>one transaction: beginOperationTransaction, the write of the operation's type
 * ({@link OperationType}), endOperationTransaction (the rows are visible). An exception in it rolls
 * the transaction back, clears the success ids and becomes an error of the result;</li>
 * <li>afterExecuteOperationTransaction after the commit;</li>
 * <li>the result is successful when no error was added, nothing was cancelled or thrown, and no
 * plug-in set it otherwise; then onReturnOperation.</li>
 * </ol>
 * An exception of a plug-in or validator outside the transaction also ends the operation with an
 * error in the result instead of reaching the caller; it is logged unless it is a KDException.
 */
public final class OperationService {

	private static final Log LOG = LogFactory.getLog(OperationService.class);

	private OperationService() {
	}

	/** Runs the operation on the objects of the entity with the given ids, loaded from the database. */
	public static OperationResult execute(String operationKey, String entity, Object[] pks, OperateOption option) {
		return run(operationKey, entity, null, pks, option);
	}

	/** Runs the operation on the given objects of the entity (a form's data entity, new objects). */
	public static OperationResult execute(String operationKey, String entity, DynamicObject[] dataEntities,
			OperateOption option) {
		return run(operationKey, entity, dataEntities, null, option);
	}

	private static OperationResult run(String operationKey, String entity, DynamicObject[] given, Object[] pks,
			OperateOption option) {
		OperateOption opt = option == null ? OperateOption.create() : option;
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		OperationRegistry registry = OperationRegistry.get();
		OperationType opType = registry.typeOf(entity, operationKey);
		OperationResult result = new OperationResult();
		List<AbstractOperationServicePlugIn> plugIns = registry.newPlugIns(entity, operationKey);
		for (AbstractOperationServicePlugIn p : plugIns) {
			p.initialize(type, opt, result);
		}
		boolean failed = false;
		try {
			PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
			for (AbstractOperationServicePlugIn p : plugIns) {
				p.onPreparePropertys(prepare);
			}
			DynamicObject[] all = given != null ? given : load(entity, pks == null ? new Object[0] : pks, result);
			result.setBillCount(given != null ? given.length : pks == null ? 0 : pks.length);
			for (int i = 0; i < all.length; i++) {
				result.getBillNos().put((long) i, billNo(all[i]));
			}
			DynamicObject[] passing = validate(entity, operationKey, opType, opt, plugIns, all, result);
			if (passing.length > 0) {
				failed = !execute(entity, operationKey, opType, plugIns, passing, result);
			}
		} catch (RuntimeException e) {
			failed = true;
			addException(result, e);
		}
		boolean errors = false;
		for (OperateErrorInfo info : result.getAllErrorInfo()) {
			errors |= !ErrorLevel.Warning.name().equals(info.getErrorLevel());
		}
		result.setSuccess(result.isSuccess() && !failed && !errors);
		ReturnOperationArgs ret = new ReturnOperationArgs(result);
		try {
			for (AbstractOperationServicePlugIn p : plugIns) {
				p.onReturnOperation(ret);
			}
		} catch (RuntimeException e) {
			addException(result, e);
			result.setSuccess(false);
		}
		return result;
	}

	private static DynamicObject[] load(String entity, Object[] pks, OperationResult result) {
		List<DynamicObject> out = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject o = EntityStore.loadSingle(entity, pk);
			if (o == null) {
				OperateErrorInfo info = new OperateErrorInfo();
				info.setErrorLevel(ErrorLevel.Error.name());
				info.setEntityKey(entity);
				info.setPkValue(pk);
				info.setMessage(String.format("%s %s does not exist.", entity, pk));
				result.addErrorInfo(info);
			} else {
				out.add(o);
			}
		}
		return out.toArray(new DynamicObject[0]);
	}

	private static String billNo(DynamicObject o) {
		for (String f : new String[]{"billno", "number"}) {
			if (o.getDynamicObjectType().getProperty(f) != null) {
				return o.getString(f);
			}
		}
		return String.valueOf(o.getPkValue());
	}

	/** The validators in their order; returns the data entities that passed. */
	private static DynamicObject[] validate(String entity, String operationKey, OperationType opType,
			OperateOption option, List<AbstractOperationServicePlugIn> plugIns, DynamicObject[] all,
			OperationResult result) {
		List<AbstractValidator> validators = new ArrayList<>();
		switch (opType) {
			case SUBMIT:
			case UNSUBMIT:
			case AUDIT:
			case UNAUDIT:
				validators.add(new BillStatusValidator(opType));
				break;
			default:
				break;
		}
		validators.addAll(OperationRegistry.get().newValidators(entity, operationKey));
		for (AbstractValidator v : validators) {
			v.initialize(entity, operationKey, option, new ExtendedDataEntity[0]);
		}
		AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators);
		for (AbstractOperationServicePlugIn p : plugIns) {
			p.onAddValidators(add);
		}
		boolean[] dropped = new boolean[all.length];
		for (AbstractValidator v : new ArrayList<>(validators)) {
			List<ExtendedDataEntity> left = new ArrayList<>();
			for (int i = 0; i < all.length; i++) {
				if (!dropped[i]) {
					left.add(new ExtendedDataEntity(all[i], i));
				}
			}
			if (left.isEmpty()) {
				break;
			}
			v.initialize(entity, operationKey, option, left.toArray(new ExtendedDataEntity[0]));
			v.validate();
			result.getAllErrorInfo().addAll(v.getValidateResult().getAllErrorInfo());
			for (int i : v.getValidateResult().getFailedIndexes()) {
				dropped[i] = true;
			}
			if (v.getValidateResult().isFatal()) {
				return new DynamicObject[0];
			}
		}
		List<DynamicObject> passing = new ArrayList<>();
		for (int i = 0; i < all.length; i++) {
			if (!dropped[i]) {
				passing.add(all[i]);
			}
		}
		return passing.toArray(new DynamicObject[0]);
	}

	/** Before, the transaction and after; false when a plug-in cancelled. */
	private static boolean execute(String entity, String operationKey, OperationType opType,
			List<AbstractOperationServicePlugIn> plugIns, DynamicObject[] data, OperationResult result) {
		BeforeOperationArgs before = new BeforeOperationArgs(data);
		for (AbstractOperationServicePlugIn p : plugIns) {
			p.beforeExecuteOperationTransaction(before);
			if (before.isCancel()) {
				if (result.getMessage() == null) {
					result.setMessage(operationKey + " of " + entity + " was cancelled.");
				}
				return false;
			}
		}
		if (opType == OperationType.SAVE) {
			for (DynamicObject o : data) {
				assignIds(o);
			}
		}
		List<Object> ids = new ArrayList<>();
		for (DynamicObject o : data) {
			ids.add(o.getPkValue());
		}
		result.setSuccessPkIds(ids);
		try (TXHandle tx = TX.required()) {
			try {
				BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(data);
				for (AbstractOperationServicePlugIn p : plugIns) {
					p.beginOperationTransaction(begin);
				}
				write(entity, opType, data);
				EndOperationTransactionArgs end = new EndOperationTransactionArgs(data);
				for (AbstractOperationServicePlugIn p : plugIns) {
					p.endOperationTransaction(end);
				}
			} catch (RuntimeException e) {
				tx.markRollback();
				result.getSuccessPkIds().clear();
				EntityStore.clearCache(entity);
				throw e;
			}
		}
		AfterOperationArgs after = new AfterOperationArgs(data);
		for (AbstractOperationServicePlugIn p : plugIns) {
			p.afterExecuteOperationTransaction(after);
		}
		return true;
	}

	private static boolean isEmptyId(Object id) {
		return id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || "".equals(id)
				|| "0".equals(id);
	}

	/** Ids for a new object and its new entry rows, given before the transaction. */
	private static void assignIds(DynamicObject o) {
		if (o.getDynamicObjectType().getPrimaryKey() != null && isEmptyId(o.getPkValue())) {
			o.set("id", DB.nextId());
		}
		for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
			if (p instanceof DynamicCollectionProperty) {
				for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
					assignIds(row);
				}
			}
		}
	}

	/** What the operation writes (see {@link OperationType}). */
	private static void write(String entity, OperationType opType, DynamicObject[] data) {
		switch (opType) {
			case SAVE:
				EntityStore.save(data);
				break;
			case DELETE:
				Object[] pks = new Object[data.length];
				for (int i = 0; i < data.length; i++) {
					pks[i] = data[i].getPkValue();
				}
				EntityStore.delete(entity, pks);
				break;
			case SUBMIT:
			case UNSUBMIT:
			case AUDIT:
			case UNAUDIT:
				for (DynamicObject o : data) {
					o.set(BillStatusValidator.statusField(o.getDynamicObjectType()), BillStatusValidator.to(opType).name());
				}
				EntityStore.save(data);
				break;
			case ENABLE:
			case DISABLE:
				for (DynamicObject o : data) {
					if (o.getDynamicObjectType().getProperty("enable") == null) {
						throw new IllegalStateException("entity " + entity + " has no field enable");
					}
					o.set("enable", opType == OperationType.ENABLE ? "1" : "0");
				}
				EntityStore.save(data);
				break;
			default:
				break;
		}
	}

	private static void addException(OperationResult result, RuntimeException e) {
		String message = e instanceof KDException ? e.getMessage() : e.toString();
		if (!(e instanceof KDException)) {
			LOG.error("operation failed", e);
		}
		OperateErrorInfo info = new OperateErrorInfo();
		info.setErrorLevel(ErrorLevel.Error.name());
		info.setMessage(message);
		info.setTitle(e.getClass().getSimpleName());
		result.addErrorInfo(info);
		result.setMessage(message);
	}
}
