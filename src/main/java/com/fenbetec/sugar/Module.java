/*
 * Holds a module's name and its field and link-field lists, stored as passed in; only the name and
 * the module fields have getters.
 */
package com.fenbetec.sugar;

import java.util.List;

public class Module {
	private String mModuleName;
	private List<ModuleField> mModuleFields;
	private List<LinkField> mLinkFields;
	
	public Module(String name, List<ModuleField> moduleFields, List<LinkField> linkFields) {
		mModuleName = name;
		mModuleFields = moduleFields;
		mLinkFields = linkFields;
	}

	public List<ModuleField> getModuleFields() {
		return mModuleFields;
	}

	public String getModuleName() {
		return mModuleName;
	}
}
