package com.fenbetec.sugar;

/**
 * One option of an enum field, as get_module_fields lists it: the key Sugar stores and the label it
 * shows.
 */
public class ModuleFieldValues {
	private String mKey;
	private String mValue;

	public ModuleFieldValues(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
