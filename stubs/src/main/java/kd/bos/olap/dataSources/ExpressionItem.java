package kd.bos.olap.dataSources;

/**
 * Stand-in of the host's base of the expression items of a computing command: the left side names
 * the cells written (members of the command's main dimension, or "dimension@member" coordinates).
 */
public abstract class ExpressionItem {

	private String expressLeft;

	public String getExpressLeft() {
		return expressLeft;
	}

	public void setExpressLeft(String expressLeft) {
		this.expressLeft = expressLeft;
	}
}
