package kd.fi.bcm.formplugin;

/**
 * A plug-in that writes the application's operation logs: the entity and application a log entry
 * names, the writing of an entry, and entries of an operation on an object by its number and name.
 */
public interface IOperationLog {

	/** The entity the log entries name. */
	String getBizEntityNumber();

	/** The application the log entries name. */
	String getBizAppId();

	/** Writes a log entry of the operation with its description. */
	void writeLog(String opName, String opDescription);

	/** Writes a log entry of the operation on the object: "NUMBER NAME, OPERATION RESULT". */
	default void writeOperationLog(String opName, String objNumber, String objName, String result) {
		// For example, ("Save", "A01", "Cash", "OK") gives "A01 Cash,SaveOK", with no space
		// between the operation and the result.
		writeLog(opName, objNumber + " " + objName + "," + opName + result);
	}
}
