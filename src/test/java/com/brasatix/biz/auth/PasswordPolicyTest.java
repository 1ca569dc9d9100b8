/*
 * Sets the minimum length and the complexity level in the setting cache, then checks which
 * passwords validatePassword accepts. An empty message means accepted; any other text is a
 * refusal.
 */
package com.brasatix.biz.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brasatix.device.util.UserSettings;

/** The rules a new password is held to: the server's minimum length and complexity level. */
@RunWith(RobolectricTestRunner.class)
public class PasswordPolicyTest {

	/**
	 * Each call replaces both settings, so each block of checks below sees only its own pair.
	 */
	private static void policy(String minLength, String complexity) {
		UserSettings.cacheSetting(new UserSettingRecord("pref.device.password.min.length", minLength));
		UserSettings.cacheSetting(new UserSettingRecord("pref.device.password.complexity", complexity));
	}

	@Test
	public void lengthAndEachComplexityLevelAreEnforced() {
		policy("6", "0");
		assertNotEquals("", PasswordPolicy.validatePassword("abcde"));
		assertEquals("", PasswordPolicy.validatePassword("abcdef"));
		policy("6", "1");
		// Level 1: seven letters are refused but five letters and a digit pass. Level 2 then
		// refuses that same password until an upper-case letter leads it.
		assertNotEquals("", PasswordPolicy.validatePassword("abcdefg"));
		assertEquals("", PasswordPolicy.validatePassword("abcde1"));
		policy("6", "2");
		assertNotEquals("", PasswordPolicy.validatePassword("abcde1"));
		assertEquals("", PasswordPolicy.validatePassword("Abcde1"));
		policy("8", "3");
		// Level 3 with a minimum of eight: letters and a digit are refused, and a symbol in place
		// of one letter passes.
		assertNotEquals("", PasswordPolicy.validatePassword("Abcdefg1"));
		assertEquals("", PasswordPolicy.validatePassword("Abcdef1!"));
		assertEquals("Use at least 8 characters, with upper and lower case letters, digits and symbols.", PasswordPolicy.getPasswordHint());
		// Six characters holding every kind pass, so length and complexity are judged separately.
		policy("6", "3");
		assertEquals("", PasswordPolicy.validatePassword("Abc1!x"));
	}
}
