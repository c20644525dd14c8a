package com.fenbetec.sugar;

/**
 * One relationship link of a Sugar module, as get_module_fields lists it under link_fields: the link
 * name, its relationship and the module at the other end.
 */
public class LinkField {
	private String mName;
	private String mRelationship;
	private String mModule;

	public LinkField(String name, String relationship, String module) {
		mName = name;
		mRelationship = relationship;
		mModule = module;
	}

	public String getName() {
		return mName;
	}
}
