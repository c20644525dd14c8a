package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The networks the user has signed in with.
 */
public class CBUserProfilesBean implements Serializable {

	public List<String> ssoContextTypes = new ArrayList<>();
}
