/*
 * Holds a list entry's name and size for display in the adapter's rows; only the name can change
 * after construction.
 */
package com.torridex.voicechanger;

public class RecordItem {
	private String name = null;
	private long size = 0;

	public RecordItem(String name, long size) {
		this.name = name;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public void setName(String name) {
		this.name = name;
	}
}
