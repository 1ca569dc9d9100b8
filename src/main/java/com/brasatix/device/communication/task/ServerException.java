package com.brasatix.device.communication.task;

import java.io.IOException;

/**
 * Thrown when the server replies with an error or an unexpected message.
 */
public class ServerException extends IOException {
	final String title;
	final String detail;
	final String code;
	final String subCode;
	/**
	 * Creates a new server exception.
	 * 
	 * @param aCode the tag of the received reply
	 * @param aTitle the N attribute on the reply
	 * @param aDetail the ERR attribute on the reply
	 * @param aSubCode the ERRCODE attribute on the reply, or "-1"
	 */
	public ServerException(String aCode, String aTitle, String aDetail,String aSubCode) {
		super(aTitle + ": " + aDetail);
		title = aTitle;
		detail = aDetail;
		code= aCode;
		subCode=aSubCode;
	}

	/**
	 * Get the contents of "err"
	 * @return "err" 
	 */
	public String getDetail() {
		return detail;
	}
	
	/**
	 * Get the tag of the received reply
	 * @return the reply tag 
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Get the contents of "errcode"
	 * @return "errcode" 
	 */
	public String getSubCode() {
		return subCode;
	}

}
