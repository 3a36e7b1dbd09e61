/*
 * A named, selectable option. Neither constructor sets id, so it stays 0 until assigned.
 */
package com.lorvenia.tripschedule.model;

public class TypeInfo {
	public String name;
	public boolean selected;
	public int id;

	public TypeInfo(String name) {
		this.name = name;
		this.selected = false;
	}

	public TypeInfo(String name, boolean selected) {
		this.name = name;
		this.selected = selected;
	}
}
