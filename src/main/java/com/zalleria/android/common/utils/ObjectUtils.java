/*
 * Null-or-empty test: null, a whitespace-only String, and an empty Map, List or Object array count
 * as empty, while anything else, including other collections and primitive arrays, does not.
 */
package com.zalleria.android.common.utils;

import java.util.List;
import java.util.Map;

public class ObjectUtils {
	
	public static boolean isEmpty(Object object) {
		if (object == null) {
			return true;
		} else if ((object instanceof String) && (((String)object).trim().length() == 0)) {
			return true;
		} else if (object instanceof Map) {
			return ((Map<?, ?>)object).isEmpty();
		} else if (object instanceof List) {
			return ((List<?>)object).isEmpty();
		} else if (object instanceof Object[]) {
			return ((Object[])object).length == 0;
		}
		return false;
	}

}
