/*
 * Carries a list of operation details, each with a context type, a mode with a numeric step, and a
 * count of total contacts received.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CSEmailScanOperationsResponseBean implements Serializable {

	public List<CSOperationsDetailsBean> operationsDetails = new ArrayList<>();

	public static class CSOperationsDetailsBean implements Serializable {

		public String contextType;

		public OperationMode operationMode;

		public OperationUserSummary operationUserSummary;

		/**
		 * OperationMode and OperationUserSummary are non-static inner classes, so every instance
		 * belongs to an enclosing CSOperationsDetailsBean.
		 */
		public class OperationMode implements Serializable {

			public String mode;

			public long step;

		}

		public class OperationUserSummary implements Serializable {

			public long totalContactsReceived;

		}
	}
}
