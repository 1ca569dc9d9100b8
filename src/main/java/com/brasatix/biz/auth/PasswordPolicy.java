/*
 * Reads the minimum password length (default 8) and a complexity level (default 0) from user
 * settings, then either builds a localized hint or checks a password. Both public methods turn the
 * stored level into a ComplexityLevel by indexing values() directly, so the stored level must be 0
 * to 3. The hint and the check use the same setting keys and defaults, so the hint describes the
 * rule that is enforced. validatePassword returns "" on success and the localized policy error
 * otherwise.
 */
package com.brasatix.biz.auth;

import com.brasatix.device.resources.Localizer;
import com.brasatix.device.util.UserSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordPolicy 
{
    /**
     * The constants are declared in the order 0, 1, 2, 3, so each getValue equals the ordinal;
     * this is what makes values()[level] map a stored number back to its constant.
     */
    enum ComplexityLevel
    {
        COMPLEXITY_NONE(0),
        COMPLEXITY_ALPHANUMERIC(1),
        COMPLEXITY_ALPHANUMERIC_BOTH_CASE(2),
        COMPLEXITY_ALPHANUMERIC_BOTH_CASE_SPECIAL_CHAR(3);
        
        private int value;
        
        ComplexityLevel(int level)
        {
            value = level;
        }
        
        public int getValue()
        {
            return value;
        }
    }

    public static String getPasswordHint()
    {
        // Same default minimum as validatePassword, so the hint states the rule that is checked.
        int minLength = UserSettings.getInt("pref.device.password.min.length", 8);
        int level = UserSettings.getInt("pref.device.password.complexity", ComplexityLevel.COMPLEXITY_NONE.getValue());
        // A stored level outside 0 to 3 is not checked and makes this index throw.
        ComplexityLevel complexityLevel = ComplexityLevel.values()[level];
        String passwordHint = "";
        
        switch(complexityLevel)
        {
            case COMPLEXITY_NONE
            :
                passwordHint = Localizer.getInstance().getString("update.password.hint0");
                break;
                
            case COMPLEXITY_ALPHANUMERIC
            :
                passwordHint = Localizer.getInstance().getString("update.password.hint1");
                break;

            case COMPLEXITY_ALPHANUMERIC_BOTH_CASE
            :
                passwordHint = Localizer.getInstance().getString("update.password.hint2");
                break;
                
            case COMPLEXITY_ALPHANUMERIC_BOTH_CASE_SPECIAL_CHAR
            : 
                passwordHint = Localizer.getInstance().getString("update.password.hint3");
                break;
                
            // All four constants have their own case, so no current level reaches this branch.
            default
            :
                return "";
        }
        
        // For example, a minimum of 8 at level 1 gives the start text, " 8 ", and then the hint1
        // text.
        return String.valueOf(new StringBuilder(Localizer.getInstance().getString("update.password.hint.start")).append(" ").append(minLength).append(" ").append(passwordHint));
        
    }

    public static String validatePassword(String password)
    {   
        String regex = "";
        int minLength = UserSettings.getInt("pref.device.password.min.length", 8);
        int level = UserSettings.getInt("pref.device.password.complexity", ComplexityLevel.COMPLEXITY_NONE.getValue());
        // Indexed the same way as in getPasswordHint, with the same 0 to 3 precondition.
        ComplexityLevel complexityLevel = ComplexityLevel.values()[level];

        switch(complexityLevel)
        {
            case COMPLEXITY_NONE
            :
                regex = ".";
                break;
                
            case COMPLEXITY_ALPHANUMERIC
            :
                regex = ".*(?=.*[A-Za-z])(?=.*[0-9]).*";
                break;

            case COMPLEXITY_ALPHANUMERIC_BOTH_CASE
            :
                regex = ".*(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9]).*";
                break;
                
            case COMPLEXITY_ALPHANUMERIC_BOTH_CASE_SPECIAL_CHAR
            : 
                regex = "^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?[\\[\\]\\-\"~!@#?!@$%^&*_+='|(){}:;<>,./\\\\]).*$";
                break;
                
            default
            :
                return "";
        }
        
        String errorMessage = Localizer.getInstance().getString("update.password.policy.error");
        // Length is checked first at every level. With the default of 8, "Ab1!" is rejected here
        // before any pattern is tried.
        if(password.length() < minLength)
        {
            return errorMessage;
        }
        if(regex.equals("."))
        {
            return "";
        }
        if(matchesPattern(password, regex))
        {
            return "";
        }
        return errorMessage;
    }
    
    /**
     * Compiles the pattern again on each call and requires the whole password to match, not just a
     * part of it.
     */
    public static boolean matchesPattern(String password, String regex) 
    {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }
}
