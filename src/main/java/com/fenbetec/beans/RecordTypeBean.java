package com.fenbetec.beans;

import java.io.Serializable;

/**
 * A record type offered on the export's record type screens; objectType is the sObject it belongs
 * to ("PersonAccount" for a person account record type).
 */
public class RecordTypeBean implements Serializable {
	public String recordTypeId;
	public String recordTypeName;
	public String objectType;
}
