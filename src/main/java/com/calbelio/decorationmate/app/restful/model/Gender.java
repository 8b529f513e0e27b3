/*
 * Each constant carries its server number through getValue, which is one more than its ordinal.
 */
package com.calbelio.decorationmate.app.restful.model;

import java.io.Serializable;

/**
 * A user's gender with the number the server uses for it (1 male, 2 female).
 */
public enum Gender implements Serializable {
	male(1), famale(2);

	private final int value;

	Gender(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
