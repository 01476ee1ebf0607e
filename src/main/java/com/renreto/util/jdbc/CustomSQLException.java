/*
 * Checked exception carrying only a message, declared by uniqueResult.
 */
package com.renreto.util.jdbc;

public class CustomSQLException extends Exception {
	private static final long serialVersionUID = -4802289476853694286L;

	public CustomSQLException(String msg) {
		super(msg);
	}
}
