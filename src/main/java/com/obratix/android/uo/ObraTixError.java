/*
 * Carries an error code and message to the SDK's listeners. The code is an Integer, so the
 * no-argument constructor leaves it null until setErrorCode is called.
 */
package com.obratix.android.uo;

/**
 * An error of the SDK: a code and a message.
 */
public class ObraTixError {
	private Integer errorCode;
	private String errorMessage;

	public ObraTixError() {
	}

	public ObraTixError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
