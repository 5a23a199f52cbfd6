package com.sap.smd.server.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for String functions: tokenizer
 **/
public class StringUtils {
	/**
	 * Tokenizer : split a string using a delimiter character
	 * @param szInput String to tokenize
	 * @param delimiter char that should be used to split
	 * @return array of String containing each token
	 */
	public static String[] tokenize(String szInput, char delimiter) {
		List l = StringUtils.tokenizeInList(szInput, delimiter);
		String[] array = new String[l.size()];
		String[] res = (String[]) l.toArray(array);
		return res;
	}
	
	/**
	 * Tokenizer : split a string using a delimiter character
	 * @param szInput String to tokenize
	 * @param delimiter char that should be used to split
	 * @return List of String containing each token
	 */
	public static List tokenizeInList(String szInput, char delimiter) {
		// Empty tokens are dropped and tokens are not trimmed: "a,,b," gives ["a","b"] and ","
		// gives []. A null input throws NullPointerException.
		List l = new ArrayList();
		int begin = 0;
		int end = szInput.indexOf(delimiter, 0);
		int length = szInput.length();

		if (length == 0)
			return l; // no string to split

		while (true) {
			if (begin != end) // skip empty tokens between adjacent delimiters
			{
				if ((end == -1) && (begin == 0)) // if there is no delimiter in szInput
					l.add(szInput.substring(begin));
				else
					l.add(szInput.substring(begin, end));
			}

			if (end == -1)
				return l; // last token is found

			begin = end + 1;
			end = szInput.indexOf(delimiter, begin);
			if (end == -1) { // no next token

				// A trailing delimiter adds no empty last token.
				if (begin != length) // don't take last token without chars
					l.add(szInput.substring(begin));
				break;
			}
		}

		return l;
	}

}
