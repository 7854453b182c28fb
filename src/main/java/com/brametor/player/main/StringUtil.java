package com.brametor.player.main;

public class StringUtil
{
    private static final int INDEX_NOT_FOUND = -1;

    /**
     * <p>
     * Compares two Strings, and returns the portion where they differ.
     * (More precisely, return the remainder of the second String,
     * starting from where it's different from the first.)
     * </p>
     *
     * <p>
     * For example,
     * {@code difference("i am a machine", "i am a robot") -> "robot"}.
     * </p>
     *
     * <pre>
     * StringUtil.difference(null, null) = null
     * StringUtil.difference("", "") = ""
     * StringUtil.difference("", "abc") = "abc"
     * StringUtil.difference("abc", "") = ""
     * StringUtil.difference("abc", "abc") = ""
     * StringUtil.difference("abc", "ab") = ""
     * StringUtil.difference("ab", "abxyz") = "xyz"
     * StringUtil.difference("abcde", "abxyz") = "xyz"
     * StringUtil.difference("abcde", "xyz") = "xyz"
     * </pre>
     *
     * @param str1
     *            the first String, may be null
     * @param str2
     *            the second String, may be null
     * @return the portion of str2 where it differs from str1; returns the
     *         empty String if they are equal
     * @see #indexOfDifference(CharSequence,CharSequence)
     */
    public static String difference(final String str1, final String str2)
    {
        // A null argument returns the other argument unchanged, so difference("abc", null) is
        // "abc".
        if (str1 == null)
        {
            return str2;
        }
        if (str2 == null)
        {
            return str1;
        }
        final int index = indexOfDifference(str1, str2);
        if (index == INDEX_NOT_FOUND)
        {
            return "";
        }
        // When str2 is a prefix of str1, the index equals str2's length and substring returns "",
        // e.g. "abc" vs "ab".
        return str2.substring(index);
    }

    /**
     * <p>
     * Compares two CharSequences, and returns the index at which the
     * CharSequences begin to differ.
     * </p>
     *
     * <p>
     * For example,
     * {@code indexOfDifference("i am a machine", "i am a robot") -> 7}
     * </p>
     *
     * <pre>
     * StringUtil.indexOfDifference(null, null) = -1
     * StringUtil.indexOfDifference("", "") = -1
     * StringUtil.indexOfDifference("", "abc") = 0
     * StringUtil.indexOfDifference("abc", "") = 0
     * StringUtil.indexOfDifference("abc", "abc") = -1
     * StringUtil.indexOfDifference("ab", "abxyz") = 2
     * StringUtil.indexOfDifference("abcde", "abxyz") = 2
     * StringUtil.indexOfDifference("abcde", "xyz") = 0
     * </pre>
     *
     * @param cs1
     *            the first CharSequence, may be null
     * @param cs2
     *            the second CharSequence, may be null
     * @return the index where cs1 and cs2 begin to differ; -1 if they are
     *         equal
     */
    public static int indexOfDifference(final CharSequence cs1, final CharSequence cs2)
    {
        // The same reference, including both null, counts as equal.
        if (cs1 == cs2)
        {
            return INDEX_NOT_FOUND;
        }
        // When only one side is null, they differ from index 0.
        if (cs1 == null || cs2 == null)
        {
            return 0;
        }
        int i;
        // Scans only up to the shorter length and stops at the first differing character.
        for (i = 0; i < cs1.length() && i < cs2.length(); ++i)
        {
            if (cs1.charAt(i) != cs2.charAt(i))
            {
                break;
            }
        }
        // Reaching the end of both strings means they are equal. Otherwise i is the first mismatch
        // or the end of the shorter string, e.g. "ab" vs "abxyz" gives 2.
        if (i < cs2.length() || i < cs1.length())
        {
            return i;
        }
        return INDEX_NOT_FOUND;
    }

}
