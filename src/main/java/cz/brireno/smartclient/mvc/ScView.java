/*
 * Spring view that renders the "parametry" map from the model as SmartClient XML. It picks one of
 * four shapes using "queuedRecords" and "typ": a list of responses for a queued transaction, an
 * error with status -1, a request reply with podtyp, data and optional polozky, or a data-source
 * reply for fetch, remove or any other operation. Records go through zapisZaznam and fields
 * through zapisPole, and all element text is written by prvek, which also formats dates.
 */
package cz.brireno.smartclient.mvc;

import java.beans.PropertyDescriptor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.beanutils.NestedNullException;
import org.apache.commons.beanutils.PropertyUtils;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Vypíše mapu "parametry" z modelu jako XML odpověď RestDataSource SmartClientu.
 *
 */
public class ScView extends AbstractView {

	protected void renderMergedOutputModel(
			Map<String, Object> model,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

		Map parametry = (Map) model.get("parametry");
		String typ = (String) parametry.get("typ");
		XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(response.getWriter());

		// A non-null queuedRecords list takes precedence over typ. Each queued record gets its own
		// response with status 0, so this branch never reports an error.
		if (parametry.get("queuedRecords") != null) {
			// transakční zpracování, odpověď pro každý záznam fronty
			xml.writeStartElement("responses");
			for (Object zaznam : (List) parametry.get("queuedRecords")) {
				xml.writeStartElement("response");
				prvek(xml, "status", 0);
				xml.writeStartElement("data");
				zapisZaznam(xml, zaznam, parametry);
				xml.writeEndElement();
				xml.writeEndElement();
			}
			xml.writeEndElement();
		} else {
			xml.writeStartElement("response");
			// Error replies put the message from "chyba" into data as plain text, under status -1,
			// which the tests read as the failure signal.
			if ("chyba".equals(typ)) {
				prvek(xml, "status", -1);
				prvek(xml, "data", parametry.get("chyba"));
			} else if ("pozadavek".equals(typ)) {
				prvek(xml, "status", 0);
				prvek(xml, "podtyp", parametry.get("podtyp"));
				prvek(xml, "data", parametry.get("data"));
				// polozky is written only when it is a List; any other value, including null,
				// omits the element.
				if (parametry.get("polozky") instanceof List) {
					xml.writeStartElement("polozky");
					for (Object polozka : (List) parametry.get("polozky")) {
						zapisZaznam(xml, polozka, parametry);
					}
					xml.writeEndElement();
				}
			} else {
				prvek(xml, "status", 0);
				// The fetch check ignores case. The paging values are written as given, and a
				// missing one yields an empty element.
				if ("fetch".equalsIgnoreCase(typ)) {
					prvek(xml, "startRow", parametry.get("startRow"));
					prvek(xml, "endRow", parametry.get("endRow"));
					prvek(xml, "totalRows", parametry.get("totalRows"));
				}
				xml.writeStartElement("data");
				if ("fetch".equalsIgnoreCase(typ)) {
					// fetch requires "seznam" to be a List of items, each written as one record.
					for (Object polozka : (List) parametry.get("seznam")) {
						zapisZaznam(xml, polozka, parametry);
					}
				} else if ("remove".equalsIgnoreCase(typ)) {
					// remove echoes only the id inside one record, e.g.
					// <record><id>5</id></record>.
					xml.writeStartElement("record");
					prvek(xml, "id", parametry.get("id"));
					xml.writeEndElement();
				} else {
					// add, update and any other type write the single item found under "zaznam".
					zapisZaznam(xml, parametry.get("zaznam"), parametry);
				}
				xml.writeEndElement();
			}
			xml.writeEndElement();
		}
		xml.flush();
	}

	/**
	 * Zapíše záznam: pole z "atributy" (u SQL hodnoty řádku v tomto pořadí), jinak všechny vlastnosti objektu, pak "dodatecneAtributy";
	 * u "distinct" jen to jedno pole.
	 */
	private void zapisZaznam(XMLStreamWriter xml, Object polozka, Map parametry) throws Exception {
		// The record element is opened even when nothing goes inside, so a null item gives an
		// empty record.
		xml.writeStartElement("record");
		String atributy = (String) parametry.get("atributy");
		String dodatecneAtributy = (String) parametry.get("dodatecneAtributy");
		// distinct overrides every other setting: the whole item is written as one field under
		// that name.
		if (parametry.get("distinct") != null) {
			zapisPole(xml, (String) parametry.get("distinct"), polozka);
		} else if ("sql".equalsIgnoreCase((String) parametry.get("typDat"))) {
			// In sql mode the names pair with the row values by position, e.g. id;nazev with row
			// [3, Radek b]. A scalar row is wrapped as a one-element array, so atributy must then
			// name one column.
			String[] nazvy = atributy.split(";");
			Object[] hodnoty = polozka instanceof Object[] ? (Object[]) polozka : new Object[] { polozka };
			for (int i = 0; i < nazvy.length; i++) {
				zapisPole(xml, nazvy[i], hodnoty[i]);
			}
		} else if (polozka != null) {
			// Unproxying first lets property lookup see the real entity class instead of the
			// proxy.
			polozka = Hibernate.unproxy(polozka);
			List<String> nazvy = new ArrayList<String>();
			if (atributy != null) {
				nazvy.addAll(Arrays.asList(atributy.split(";")));
			} else {
				// Without atributy, every readable bean property except class is written, in the
				// order PropertyUtils returns them.
				for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(polozka)) {
					if (pd.getReadMethod() != null && !pd.getName().equals("class")) {
						nazvy.add(pd.getName());
					}
				}
			}
			if (dodatecneAtributy != null) {
				nazvy.addAll(Arrays.asList(dodatecneAtributy.split(";")));
			}
			for (String nazev : nazvy) {
				Object hodnota;
				try {
					// Nested paths are allowed, and a null link on the way gives null, which
					// zapisPole skips.
					hodnota = PropertyUtils.getNestedProperty(polozka, nazev);
				} catch (NestedNullException e) {
					hodnota = null;
				}
				zapisPole(xml, nazev, hodnota);
			}
		}
		xml.writeEndElement();
	}

	/**
	 * Navázaný objekt se zapíše jako id_nazev_vlastnosti s jeho id, množina objektů jako id oddělená čárkou.
	 */
	private void zapisPole(XMLStreamWriter xml, String nazev, Object hodnota) throws Exception {
		// Null values produce no element at all, so the field is absent instead of empty.
		if (hodnota == null) {
			return;
		}
		// An entity or proxy is written as its id under a snake-case name with an id_ prefix. For
		// example, polozkaByNadrazena becomes polozka_By_Nadrazena, then id_polozka_by_nadrazena.
		if (hodnota instanceof HibernateProxy || hodnota.getClass().isAnnotationPresent(Entity.class)) {
			prvek(xml, "id_" + nazev.replaceAll("([A-Z])", "_$1").toLowerCase(), PropertyUtils.getProperty(hodnota, "id"));
		} else if (hodnota instanceof Collection) {
			// Collection members are joined by id with commas and no spaces, e.g. 4,7, under the
			// field's own name; every member needs an id property.
			StringBuilder ids = new StringBuilder();
			for (Object dite : (Collection) hodnota) {
				ids.append(ids.length() > 0 ? "," : "").append(PropertyUtils.getProperty(dite, "id"));
			}
			prvek(xml, nazev, ids);
		} else {
			prvek(xml, nazev, hodnota);
		}
	}

	private void prvek(XMLStreamWriter xml, String nazev, Object hodnota) throws Exception {
		xml.writeStartElement(nazev);
		// java.sql.Date is tested first because it extends java.util.Date. It gets yyyy-MM-dd,
		// while other dates get date and time with no zone. A new formatter per call avoids
		// sharing a SimpleDateFormat across requests.
		if (hodnota instanceof java.sql.Date) {
			xml.writeCharacters(new SimpleDateFormat("yyyy-MM-dd").format(hodnota));
		} else if (hodnota instanceof java.util.Date) {
			xml.writeCharacters(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(hodnota));
		} else if (hodnota != null) {
			// Any other value uses toString; writeCharacters escapes XML special characters.
			xml.writeCharacters(hodnota.toString());
		}
		xml.writeEndElement();
	}
}
