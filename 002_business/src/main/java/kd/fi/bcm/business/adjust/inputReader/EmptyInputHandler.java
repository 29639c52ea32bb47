package kd.fi.bcm.business.adjust.inputReader;

import java.util.Collections;
import java.util.Set;

import kd.fi.bcm.business.adjust.inputReader.handler.IInputHandler;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * The handler of a dimension the model does not have: every
 * input resolves to no member.
 */
class EmptyInputHandler implements IInputHandler<Set<DimMemberNode>> {

	/** The context is not read: there is nothing of the model to resolve against. */
	EmptyInputHandler(AdjustOperationContext ctx) {
	}

	/** The model has nothing for this handler to read. */
	@Override
	public void initInputHandler() {
		// an absent dimension has no members to read
	}

	/**
	 * Every input, null included, resolves to the same empty set, so callers get no member rather
	 * than null. The set cannot be changed.
	 */
	@Override
	public Set<DimMemberNode> resolveInputValue(Object inputValue) {
		return Collections.emptySet();
	}
}
