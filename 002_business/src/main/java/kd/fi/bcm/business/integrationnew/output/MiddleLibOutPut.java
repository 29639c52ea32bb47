package kd.fi.bcm.business.integrationnew.output;

/**
 * The output of integration data into a middle library (a table another system reads). The
 * pages around data collection log under its name, so their log lines sit with the middle-library
 * output's.
 */
public class MiddleLibOutPut {

	private MiddleLibOutPut() {
	}
}
