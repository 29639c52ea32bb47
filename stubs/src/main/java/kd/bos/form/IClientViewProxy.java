package kd.bos.form;

/**
 * Stand-in of the host's proxy of the browser side of a form: the actions and control method calls
 * that the code sends to the client. The stand-in records them on the view.
 */
public interface IClientViewProxy {

	void addAction(String action, Object param);

	void invokeControlMethod(String key, String method, Object... args);
}
