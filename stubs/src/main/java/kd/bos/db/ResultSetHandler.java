package kd.bos.db;

import java.sql.ResultSet;

/**
 * Stand-in of the host's result handler: turns a JDBC result set into a value.
 */
public interface ResultSetHandler<T> {

	T handle(ResultSet rs) throws Exception;
}
