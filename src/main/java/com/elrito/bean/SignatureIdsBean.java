/*
 * Wraps a list of signature id strings that starts empty.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class SignatureIdsBean implements Serializable{

	public ArrayList<String> signatureIds = new ArrayList<String>();

}
