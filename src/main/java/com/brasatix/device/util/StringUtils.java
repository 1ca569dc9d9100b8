/*
 * String splitting, padding, validation and number formatting helpers. All of them are static and
 * keep no state. The currency and number formatters treat their input as a digit string whose last
 * two digits are the fraction. formatCurrency reads its symbol from UserSettings. The split
 * methods differ in how they treat empty tokens, so the right one depends on the input.
 */
package com.brasatix.device.util;

import com.brasatix.collections.SortableList;

import java.util.Vector;

public class StringUtils
{
	/**
	 * A delimiter at index 0 yields no token, later adjacent delimiters yield empty strings, and
	 * the final token is always added. For example, ",a,,b," gives "a", "", "b", "" and "" gives
	 * one empty string.
	 */
	public static SortableList splitOnChar(String str, char ch)
	{
		SortableList list = new SortableList();
		StringBuffer val = new StringBuffer();

		char buf[] = str.toCharArray();

		for(int i=0;i<buf.length;i++)
		{
			if (buf[i] == ch)
			{
				if(i > 0)
				{
					list.add(val.toString());
					val.setLength(0);
				}
			}
			else
			{
				val.append(buf[i]);
			}
		}
		list.add(val.toString());
		return list;
	}
	
	/**
	 * Left-pads with zeros until len is reached, e.g. 7 with len 3 gives "007"; longer values are
	 * returned unchanged.
	 */
	public static String padInt(int val,int len){
		String str=String.valueOf(val);
		
		while(str.length()<len)
			str="0"+str;
		
		return str;
	}
	/**
	 * Treats cur as digits with i implied decimal places, padding to at least i+1 digits.
	 * "1234567" with 2 gives "12,345.67" and "5" with 2 gives "0.05". With i of 0 the result ends
	 * in a point.
	 */
	public static String formatDecimal(String cur,int i){
		StringBuffer buffer = new StringBuffer();
		for(int k = 0; k < i+1-cur.length(); k++)
		{
			buffer.append('0');
		}
		buffer.append(cur);
		StringBuffer rv = new StringBuffer();
		int j = buffer.length();
		while(i > 0)
		{
			j--;
			i--;
			rv.insert(0, buffer.charAt(j));
		}
		rv.insert(0, '.');
		int k = 0;
		while(j > 0)
		{
			if(k != 0 && k % 3 == 0)
			{
				rv.insert(0, ',');
			}
			j--;
			rv.insert(0, buffer.charAt(j));
			k++;
		}
		return rv.toString();
	}

	public static void appendIfNotEmpty(StringBuffer buffer,String str,String displayValue)
	{
		if ( ! isEmpty(str))
		{
			buffer.append(displayValue);
			buffer.append(str);
		}
	}

	public static boolean isEmpty(String str)
	{
		return str == null || "".equals(str);
	}

	/**
	 * Every character of delimList separates tokens, and empty tokens are dropped: "a,,b;" with
	 * ",;" gives "a" and "b".
	 */
	public static String[] tokenize(String val,String delimList)
	{
		StringBuffer buffer = new StringBuffer();

		Vector list = new Vector();

		char chars[] = val.toCharArray();

		for(int i=0;i<chars.length;i++)
		{          
			if (delimList.indexOf(chars[i]) != -1)
			{                   
				if (buffer.length() > 0)
				{
					list.addElement(buffer.toString());                
					buffer.setLength(0);            
				}        
			}      
			else
			{        
				buffer.append(chars[i]);       
			}    
		}   

		if (buffer.length() > 0)
		{      
			list.addElement(buffer.toString());    
		}

		String parts[] = new String[list.size()];
		for(int i=0;i<parts.length;i++)
		{
			parts[i] = (String) list.elementAt(i);
		}
		return parts;
	}

	/**
	 * A blank str or empty delim returns a list holding str itself, while a str without delim
	 * returns an empty list. Otherwise leading and inner empty tokens are kept and one trailing
	 * empty token is dropped: "a||b||" on "||" gives "a" and "b".
	 */
	public static SortableList splitOnString(String str, String delim) {

		SortableList list = new SortableList();

		if(isBlank(str) || isEmpty(delim)) {
			list.add(str);
			return list;
		}

		if (str.indexOf(delim)==-1){
			return list;
		}

		int tokenStart = 0;
		int next       = str.indexOf(delim);
		int len        = delim.length();

		while (next!=-1){
			list.add(str.substring(tokenStart,next));
			tokenStart = next+len;
			next       = str.indexOf(delim,tokenStart);
		}

		if (tokenStart >= str.length()) return list;

		str = str.substring(tokenStart,str.length());
		list.add(str);
		return list;
	}

	public static boolean isBlank(String str)
	{
		return str == null || "".equals(str.trim());
	}

	public static boolean isNumeric(String v)
	{
		if (isEmpty(v))
		{
			return false;
		}

		for(int i=0;i<v.length();i++)
		{
			if ( ! Character.isDigit(v.charAt(i)) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts any number of points, so "." and "1.2.3" both pass.
	 */
	public static boolean isDecimal(String v)
	{
		if (isEmpty(v))
		{
			return false;
		}

		for(int i=0;i<v.length();i++)
		{
			if ( ! Character.isDigit(v.charAt(i))  && v.charAt(i) != '.' )
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Null or blank input counts as containing a space. Otherwise only a ' ' between the first and
	 * last non-whitespace characters counts.
	 */
	public static boolean containsSpace(String inString) {
		if (StringUtils.isBlank(inString)) {
			return true;
		}
		if (-1 != inString.trim().indexOf(" ")) {
			return true;
		}
		else {
			return false;
		}
	}
	
    /**
     * cur is an amount in hundredths: "123456" becomes "$1,234.56" and "5" becomes "$0.05", with
     * the symbol taken from the "currency" setting.
     */
    public static String formatCurrency(String cur)
    {
        StringBuffer buffer = new StringBuffer();
        int i = cur.length(); int k;
        for(k = 0; k < 3 - i; k++)
        {
            buffer.append('0');
        }

        buffer.append(cur);
        StringBuffer rv = new StringBuffer();
        i = buffer.length();
        i--;
        rv.insert(0, buffer.charAt(i));
        i--;
        rv.insert(0, buffer.charAt(i));
        rv.insert(0, '.');
        k = 0;
        do
        {
            if(i <= 0)
                break;
            if(k != 0 && k % 3 == 0)
            {
                rv.insert(0, ',');
            }
            i--;
            rv.insert(0, buffer.charAt(i));
            k++;
        } while(true);
        rv.insert(0, UserSettings.getStringOrDefault("currency", "$"));
        return rv.toString();
    }
    
	/**
	 * Same digit grouping as formatCurrency, without the symbol.
	 */
	public static String formatNumber(String cur)
    {
        StringBuffer buffer = new StringBuffer();
        int i = cur.length();
        for(int k = 0; k < 3 - i; k++)
	    {
            buffer.append('0');
	    }

        buffer.append(cur);
        StringBuffer rv = new StringBuffer();
        i = buffer.length();
        i--;
        rv.insert(0, buffer.charAt(i));
        i--;
        rv.insert(0, buffer.charAt(i));
        rv.insert(0, '.');
        int k = 0;
        do
        {
            if(i <= 0)
                break;
            if(k != 0 && k % 3 == 0)
            {
                rv.insert(0, ',');
            }
            i--;
            rv.insert(0, buffer.charAt(i));
            k++;
        } while(true);
        return rv.toString();
    }
	
    /**
     * Counts characters between the first and last character above ' ', the rule String.trim uses:
     * "  ab " gives 2 and all spaces gives 0.
     */
    public static int trimmedLength(String s)
    {
        int j = s.length();
        int i = 0;
        while(i < j && s.charAt(i) <= ' ')
           i++;
        do
        {
            if(j <= i || s.charAt(j - 1) > ' ')
                break;
            j--;
        }
        while(true);
        return j - i;
    }


}
