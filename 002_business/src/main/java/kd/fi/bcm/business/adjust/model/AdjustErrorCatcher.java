package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

/**
 * Collects the errors met while an adjustment's page works on its lines (a line's row, or -1 for
 * the whole adjustment) and gives them to the user at once: thrown as one business error
 * (throwError), or shown as a tip (pull).
 */
public class AdjustErrorCatcher {

	private final IFormView view;
	private final List<String> messages = new ArrayList<>();

	public AdjustErrorCatcher(IFormView view) {
		this.view = view;
	}

	/** An error about the line of the row (-1: the adjustment); the row is named in the message. */
	public void collectMsg(int row, String msg) {
		// The row is shown as given. A negative row leaves the message without the localized row
		// prefix.
		messages.add(row < 0 ? msg : String.format(ResManager.loadKDString("第%1$s行：%2$s", "AdjustErrorCatcher_0",
				"fi-bcm-business"), row, msg));
	}

	/** An error as it is, for the line of the row (-1: the adjustment). */
	public void collectErrorMsg(int row, String msg) {
		messages.add(msg);
	}

	/** Whether errors were collected. */
	public boolean needThrow() {
		return !messages.isEmpty();
	}

	/** Throws the errors collected as one business error, one a line (nothing when none). */
	public void throwError() {
		if (messages.isEmpty()) {
			return;
		}
		String text = String.join("\n", messages);
		// The messages are cleared before the throw, so errors already thrown are not thrown again
		// with the next batch.
		messages.clear();
		throw new KDBizException(text);
	}

	/** Shows the errors collected as a tip and forgets them. */
	public void pull() {
		if (messages.isEmpty()) {
			return;
		}
		// All the messages go into one tip, one per line.
		view.showTipNotification(String.join("\n", messages));
		messages.clear();
	}
}
