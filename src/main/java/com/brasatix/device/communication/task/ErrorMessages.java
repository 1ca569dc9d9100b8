/*
 * Maps numeric string keys to localization keys and returns their translations.
 */
package com.brasatix.device.communication.task;

import com.brasatix.device.resources.Localizer;

import java.util.Hashtable;

public class ErrorMessages {
	static ErrorMessages instance;
	
	public static Hashtable messages = new Hashtable();
	
	/**
	 * Fills the shared static table only while it is empty, so building further instances leaves
	 * the entries as they are; several keys map to an empty string.
	 */
	public ErrorMessages(){
		instance = this;
		if (messages.isEmpty()) {
			
			messages.put("-1", "");
			
			messages.put("1", "");
			
			messages.put("2", "error.activationError.message");
			
			messages.put("3", "");
			
			messages.put("4", "");
			
			messages.put("5", "error.activationError.message");
			
			messages.put("6", "error.activationError.override.message");
			
			messages.put("7", "error.activationError.message");
			
			messages.put("8", "");
			
			messages.put("9", "error.password.expired");
			
			messages.put("10", "error.password.currentpassword.incorrect");
			
			messages.put("15", "");
			

		}
	}
	
	public static ErrorMessages getInstance(){
		if(instance == null)
			instance = new ErrorMessages();
		return instance;
	}
	
	/**
	 * Reads the static table directly without calling getInstance, so entries exist only once an
	 * instance has been built.
	 */
	public static String getMessage(String key){
	    Localizer localizer = Localizer.getInstance();
	    String message = localizer.translate((String)messages.get(key));
		return message;
	}
	
}
