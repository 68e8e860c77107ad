/*
 * Static helpers that smooth over null and empty strings and render values, including arrays of
 * any element type, as readable text. separate joins the elements of an array or Iterable with a
 * separator, and toString dispatches on the runtime type, choosing the matching primitive separate
 * overload and wrapping the result in braces. The Object-array and Iterable overloads call back
 * into toString for each element, so nested arrays are rendered recursively.
 */
package com.pv.util;

/**
 * The purpose of this class is to provide useful text manipulation routines
 * to simplify the implementation of common string based requirements such
 * as toString() and equals().
 */
public class TextUtils
{
    /**
     * Disable construction - all methods are static.
     */
    private TextUtils()
    {
    }
    
    
    /**
     * Collapses null and "" to null; whitespace-only strings count as non-empty and are returned
     * unchanged.
     */
    public static String toNullIfEmpty(String s)
    {
        return (((s == null) || (s.length() == 0)) ? null : s);
    }

    
    public static String toEmptyIfNull(String s)
    {
        return ((s == null) ? "" : s);
    }

    
    public static boolean isEmpty(String s)
    {
        return ((s == null) || (s.length() == 0));
    }

    
    /**
     * Null and "" are treated as equal, so areEqual(null, "") is true; otherwise the comparison is
     * case-sensitive.
     */
    public static boolean areEqual(String s1, String s2)
    {
        return (toEmptyIfNull(s1).equals(toEmptyIfNull(s2)));
    }

    
    /**
     * Null is not accepted: calling length() on it throws NullPointerException before the empty
     * check is reached.
     */
    public static void checkString(String s)
    {
        if (s.length() == 0)
        {
            throw new IllegalArgumentException("empty string");
        }
    }

    
    /**
     * Null and empty both hash to 0, consistent with areEqual. The product wraps on int overflow;
     * for "a" (hashCode 97) and multiplier 31 it gives 3007.
     */
    public static int hashCode(String s, int multiplier)
    {
        return ((s == null || s.length() == 0) ? 0 : (multiplier * s.hashCode()));
    }


    /**
     * The separator goes only between elements, never before the first or after the last, so {"x",
     * "y"} with ", " gives "x, y" and an empty array gives "". Each element goes through toString,
     * so a null element prints "null".
     */
    public static <T> String separate(T[] strings, String separator)
    {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (T string : strings)
        {
            if (!first)
            {
                builder.append(separator);
            }
            builder.append(TextUtils.toString(string));
            first = false;
        }

        return (builder.toString());
    }
    
    public static String separate(Iterable<?> strings, String separator)
    {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (Object string : strings)
        {
            if (!first)
            {
                builder.append(separator);
            }
            builder.append(TextUtils.toString(string));
            first = false;
        }

        return (builder.toString());
    }
    
    /**
     * The primitive overloads append each value with StringBuilder's own formatting: byte and
     * short print as numbers, char as the character itself, and float and double in Java's decimal
     * form such as 1.0.
     */
    public static String separate(boolean[] values, String separator)
    {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (boolean value : values)
        {
            if (!first)
            {
                builder.append(separator);
            }
            builder.append(value);
            first = false;
        }

        return (builder.toString());
    }
    
    public static String separate(byte[] values, String separator)
    {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (byte value : values)
        {
            if (!first)
            {
                builder.append(separator);
            }
            builder.append(value);
            first = false;
        }

        return (builder.toString());
    }
    
    public static String separate(char[] values, String separator)
    {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (char value : values)
        {
            if (!first)
            {
                builder.append(separator);
            }
            builder.append(value);
            first = false;
        }

        return (builder.toString());
    }
    
    public static String separate(short[] values, String separator)
    {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (short value : values)
        {
            if (!first)
            {
                builder.append(separator);
            }
            builder.append(value);
            first = false;
        }

        return (builder.toString());
    }
    
    public static String separate(int[] values, String separator)
    {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (int value : values)
        {
            if (!first)
            {
                builder.append(separator);
            }
            builder.append(value);
            first = false;
        }

        return (builder.toString());
    }
    
    public static String separate(long[] values, String separator)
    {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (long value : values)
        {
            if (!first)
            {
                builder.append(separator);
            }
            builder.append(value);
            first = false;
        }

        return (builder.toString());
    }
    
    public static String separate(float[] values, String separator)
    {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (float value : values)
        {
            if (!first)
            {
                builder.append(separator);
            }
            builder.append(value);
            first = false;
        }

        return (builder.toString());
    }
    
    public static String separate(double[] values, String separator)
    {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (double value : values)
        {
            if (!first)
            {
                builder.append(separator);
            }
            builder.append(value);
            first = false;
        }

        return (builder.toString());
    }
    
    
    /**
     * Primitive arrays are matched first because they cannot be cast to Object[]. Every other
     * array is an Object[] at runtime, so the final cast succeeds; for example new
     * int[][]{{1,2},{3}} takes that branch and prints "{{1, 2}, {3}}".
     */
    public static String toString(Object o)
    {
        String result;
        if (o == null)
        {
            result = "null";
        }
        else if (! o.getClass().isArray())
        {
            result = o.toString();
        }
        else if (o instanceof boolean[])
        {
            result = "{" + separate((boolean[])o, ", ") + "}";
        }
        else if (o instanceof byte[])
        {
            result = "{" + separate((byte[])o, ", ") + "}";
        }
        else if (o instanceof short[])
        {
            result = "{" + separate((short[])o, ", ") + "}";
        }
        else if (o instanceof char[])
        {
            result = "{" + separate((char[])o, ", ") + "}";
        }
        else if (o instanceof int[])
        {
            result = "{" + separate((int[])o, ", ") + "}";
        }
        else if (o instanceof long[])
        {
            result = "{" + separate((long[])o, ", ") + "}";
        }
        else if (o instanceof float[])
        {
            result = "{" + separate((float[])o, ", ") + "}";
        }
        else if (o instanceof double[])
        {
            result = "{" + separate((double[])o, ", ") + "}";
        }
        else
        {
            result = "{" + separate((Object[])o, ", ") + "}";
        }
        
        return result;
    }
}
