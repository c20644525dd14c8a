package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in settings of each network (contextType "Gmail", "MicrosoftGraph", ...).
 */
public class CBApiKeysBean implements Serializable {

	public List<CBApiKeyBean> items = new ArrayList<>();

	public static class CBApiKeyBean implements Serializable {

		public String contextType;

		public String clientKey;

		public List<String> scopes = new ArrayList<>();
	}
}
