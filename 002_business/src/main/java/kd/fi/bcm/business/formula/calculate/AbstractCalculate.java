package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.FelEngine;

/**
 * Computes the formulas of one function together in a context: the formulas first pass the
 * context's formula handle (when it has one), then {@link #initFormula()} prepares the run and
 * {@link #execCalculate(List)} writes the values back into the formulas. When the computation
 * throws, each formula that has no value yet keeps the reason as its exception message.
 */
public abstract class AbstractCalculate<T extends Formula> {

	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractCalculate.class);

	/**
	 * Each calculate call replaces this and originalFormulas, so an instance serves one run at a
	 * time.
	 */
	protected ICalContext _ctx;

	/** The formulas of the current run, as they were handed in. */
	protected List<T> originalFormulas = new ArrayList<>();

	/** Computes the formulas in the context and gives them back with their values. */
	public List<T> calculate(ICalContext ctx, List<T> formulas) {
		this._ctx = ctx;
		// A copy: the returned list is this copy, not the list given.
		this.originalFormulas = new ArrayList<>(formulas);
		if (ctx instanceof CalContext && ((CalContext) ctx).getFormulaHandle() != null) {
			// The handle gets the same formula objects the copy holds.
			formulas.forEach(((CalContext) ctx).getFormulaHandle());
		}
		// Called outside the try, so its exceptions reach the caller and no formula gets them as a
		// message.
		initFormula();
		try {
			execCalculate(originalFormulas);
		} catch (RuntimeException e) {
			log.error(e);
			for (T f : originalFormulas) {
				// A formula already computed or carrying its own message keeps it.
				if (!f.isComputed() && f.getExceptionMsg() == null) {
					// An exception without a message leaves its class name instead.
					f.setExceptionMsg(e.getMessage() == null ? e.toString() : e.getMessage());
				}
			}
		}
		return originalFormulas;
	}

	/**
	 * The engine that evaluates a plain expression of the formulas' arguments ("2*3+1") in this
	 * run; the context's named values are its variables.
	 */
	protected FelEngine getFelEngine() {
		// A new engine each call, holding the context's values of that moment.
		FelEngine engine = new FelEngine();
		if (_ctx instanceof CalContext) {
			((CalContext) _ctx).getProperties().forEach(engine::setVariable);
		}
		return engine;
	}

	/** Computes the formulas and writes each one's value back (fillBack/setValue). */
	protected abstract void execCalculate(List<T> formulas);

	/** Prepares a run before the formulas are computed. */
	protected abstract void initFormula();
}
