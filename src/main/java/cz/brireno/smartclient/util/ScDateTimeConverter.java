package cz.brireno.smartclient.util;

import org.apache.commons.beanutils.Converter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Převede datum a čas z formuláře SmartClientu (ISO, s milisekundami i bez nich) na java.util.Date, prázdný text na null.
 *
 */
public class ScDateTimeConverter implements Converter {

	public <T> T convert(Class<T> type, Object value) {
		if (value == null || value.toString().length() == 0) {
			return null;
		}
		return type.cast(ISODateTimeFormat.dateTimeParser().parseDateTime(value.toString()).toDate());
	}
}
