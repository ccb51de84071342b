package com.bribetra.idkit;

/**
 * This exception is thrown in case the IDKit library returns an error code
 * or when an IDKit-related error occurs.
 * @see IDKit
 */
public class IDKitException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private int errorCode;
	
	public IDKitException(int errorCode, String errorMessage) {
		super("IDKit error " + errorCode + " : " + errorMessage);
		this.errorCode = errorCode;
	}

	public IDKitException(int errorCode, String errorMessage, Throwable cause) {
		super("IDKit error " + errorCode + " : " + errorMessage, cause);
		this.errorCode = errorCode;
	}
	
	/**
	 * These constructors leave getErrorCode at 0, the same value as IENGINE_E_NOERROR, so a 0 code
	 * does not mean that no error occurred.
	 */
	public IDKitException(Throwable cause) {
		super(cause);
	}
	
	public IDKitException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Returns the error code received from IDKit
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
