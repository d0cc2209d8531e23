package cz.brireno.smartclient.util;

import org.apache.commons.beanutils.Converter;

/**
 * Převede datum z formuláře SmartClientu (yyyy-MM-dd) na java.sql.Date, prázdný text na null.
 *
 */
public class ScDateConverter implements Converter {

	public <T> T convert(Class<T> type, Object value) {
		if (value == null || value.toString().length() == 0) {
			return null;
		}
		return type.cast(java.sql.Date.valueOf(value.toString()));
	}
}
