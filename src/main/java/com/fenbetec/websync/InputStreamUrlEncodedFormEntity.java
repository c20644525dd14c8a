package com.fenbetec.websync;

import java.io.InputStream;

import org.apache.http.entity.InputStreamEntity;

/**
 * A form body (application/x-www-form-urlencoded) read from a stream whose length is known.
 */
class InputStreamUrlEncodedFormEntity extends InputStreamEntity {

	InputStreamUrlEncodedFormEntity(InputStream in, int length) {
		super(in, length);
		setContentType("application/x-www-form-urlencoded");
	}
}
