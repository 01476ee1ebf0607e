/*
 * Wraps one database value and exposes it through typed getters that cast the value rather than
 * convert it.
 */
package com.renreto.util.jdbc;

import java.util.Date;

public class ObjectWrapper {
	private Object object;

	public ObjectWrapper(Object object) {
		this.object = object;
	}

	public int intValue() {
		// Casts and then unboxes: a Long value throws ClassCastException, and null throws
		// NullPointerException.
		return (Integer) object;
	}

	public long longValue() {
		return (Long) object;
	}

	public float floatValue() {
		return (Float) object;
	}

	public double doubleValue() {
		return (Double) object;
	}

	public String stringValue() {
		// A null value yields the text "null".
		return String.valueOf(object);
	}

	public Date dateValue() {
		return (Date) object;
	}

	public Object ObjectValue() {
		return object;
	}
}
