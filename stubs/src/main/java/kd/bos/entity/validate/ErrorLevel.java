package kd.bos.entity.validate;

/**
 * Stand-in of the host's levels of an operation message. An error drops the data entity from the
 * operation, a fatal error stops the whole operation, a warning is only reported.
 */
public enum ErrorLevel {
	Warning,
	Error,
	FatalError
}
