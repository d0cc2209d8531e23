/*
 * Integration tests that load the application's own servlet context and drive data.do, login.do
 * and sc-data-pozadavek.do through MockMvc, reading the XML replies with a regex. All calls within
 * one test share a single mock session, so a login earlier in a test holds for its later requests.
 * Each test creates its own records with distinctive names, because filters match by substring and
 * records left by other tests may be present.
 */
package cz.brireno.smartclient.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import cz.brireno.smartclient.data.UzivatelAdministraceVO;
import cz.brireno.smartclient.service.ScLogService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.NestedServletException;

/**
 * Úlohy programu přes jeho vlastní kontext smartclient-servlet.xml a H2 v paměti
 *
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/smartclient-servlet.xml")
public class ScDataControllerTest {

	/**
	 * These full class names are passed as _class to choose the entity.
	 */
	private static final String POLOZKA = "cz.brireno.smartclient.data.Polozka";
	private static final String UZIVATEL = "cz.brireno.smartclient.data.UzivatelAdministraceVO";

	@Autowired
	private WebApplicationContext wac;

	private MockMvc mvc;

	/**
	 * JUnit creates a new instance per test method, so each test starts with a fresh session.
	 */
	private MockHttpSession session = new MockHttpSession();

	@Before
	public void pripravMvc() {
		// The security context persistence filter saves the authentication set during login into
		// the session and restores it on later requests.
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(wac.getBean("securityContextPersistenceFilter", Filter.class)).build();
	}

	private String volej(MockHttpServletRequestBuilder pozadavek, String... dvojice) throws Exception {
		// Arguments are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < dvojice.length; i += 2) {
			pozadavek.param(dvojice[i], dvojice[i + 1]);
		}
		// Only the response body is returned; status codes and forwards are checked separately
		// where needed.
		return mvc.perform(pozadavek.session(session)).andReturn().getResponse().getContentAsString();
	}

	private String data(String typ, String trida, String... dvojice) throws Exception {
		return volej(get("/administrace/data.do").param("_operationType", typ).param("_class", trida), dvojice);
	}

	private static String pole(String xml, String nazev) {
		// Returns the text of the first element with that name, or null if there is none. In a
		// fetch that means the first record's value, and a field ScView omitted because it was
		// null gives null. [^<]* stops at any tag, so an element with children never matches.
		Matcher m = Pattern.compile("<" + nazev + ">([^<]*)</" + nazev + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	private String pridej(String... dvojice) throws Exception {
		// Adds a Polozka and returns the new id read from the add reply.
		return pole(data("add", POLOZKA, dvojice), "id");
	}

	@Test
	public void fetchFiltrujeRadiAStrankuje() throws Exception {
		pridej("nazev", "Hledana A");
		pridej("nazev", "Hledana C");
		pridej("nazev", "Hledana B");
		// The filter hledana matches all three names regardless of case. Sorted descending they
		// are C, B, A, and rows 1 to 3 skip C, leaving B before A. totalRows still counts all
		// three.
		String xml = data("fetch", POLOZKA, "nazev", "hledana", "_sortBy", "-nazev", "_startRow", "1", "_endRow", "3");
		assertEquals("0", pole(xml, "status"));
		assertEquals("3", pole(xml, "totalRows"));
		assertEquals("3", pole(xml, "endRow"));
		assertFalse(xml.contains("Hledana C"));
		assertTrue(xml.indexOf("Hledana B") < xml.indexOf("Hledana A"));
	}

	@Test
	public void addNastaviDalsiRazeni() throws Exception {
		String prvni = data("add", POLOZKA, "nazev", "Pridana 1");
		String druha = data("add", POLOZKA, "nazev", "Pridana 2");
		assertEquals("0", pole(druha, "status"));
		// The second add must get razeni exactly one above the first.
		assertEquals(Integer.parseInt(pole(prvni, "razeni")) + 1, Integer.parseInt(pole(druha, "razeni")));
		assertTrue(data("fetch", POLOZKA, "id", pole(druha, "id")).contains("<nazev>Pridana 2</nazev>"));
	}

	@Test
	public void updateZmeniZaznam() throws Exception {
		String id = pridej("nazev", "Puvodni");
		assertEquals("Zmenena", pole(data("update", POLOZKA, "id", id, "nazev", "Zmenena"), "nazev"));
		assertEquals("Zmenena", pole(data("fetch", POLOZKA, "id", id), "nazev"));
		// The test service returns false for the name Zamitnuta, and the fetch afterwards expects
		// the stored name unchanged.
		data("update", POLOZKA, "id", id, "nazev", "Zamitnuta");
		assertEquals("Zmenena", pole(data("fetch", POLOZKA, "id", id), "nazev"));
	}

	@Test
	public void removeSmazeZaznam() throws Exception {
		String id = pridej("nazev", "Smazana");
		// remove answers with the id alone inside one record, and a later fetch by that id finds
		// no rows.
		assertTrue(data("remove", POLOZKA, "id", id).contains("<record><id>" + id + "</id></record>"));
		assertEquals("0", pole(data("fetch", POLOZKA, "id", id), "totalRows"));
	}

	@Test
	public void reorderPresuneZaznamAPrecisluje() throws Exception {
		String rodic = pridej("nazev", "Rodic");
		String a = pridej("nazev", "Dite a", "id_polozka_by_nadrazena", rodic);
		pridej("nazev", "Dite b", "id_polozka_by_nadrazena", rodic);
		String c = pridej("nazev", "Dite c", "id_polozka_by_nadrazena", rodic);
		// Moving c to index 0 under the same parent gives c razeni 0 and the order c, a, b, so a
		// ends with razeni 1.
		String xml = data("reorder", POLOZKA, "id", c, "_index", "0", "id_polozka_by_nadrazena", rodic);
		assertEquals(c, pole(xml, "id"));
		assertEquals("0", pole(xml, "razeni"));
		xml = data("fetch", POLOZKA, "id_polozka_by_nadrazena", rodic, "_sortBy", "razeni");
		assertTrue(xml.indexOf("Dite c") < xml.indexOf("Dite a") && xml.indexOf("Dite a") < xml.indexOf("Dite b"));
		assertEquals("1", pole(data("fetch", POLOZKA, "id", a), "razeni"));
	}

	@Test
	public void vazbaIdSePriradiFiltrujeAZrusi() throws Exception {
		String rodic = pridej("nazev", "Vazba rodic");
		String dite = data("add", POLOZKA, "nazev", "Vazba dite", "id_polozka_by_nadrazena", rodic);
		assertEquals(rodic, pole(dite, "id_polozka_by_nadrazena"));
		assertEquals("1", pole(data("fetch", POLOZKA, "id_polozka_by_nadrazena", rodic), "totalRows"));
		// The literal string null clears the link on update. In fetch it filters for records
		// without a parent, so both the parent and the detached child then match vazba.
		data("update", POLOZKA, "id", pole(dite, "id"), "id_polozka_by_nadrazena", "null");
		assertEquals("0", pole(data("fetch", POLOZKA, "id_polozka_by_nadrazena", rodic), "totalRows"));
		assertEquals("2", pole(data("fetch", POLOZKA, "id_polozka_by_nadrazena", "null", "nazev", "vazba"), "totalRows"));
	}

	@Test
	public void advancedCriteriaNaDatumACisloADatumyPresKonvertory() throws Exception {
		// Dates go through the converters: datum as yyyy-MM-dd, and cas as ISO with milliseconds,
		// which the reply echoes without them.
		pridej("nazev", "Kriterium 1", "razeni", "5", "datum", "2024-01-10");
		String xml = data("add", POLOZKA, "nazev", "Kriterium 2", "razeni", "5", "datum", "2024-03-10", "cas", "2024-03-10T08:30:15.000");
		pridej("nazev", "Kriterium 3", "razeni", "1", "datum", "2024-03-10");
		assertEquals("2024-03-10", pole(xml, "datum"));
		assertEquals("2024-03-10T08:30:15", pole(xml, "cas"));
		// The three criteria are joined with and: a case-insensitive name match, a minimum datum,
		// and razeni above 2. Only Kriterium 2 passes; Kriterium 1 is too early and Kriterium 3
		// has razeni 1.
		xml = data("fetch", POLOZKA, "_constructor", "AdvancedCriteria", "operator", "and",
				"criteria", "{\"fieldName\":\"nazev\",\"operator\":\"iContains\",\"value\":\"kriterium\"}",
				"criteria", "{\"fieldName\":\"datum\",\"operator\":\"greaterOrEqual\",\"value\":\"2024-02-01\"}",
				"criteria", "{\"fieldName\":\"razeni\",\"operator\":\"greaterThan\",\"value\":\"2\"}");
		assertEquals("1", pole(xml, "totalRows"));
		assertEquals("Kriterium 2", pole(xml, "nazev"));
	}

	@Test
	public void filtrTrueFalseBereNullJakoFalse() throws Exception {
		pridej("nazev", "Prepinac ano", "aktivni", "true");
		pridej("nazev", "Prepinac ne", "aktivni", "false");
		pridej("nazev", "Prepinac prazdny");
		// true matches only the true record, while false matches both the false and the empty one.
		assertEquals("1", pole(data("fetch", POLOZKA, "nazev", "prepinac", "aktivni", "true"), "totalRows"));
		assertEquals("2", pole(data("fetch", POLOZKA, "nazev", "prepinac", "aktivni", "false"), "totalRows"));
	}

	@Test
	public void neznamaTridaVraciChybu() throws Exception {
		// An unknown class name must give status -1 rather than an exception.
		assertEquals("-1", pole(data("fetch", "cz.brireno.smartclient.data.Neni"), "status"));
	}

	private String fronta(String operace) throws Exception {
		// The queue goes as a JSON body sent by POST with a text/xml content type, while the
		// operation and class stay in the query string.
		return volej(post("/administrace/data.do?_operationType=update&_class=" + POLOZKA).contentType("text/xml")
				.content("{\"transaction\":{\"operations\":[" + operace + "]}}"));
	}

	@Test
	public void transakceUpraviVsechnyZaznamyNeboZadny() throws Exception {
		String a = pridej("nazev", "Fronta a", "razeni", "7");
		String b = pridej("nazev", "Fronta b");
		// razeni:null in the first operation clears that field, as shown later by the missing
		// razeni element.
		String xml = fronta("{\"id\":\"" + a + "\",\"nazev\":\"Fronta 1\",\"razeni\":null},{\"id\":\"" + b + "\",\"nazev\":\"Fronta 2\"}");
		assertTrue(xml.startsWith("<responses><response><status>0</status>"));
		assertTrue(xml.contains("<nazev>Fronta 1</nazev>") && xml.contains("<nazev>Fronta 2</nazev>"));
		assertEquals("Fronta 2", pole(data("fetch", POLOZKA, "id", b), "nazev"));
		assertNull(pole(data("fetch", POLOZKA, "id", a), "razeni"));
		// The second operation targets id 0, which does not exist, so the whole queue reports -1.
		// The first operation's rename to Fronta 3 is not kept either.
		assertEquals("-1", pole(fronta("{\"id\":\"" + a + "\",\"nazev\":\"Fronta 3\"},{\"id\":\"0\",\"nazev\":\"Neni\"}"), "status"));
		assertEquals("Fronta 1", pole(data("fetch", POLOZKA, "id", a), "nazev"));
	}

	@Test
	public void sqlFetchFiltrujeAStrankuje() throws Exception {
		pridej("nazev", "Radek a");
		pridej("nazev", "Radek b");
		pridej("nazev", "Radek c");
		// sql mode takes the short name Polozka and the columns id;nazev. Rows 1 to 2 of the three
		// sorted matches hold only Radek b.
		String xml = data("fetch", "Polozka", "_typDat", "sql", "_atributy", "id;nazev", "nazev", "radek", "_sortBy", "nazev", "_startRow", "1", "_endRow", "2");
		assertEquals("3", pole(xml, "totalRows"));
		assertEquals(1, xml.split("<record>").length - 1);
		assertEquals("Radek b", pole(xml, "nazev"));
	}

	@Test
	public void exportDoPdfASablonaMimoJasper() throws Exception {
		data("add", UZIVATEL, "username", "export", "password", "x");
		// Deleting the compiled template from the temp directory makes the export run without a
		// copy left by an earlier run.
		new File(System.getProperty("java.io.tmpdir"), "uzivatele.jasper").delete();
		String pdf = volej(get("/administrace/data.do/Results.pdf"), "_class", UZIVATEL, "_sablona", "uzivatele");
		assertTrue(pdf.startsWith("%PDF"));
		try {
			// A template name containing ../ must be refused with the message Neplatná šablona,
			// which arrives as the cause of NestedServletException.
			volej(get("/administrace/data.do/Results.pdf"), "_class", UZIVATEL, "_sablona", "../web");
			fail();
		} catch (NestedServletException e) {
			assertEquals("Neplatná šablona", e.getCause().getMessage());
		}
	}

	@Test
	public void loginUspesnyChybnyABezParametru() throws Exception {
		data("add", UZIVATEL, "username", "jana", "password", "heslo");
		String marker = "/administrace/isomorphic/login/login%sMarker.jsp";
		// Correct credentials forward to the success marker page; a wrong password forwards to the
		// required marker.
		mvc.perform(get("/administrace/login.do?username=jana&password=heslo").session(session)).andExpect(forwardedUrl(String.format(marker, "Success")));
		mvc.perform(get("/administrace/login.do?username=jana&password=spatne").session(session)).andExpect(forwardedUrl(String.format(marker, "Required")));
		// The failed second login leaves the user from the first login in the session.
		assertEquals("jana", ((UzivatelAdministraceVO) session.getAttribute("reoxadmin_uzivatel")).getUsername());
		// This request omits the shared session, so the earlier login cannot affect it.
		mvc.perform(get("/administrace/login.do")).andExpect(forwardedUrl(String.format(marker, "Required")));
	}

	@Test
	public void zmenaSeLogujeSeJmenemPrihlaseneho() throws Exception {
		final List<String> zaznamy = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent udalost) {
				zaznamy.add(udalost.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		data("add", UZIVATEL, "username", "logujici", "password", "heslo");
		// Logging in first puts logujici into the security context, and the log line must end with
		// that name.
		volej(get("/administrace/login.do"), "username", "logujici", "password", "heslo");
		// The appender is attached only after the setup calls, so the earlier add of the user does
		// not appear in zaznamy. It is removed in finally so it stays off later tests.
		Logger.getLogger(ScLogService.class).addAppender(appender);
		try {
			String id = pridej("nazev", "Logovana");
			// Exactly one entry is expected, e.g. for id 12: add object Polozka (id = 12)
			// [logujici].
			assertEquals("[add object Polozka (id = " + id + ") [logujici]]", zaznamy.toString());
		} finally {
			Logger.getLogger(ScLogService.class).removeAppender(appender);
		}
	}

	@Test
	public void pozadavekVratiPrihlasenehoNeboChybu() throws Exception {
		data("add", UZIVATEL, "username", "petr", "password", "heslo");
		volej(get("/administrace/login.do"), "username", "petr", "password", "heslo");
		// metoda names a method of the request service, here the one returning the logged-in
		// username with podtyp uzivatel.
		String xml = volej(get("/administrace/sc-data-pozadavek.do"), "metoda", "prihlasenyUzivatel");
		assertEquals("uzivatel", pole(xml, "podtyp"));
		assertEquals("petr", pole(xml, "data"));
		// An unknown method name and an unknown service in the URL both give status -1.
		assertEquals("-1", pole(volej(get("/administrace/sc-data-pozadavek.do"), "metoda", "neni"), "status"));
		assertEquals("-1", pole(volej(get("/administrace/sc-neni-pozadavek.do"), "metoda", "prihlasenyUzivatel"), "status"));
	}
}
