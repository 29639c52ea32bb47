package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

/**
 * Shows the outcome of an operation on several objects: the message (or title) with each error one
 * a line beneath it.
 */
public final class ShowOperationMsgUtil {

	private ShowOperationMsgUtil() {
	}

	/** Shows the errors of the operation's result under the message (the result's own message when none is given). */
	public static void showOperationResultMulti(OperationResult result, String title, IFormView view, String message) {
		List<String> infos = new ArrayList<>();
		for (OperateErrorInfo info : result.getAllErrorInfo()) {
			infos.add(info.getMessage());
		}
		// A null or empty message falls back to the result's own message.
		showOperationResultMulti(infos, title, view, message == null || message.isEmpty() ? result.getMessage() : message);
	}

	/** Shows the messages one a line under the message (else the title). */
	public static void showOperationResultMulti(List<String> infos, String title, IFormView view, String message) {
		String head = message == null || message.isEmpty() ? title : message;
		// With neither message nor title, the joined errors serve as both the head and the detail.
		// With no errors, the detail is empty text.
		view.showMessage(head == null || head.isEmpty() ? String.join("\n", infos) : head, String.join("\n", infos), MessageTypes.Default);
	}
}
