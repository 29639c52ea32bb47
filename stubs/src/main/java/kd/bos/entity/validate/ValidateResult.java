package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in of the host's result of one validator in one operation: the messages it added so far
 * and the data entities they fail.
 */
public class ValidateResult {

	private final List<OperateErrorInfo> errors = new ArrayList<>();
	private final Set<Integer> failed = new LinkedHashSet<>();
	private boolean fatal;

	/** True while the validator has added no error (warnings do not count). */
	public boolean isSuccess() {
		return failed.isEmpty() && !fatal;
	}

	/** True when the validator added a fatal error, which stops the whole operation. */
	public boolean isFatal() {
		return fatal;
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errors;
	}

	/** The indexes (in the operation's call) of the data entities that got an error. */
	public Set<Integer> getFailedIndexes() {
		return failed;
	}

	void add(OperateErrorInfo info, ErrorLevel level, int dataEntityIndex) {
		errors.add(info);
		if (level == ErrorLevel.FatalError) {
			fatal = true;
		}
		if (level != ErrorLevel.Warning && dataEntityIndex >= 0) {
			failed.add(dataEntityIndex);
		}
	}
}
