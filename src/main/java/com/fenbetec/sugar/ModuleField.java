package com.fenbetec.sugar;

import java.util.List;

/**
 * One field of a Sugar module, as get_module_fields describes it: name, type ("text", "date",
 * "datetime", "enum", ...), label, whether a new record needs it, and the options of an enum.
 */
public class ModuleField {
	private String mName;
	private String mType;
	private String mLabel;
	private boolean mRequired;
	private List<ModuleFieldValues> mValues;

	public ModuleField(String name, String type, String label, boolean required, List<ModuleFieldValues> values) {
		mName = name;
		mType = type;
		mLabel = label;
		mRequired = required;
		mValues = values;
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	public String getLabel() {
		return mLabel;
	}

	public boolean isRequired() {
		return mRequired;
	}

	public List<ModuleFieldValues> getValues() {
		return mValues;
	}
}
