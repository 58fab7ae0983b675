/*
 * Fixed IProperty holding a name and a description; the constructor takes the description first,
 * then the name.
 */
package com.syvirel.fwk.impl;

import com.syvirel.fwk.IProperty;

public class Property implements IProperty {

	protected final String description;

	protected final String name;

	public Property(String description, String name) {
		this.description = description;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

}
