/*
 * Represents a filter tree that is checked in memory against a PersistentObject. A leaf compares a
 * field's value with a constant, and an inner node joins two sub-conditions with and/or. matches
 * resolves each side to a value (a field value with null turned into MISSING, a nested match
 * result as a Boolean, or a constant) and then applies the integer operator code. Ordering
 * comparisons choose text, floating-point or long comparison from the runtime types of the two
 * operands.
 */
package com.brasatix.device.persistence;

/**
 * Used to compare records with a filter
 */
public class RecordCondition
{
	String leftField;
	Object leftConstant;
	RecordCondition leftCondition;
	
	/**
	 * Operator codes read by matches: 1 equal, 2 not equal, 3 more than, 4 equal or more, 5 less
	 * than, 6 equal or less, 7 and, 8 or; any other code makes matches return false.
	 */
	int operator;
	
	String rightField;
	Object rightConstant;
	RecordCondition rightCondition;
	
	/**
	 * Sentinel that Object.equals compares by identity, so an equal-condition with MISSING as the
	 * constant is true only when the field lookup returned null.
	 */
	public static final Object MISSING = new Object();

	/**
	 * condition will resolve to true or false
	 */
	public RecordCondition(RecordCondition left, int op, RecordCondition right)
	{
		leftCondition = left;
		rightCondition = right;
		operator = op;
	}
	
	/**
	 * Insert RecordCondition.MISSING to match records with no
	 * value for the left field.  
	 */
	public RecordCondition(String left, int op, Object right)
	{
		leftField = left;
		rightConstant = right;
		operator = op;
	}
	
	private Object resolveRight(PersistentObject po)
	{
		if( rightField != null )
		{
			Object val = po.get(rightField);
			// Turning null into MISSING means field lookups never give matches a null operand.
			return val == null ? MISSING : val;
		}
		else if( rightCondition != null )
		{
			return rightCondition.matches(po) ? Boolean.TRUE : Boolean.FALSE;
		}
		else
		{
			return rightConstant;
		}
	}
	
	private Object resolveLeft(PersistentObject po)
	{
		if( leftField != null )
		{
			Object val = po.get(leftField);
			return val == null ? MISSING : val;
		}
		else if( leftCondition != null )
		{
			return leftCondition.matches(po) ? Boolean.TRUE : Boolean.FALSE;
		}
		else
		{
			return leftConstant;
		}
	}
	
	/**
	 * Check whether the PersistentObject passed into the argument satisfies the condition
	 */
	public boolean matches(PersistentObject po)
	{
		// The left side is always resolved first; for and/or, the right side is resolved only when
		// the left value does not already decide the result.
		Object left = resolveLeft(po);
		switch( operator )
		{
		case 7: // and
			return 
				PersistentObject.toBoolean(left) &&
				PersistentObject.toBoolean(resolveRight(po));
		case 8: // or
			return 
				PersistentObject.toBoolean(left) ||
				PersistentObject.toBoolean(resolveRight(po));
		case 1: // equal
			// Equality uses the left value's equals, so it is type-sensitive: an Integer 5 and a
			// Long 5 are not equal.
			return left.equals(resolveRight(po));
		case 2: // not equal
			return !left.equals(resolveRight(po));
		case 5: // less than
			Object right = resolveRight(po);
			// A String on either side forces a text comparison, which is lexicographic: if the
			// operands convert to "10" and "9", then "10" sorts first and less-than is true.
			if (left instanceof String || right instanceof String)
				return PersistentObject.toStringValue(left).compareTo(PersistentObject.toStringValue(right)) < 0;
			else if (left instanceof Double || left instanceof Float || right instanceof Double || right instanceof Float)
				return PersistentObject.toDouble(left) < PersistentObject.toDouble(right);
			else
				return PersistentObject.toLong(left) < PersistentObject.toLong(right);
		case 3: // more than
			right = resolveRight(po);
			if (left instanceof String || right instanceof String)
				return PersistentObject.toStringValue(left).compareTo(PersistentObject.toStringValue(right)) > 0;
			else if (left instanceof Double || left instanceof Float || right instanceof Double || right instanceof Float)
				return PersistentObject.toDouble(left) > PersistentObject.toDouble(right);
			else
				return PersistentObject.toLong(left) > PersistentObject.toLong(right);
		case 6: // equal or less than
			right = resolveRight(po);
			if (left instanceof String || right instanceof String)
				return PersistentObject.toStringValue(left).compareTo(PersistentObject.toStringValue(right)) <= 0;
			else if (left instanceof Double || left instanceof Float || right instanceof Double || right instanceof Float)
				return PersistentObject.toDouble(left) <= PersistentObject.toDouble(right);
			else
				return PersistentObject.toLong(left) <= PersistentObject.toLong(right);
		case 4: // equal or more than
			right = resolveRight(po);
			if (left instanceof String || right instanceof String)
				return PersistentObject.toStringValue(left).compareTo(PersistentObject.toStringValue(right)) >= 0;
			else if (left instanceof Double || left instanceof Float || right instanceof Double || right instanceof Float)
				return PersistentObject.toDouble(left) >= PersistentObject.toDouble(right);
			else
				return PersistentObject.toLong(left) >= PersistentObject.toLong(right);
		default:
			return false;
		}
	}
}
