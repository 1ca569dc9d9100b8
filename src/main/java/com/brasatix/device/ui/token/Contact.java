/*
 * An immutable value pair. It does not override equals, so two Contact objects with the same
 * fields are different objects. EmailTokenField compares addresses itself.
 */
package com.brasatix.device.ui.token;

/**
 * One address book entry offered as an email recipient: a display name and an address.
 */
public class Contact {

	private final String name;
	private final String email;

	public Contact(String name, String email) {
		this.name = name;
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * The name where there is one, else the address; the token shows this.
	 */
	@Override
	public String toString() {
		// A blank name counts as no name, so "  " gives the address. The result is null only when
		// the name is blank or null and the email is null.
		return (name != null && name.trim().length() > 0) ? name : email;
	}
}
