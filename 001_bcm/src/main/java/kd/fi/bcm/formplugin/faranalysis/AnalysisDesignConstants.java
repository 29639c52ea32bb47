package kd.fi.bcm.formplugin.faranalysis;

/**
 * The protocol between the analysis pages and their designer front end (a custom control): the
 * keys of what is sent, the kinds of data sent (PropsDataType) and the events the front end raises
 * (CallBackType).
 */
public class AnalysisDesignConstants {

	/** The kind of data sent (a PropsDataType name). */
	public static final String KEY_DATATYPE = "dataType";
	/** The data sent. */
	public static final String KEY_DATA = "data";
	/** A message sent. */
	public static final String KEY_MESSAGE = "message";

	/**
	 * This class holds only constants and is never instantiated. The enum constant names are what
	 * goes over the wire (name(), valueOf), so renaming one changes the messages the front end
	 * sees.
	 */
	private AnalysisDesignConstants() {
	}

	/** What is sent to the front end under KEY_DATATYPE. */
	public enum PropsDataType {
		/** The analysis and its data, to show. */
		DATA_INIT,
		/** Show the analysis as a preview. */
		DATA_PREVIEW,
		/** Show the analysis on the full screen. */
		DATA_FULLSCREEN,
		/** The member picked for a dimension (answers EVENT_DIM_F7). */
		DATA_DIM_F7_RESULT,
		/** An error. */
		DATA_ERROR
	}

	/** The events the front end raises (the custom control's event names). */
	public enum CallBackType {
		/** Pick a member of a dimension; the event's data names the dimension ({"dim":{...}}). */
		EVENT_DIM_F7
	}
}
