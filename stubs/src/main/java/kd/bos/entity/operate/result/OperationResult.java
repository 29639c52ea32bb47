package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host's result of an operation: whether it succeeded, the ids of the data
 * entities it was done for, the messages of validators and plug-ins, and how many data entities it
 * was asked for. The lists are live: plug-ins change them in place.
 */
public class OperationResult {

	private boolean success = true;
	private List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
	private final Map<Object, String> billNos = new LinkedHashMap<>();
	private int billCount;
	private String message;
	private boolean showMessage = true;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void setSuccessPkIds(List<Object> successPkIds) {
		this.successPkIds = successPkIds == null ? new ArrayList<>() : new ArrayList<>(successPkIds);
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public void addErrorInfo(OperateErrorInfo errorInfo) {
		allErrorInfo.add(errorInfo);
	}

	/** The bill number (or number) of each data entity of the operation, by its index in the call. */
	public Map<Object, String> getBillNos() {
		return billNos;
	}

	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isShowMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	@Override
	public String toString() {
		return "success=" + success + " bills=" + billCount + " succeeded=" + successPkIds
				+ (message == null ? "" : " message=" + message) + " errors=" + allErrorInfo.size();
	}
}
