/*
 * Mutable pair of public name and value strings, both null until assigned.
 */
package com.torvitro.hitmeup.model;

public class NamedValue {
	public String name;
	public String value;
	
	public NamedValue() {
	}
}
