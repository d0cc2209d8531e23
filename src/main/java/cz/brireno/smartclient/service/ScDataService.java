/*
 * Translates SmartClient data-source requests into Hibernate work on mapped entities, or into
 * native SQL when a fetch asks for data type "sql". execute reads the operation type, runs fetch,
 * add, update, remove or reorder, and collects everything into one result map: "zaznam" for a
 * single record, "seznam" with paging counts for lists, and "chyba" with typ "chyba" on failure.
 * add, update and reorder copy request attributes onto the entity through predejPromenne, which
 * resolves "id_" keys to related entities via nazevAtributu, getNavazanaTrida and
 * vratKonvertovanouHodnotu. Subclasses adjust behaviour through overridable hooks such as
 * getLogObjectDescription, doupravPredani, specialniFiltr, getSpecialniRazeni and setTransformer.
 */
package cz.brireno.smartclient.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import cz.brireno.smartclient.mvc.SmartClientRequest;
import cz.brireno.smartclient.util.ScDateConverter;
import cz.brireno.smartclient.util.ScDateTimeConverter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.math.BigInteger;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.sql.JoinType;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
@Transactional
@Lazy
public class ScDataService {
	private static final Logger logger = Logger.getLogger(ScDataService.class);

	/** Názvy tabulky a sloupců nejdou do SQL předat jako parametry, smí proto obsahovat jen písmena, číslice, "_" a ".". */
	private static final String NAZEV_SQL = "[\\p{L}\\d_.]+";

	/**
	 * Protected so subclasses can build their own queries on the same transaction-bound session.
	 */
	@Autowired
	protected SessionFactory sessionFactory;

	/**
	 * Used only by log, to look up the optional "logService" bean at call time.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Standardní metoda pro host vrstvu, zavolá další metodu podle typu operace a vrátí mapu s výsledkem.
	 * 
	 * @param parametry
	 *            request z formuláře SmartClientu
	 * @param predaneAtributy
	 *            další dodatečně předané atributy z formuláře SmartClientu
	 * @param cesta
	 *            cesta předávaná operaci remove
	 * @throws Exception
	 */	
	 
	public Map execute(SmartClientRequest parametry, Map<String, String> predaneAtributy, String cesta) throws Exception {
		// Always receives "typ", "typDat" and "status"; the operation then adds its own keys. The
		// error path overwrites "typ" but leaves "status" at 0.
		Map vysledek = new HashMap();
		vysledek.put("typ", parametry.get_operationType());// fetch/add/reorder/atd.
		vysledek.put("typDat", parametry.get_typDat());
		vysledek.put("status", new Integer(0));
		try {
			// Independent, case-insensitive checks. An unknown type returns the map with only the
			// initial keys. Logging for add, update and remove runs only if the operation itself
			// did not throw.
			if (parametry.get_operationType().equalsIgnoreCase("fetch")) {
				fetch(parametry, predaneAtributy, vysledek);
			}
			if (parametry.get_operationType().equalsIgnoreCase("add")) {
				add(parametry, predaneAtributy, vysledek);
				log(getLogText("add", parametry, vysledek));
			}
			if (parametry.get_operationType().equalsIgnoreCase("update")) {
				update(parametry, predaneAtributy, vysledek);
				log(getLogText("update", parametry, vysledek));
			}
			if (parametry.get_operationType().equalsIgnoreCase("remove")) {
				remove(parametry, predaneAtributy, vysledek, cesta);
				log(getLogText("remove", parametry, vysledek));
			}
			if (parametry.get_operationType().equalsIgnoreCase("reorder")) {
				reorder(parametry, predaneAtributy, vysledek);
			}
		} catch (HibernateException e) {
			e.printStackTrace();
			vysledek.put("chyba", (e.getMessage() != null ? e.getMessage() : ""));
			vysledek.put("typ", "chyba");
		} catch (Exception e) {
			e.printStackTrace();
			vysledek.put("chyba", (e.getMessage() != null ? e.getMessage() : ""));
			vysledek.put("typ", "chyba");
		}
		return vysledek;
	}

	/**
	 * Keeps only the simple class name. For example "add" with "cz.a.Osoba" gives "add object
	 * Osoba". A name without a dot stays whole, because lastIndexOf returns -1 and the substring
	 * then starts at 0.
	 */
	private String getSimpleLogText(String typ, SmartClientRequest parametry) {
		return typ + " object " + parametry.get_class().substring(parametry.get_class().lastIndexOf('.') + 1);
	}

	/**
	 * Dodatečný popis záznamu pro logování, potomci mohou přepsat.
	 * 
	 * @return popis záznamu nebo null
	 */

	protected String getLogObjectDescription(Object zaznam) {
		// Subclasses return extra text that getLogText appends after the id. remove also stores
		// this text under "log" before deleting.
		return null;
	}

	/**
	 * For add and update, the id is read through a reflective getId call on the stored "zaznam",
	 * giving for example "update object Osoba (id = 5)". Any reflection failure, or a missing
	 * "zaznam", falls back to the plain text. For remove, it uses the "id" and "log" entries that
	 * remove put into the map.
	 */
	protected String getLogText(String typ, SmartClientRequest parametry, Map vysledek) {
		if (typ.equalsIgnoreCase("add") || typ.equalsIgnoreCase("update")) {
			Class trida;
			try {
				trida = Class.forName(parametry.get_class());
				Object zaznam = vysledek.get("zaznam");
				if (zaznam != null) {
					Object id = trida.getMethod("getId").invoke(zaznam, null);
					String text = getSimpleLogText(typ, parametry) + " (id = " + id;
					String extra = getLogObjectDescription(zaznam);
					if (extra != null) {
						text += ", " + extra;
					}
					text += ")";
					return text;
				}
			} catch (ClassNotFoundException e) {
				return getSimpleLogText(typ, parametry);
			} catch (IllegalArgumentException e) {
				return getSimpleLogText(typ, parametry);
			} catch (SecurityException e) {
				return getSimpleLogText(typ, parametry);
			} catch (IllegalAccessException e) {
				return getSimpleLogText(typ, parametry);
			} catch (InvocationTargetException e) {
				return getSimpleLogText(typ, parametry);
			} catch (NoSuchMethodException e) {
				return getSimpleLogText(typ, parametry);
			}
		} else if (typ.equalsIgnoreCase("remove")) {
			// Used when remove failed before storing the id.
			Serializable id = "unknown";
			if (vysledek.get("id") != null)
				id = (Serializable) vysledek.get("id");
			String text = getSimpleLogText(typ, parametry) + " (id = " + id;
			String extra = (String) vysledek.get("log");
			if (extra != null) {
				text += ", " + extra;
			}
			text += ")";
			return text;
		}
		return getSimpleLogText(typ, parametry);
	}

	/**
	 * Does nothing when no bean named "logService" exists. The username is null when the security
	 * context holds no authentication.
	 */
	protected void log(String logtext) {
		if (applicationContext.containsBean("logService")) {
			LogService logService = (LogService) applicationContext.getBean("logService");
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String username = null;
			if (auth != null) {
				username = auth.getName();
			}
			logService.log(logtext, username);
		}
	}

	/**
	 * The list is filtered like hibernateFetch (key "id" excluded) and sorted by razeni, so list
	 * positions match the target index. Example: items A,B,C,D with razeni 0–3, moving D to index
	 * 1. D takes B's razeni 1, then B becomes 2 and C becomes 3, with D skipped in the loop.
	 * Result: A0, D1, B2, C3. The entity must have an Integer property razeni.
	 */
	@Transactional
	/**
	 * Metoda reorder načte přesouvaný záznam a nastaví mu razeni podle nového indexu, všem ostatním záznamům (kromě přesouvaného) vloží nové razeni od nového
	 * indexu dál.
	 */
	public void reorder(SmartClientRequest parametry, Map<String, String> predaneAtributy, Map vysledek) throws Exception {
		// The request's class name must be a mapped entity name in the session factory's metadata.
		Class trida = sessionFactory.getClassMetadata(parametry.get_class()).getMappedClass();

		Criteria criteria = sessionFactory.getCurrentSession().createCriteria(trida);
		Iterator iterator = predaneAtributy.keySet().iterator();
		while (iterator.hasNext()) {
			String klic = (String) iterator.next();
			if (klic.equalsIgnoreCase("id")) { // id se nefiltruje, přesouvaný záznam se načte zvlášť
				continue;
			}
			// Treats the characters as Latin-1 bytes and decodes them as UTF-8. Text whose UTF-8
			// bytes were read as Latin-1 gets its original characters back.
			String hodnota = new String(predaneAtributy.get(klic).getBytes("ISO-8859-1"), "utf-8");
			// Example: "id_misto_konani" filters on "mistoKonani.id". A value of "null" or "-1"
			// selects rows with no related record instead.
			if (klic.startsWith("id_")) {// toto je id navázané na jinou tabulku
				String podklic = nazevAtributu(klic.substring(3));
				if (hodnota.equalsIgnoreCase("null") || hodnota.equalsIgnoreCase("-1")) {
					Criterion itemNameRestriction = Restrictions.isNull(podklic + ".id");
					criteria.add(itemNameRestriction);
				} else {
					Serializable idZavisleho = vratKonvertovanouHodnotu(trida, klic, hodnota);
					SimpleExpression zavislostNaObjektu = Restrictions.eq(podklic + ".id", idZavisleho);
					criteria.add(zavislostNaObjektu);
				}
			} else {
				// Any other key becomes a case-insensitive substring match.
				Criterion itemNameRestriction = Restrictions.ilike(klic, hodnota, MatchMode.ANYWHERE);
				criteria.add(itemNameRestriction);
			}
		}

		criteria.addOrder(Order.asc("razeni"));

		List matchingItems = criteria.list();

		// The id must be numeric. Within one session Hibernate hands back the instance already
		// loaded by criteria.list(), which lets the identity check below recognise the moved item
		// in the list.
		Object polozka = sessionFactory.getCurrentSession().load(trida, new Integer(predaneAtributy.get("id")));
		predejPromenne(polozka, parametry, predaneAtributy, vysledek);
		int index = parametry.get_index();

		// Set razeni of dragged item
		int vyhozeneRazeni = 0;
		// The index is a position in the filtered, sorted list. Position 0 gets razeni 0. A
		// position equal to the list size goes one past the last item's razeni. Any other position
		// takes the razeni of the item currently at that position.
		if (index == 0) {
			vyhozeneRazeni = 0;
		} else if (index == matchingItems.size()) {
			vyhozeneRazeni = ((Integer) PropertyUtils.getProperty(matchingItems.get(index - 1), "razeni")).intValue() + 1;
		} else {
			vyhozeneRazeni = ((Integer) PropertyUtils.getProperty(matchingItems.get(index), "razeni")).intValue();
		}
		PropertyUtils.setProperty(polozka, "razeni", vyhozeneRazeni);
		// .. a update razeni following, this includes updating all those between source and target rows
		int noveRazeni = vyhozeneRazeni + 1;
		// Items before the index keep their razeni. Each item from the index on is shifted to the
		// next consecutive value, skipping the moved item, which was already set.
		for (int i = index; i < matchingItems.size(); i++) {
			Object zaznam = matchingItems.get(i);
			if (zaznam != polozka) { // Already set!
				PropertyUtils.setProperty(zaznam, "razeni", noveRazeni);
				noveRazeni++;
			}
		}
		// No explicit save; the changed razeni values of these managed entities are written when
		// the session flushes.
		vysledek.put("zaznam", polozka);
	}

	/**
	 * Reads the log description before delete so subclasses can still inspect the entity. The
	 * converted id is stored for getLogText.
	 */
	@Transactional
	public void remove(SmartClientRequest parametry, Map<String, String> predaneAtributy, Map vysledek, String cesta) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException {

		Class trida = sessionFactory.getClassMetadata(parametry.get_class()).getMappedClass();
		// Converts the request's string id to Integer when the entity's getId returns Integer or
		// int.
		Serializable id = pripravId(trida, predaneAtributy.get("id"));
		Object polozka = sessionFactory.getCurrentSession().load(trida, id);
		vysledek.put("log", getLogObjectDescription(polozka));
		sessionFactory.getCurrentSession().delete(polozka);
		vysledek.put("id", id);
	}

	/**
	 * Only the Hibernate path echoes "dodatecneAtributy" into the result.
	 */
	@Transactional
	public void fetch(SmartClientRequest parametry, Map<String, String> predaneAtributy, Map vysledek) throws Exception {

		if (parametry.get_typDat() != null && parametry.get_typDat().equalsIgnoreCase("sql")) {
			sqlFetch(vysledek, parametry, predaneAtributy);
		} else {
			vysledek.put("dodatecneAtributy", parametry.get_dodatecneAtributy());
			hibernateFetch(vysledek, parametry, predaneAtributy);
		}
	}

	/**
	 * Creates the entity with its no-argument constructor. If predejPromenne returns false,
	 * nothing is saved and no "zaznam" is set. A null razeni gets the next free value: a current
	 * maximum of 7 gives 8, and an empty table gives 0.
	 */
	@Transactional
	public void add(SmartClientRequest parametry, Map<String, String> predaneAtributy, Map vysledek) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, Exception, InvocationTargetException, NoSuchMethodException {
		Class trida = sessionFactory.getClassMetadata(parametry.get_class()).getMappedClass();
		Object novaPolozka = trida.newInstance();

		if (!predejPromenne(novaPolozka, parametry, predaneAtributy, vysledek)) {
			return;
		}

		// describe lists every readable property, so this only checks that a razeni property
		// exists before reading it.
		if (PropertyUtils.describe(novaPolozka).containsKey("razeni")) {
			if (PropertyUtils.getProperty(novaPolozka, "razeni") == null) {
				// The HQL uses the simple class name as the entity name.
				Integer nej = (Integer) sessionFactory.getCurrentSession().createQuery(
						"select max(razeni) from " + novaPolozka.getClass().getSimpleName()).uniqueResult();
				if (nej == null) {
					nej = 0;
				} else {
					nej += 1;
				}
				PropertyUtils.setProperty(novaPolozka, "razeni", nej);
			}
		}

		vysledek.put("dodatecneAtributy", parametry.get_dodatecneAtributy());

		sessionFactory.getCurrentSession().save(novaPolozka);
		// Flushing sends the insert inside this call, so database errors surface here, where
		// execute catches them.
		sessionFactory.getCurrentSession().flush();

		vysledek.put("zaznam", novaPolozka);
	}

	/**
	 * Loads the record by id, with any requested joins, and copies attributes onto it. There is no
	 * explicit save: a managed entity's changes are written at flush or commit.
	 */
	@Transactional
	public void update(SmartClientRequest parametry, Map<String, String> predaneAtributy, Map vysledek) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, NoSuchFieldException, NoSuchMethodException, Exception {
		Object polozka = get(parametry, predaneAtributy);

		if (!predejPromenne(polozka, parametry, predaneAtributy, vysledek)) {
			// přerušená změna se nesmí při commitu uložit
			sessionFactory.getCurrentSession().evict(polozka);
			return;
		}

		vysledek.put("dodatecneAtributy", parametry.get_dodatecneAtributy());
		vysledek.put("zaznam", polozka);
	}

	/**
	 * Returns the single entity whose id equals the request's "id", or null if none matches. Each
	 * comma-separated name in _joinObjekty is left-joined under an alias equal to its path.
	 */
	@Transactional
	protected Object get(SmartClientRequest parametry, Map<String, String> predaneAtributy) throws ClassNotFoundException, SecurityException,
			InstantiationException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
		Class trida = sessionFactory.getClassMetadata(parametry.get_class()).getMappedClass();
		Criteria criteria = sessionFactory.getCurrentSession().createCriteria(trida);
		Serializable id = pripravId(trida, predaneAtributy.get("id"));
		criteria.add(Restrictions.eq("id", id));
		if (parametry.get_joinObjekty() != null) {
			StringTokenizer st = new StringTokenizer(parametry.get_joinObjekty(), ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				criteria.createAlias(token, token, JoinType.LEFT_OUTER_JOIN);
			}
		}
		return criteria.uniqueResult();
	}

	@Transactional
	protected Map hibernateFetch(Map vysledek, SmartClientRequest parametry, Map<String, String> predaneAtributy) throws ClassNotFoundException,
			SecurityException, InstantiationException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, IntrospectionException,
			JsonProcessingException, IOException, InvocationTargetException, ParseException {
		// Missing paging bounds default to 0; an endRow of 0 later means "up to the total row
		// count".
		Long _startRow = parametry.get_startRow();
		Long _endRow = parametry.get_endRow();

		if (_startRow == null)
			_startRow = 0L;
		if (_endRow == null)
			_endRow = 0L;

		Class trida = sessionFactory.getClassMetadata(parametry.get_class()).getMappedClass();
		Criteria criteria = sessionFactory.getCurrentSession().createCriteria(trida);

		// Simple criteria: every request key not starting with "_" becomes a restriction. With
		// "AdvancedCriteria", only the "operator" and "criteria" entries are used.
		if (parametry.get_constructor() == null || !parametry.get_constructor().equalsIgnoreCase("AdvancedCriteria")) {
			Iterator iterator = predaneAtributy.keySet().iterator();
			while (iterator.hasNext()) {
				String klic = (String) iterator.next();
				if (!klic.startsWith("_")) {
					String hodnota = predaneAtributy.get(klic);
					// A subclass returns false to skip the default handling, for example after
					// adding its own restriction to criteria.
					if (specialniFiltr(klic, hodnota, criteria)) {
						if (klic.startsWith("id_")) {// toto je id navázané na jinou tabulku
							String podklic = nazevAtributu(klic.substring(3));
							if (hodnota.equalsIgnoreCase("null") || hodnota.equalsIgnoreCase("-1")) {
								Criterion itemNameRestriction = Restrictions.isNull(podklic + ".id");
								criteria.add(itemNameRestriction);
							} else {
								Serializable idZavisleho = vratKonvertovanouHodnotu(trida, klic, hodnota);
								SimpleExpression zavislostNaObjektu = Restrictions.eq(podklic + ".id", idZavisleho);
								criteria.add(zavislostNaObjektu);
							}
						} else if (klic.equalsIgnoreCase("id")) {
							Serializable id = pripravId(trida, hodnota);
							criteria.add(Restrictions.eq(klic, id));
						} else{
							Criterion o = null;
							PropertyDescriptor pd;
							// PropertyDescriptor requires a getter and setter for the key on the
							// class; otherwise IntrospectionException propagates to execute.
							pd = new PropertyDescriptor(klic, trida);
							// Collection properties take comma-separated integer ids. For example
							// "3,5" joins the collection and keeps rows whose elements have id 3
							// or 5. A non-numeric token throws NumberFormatException.
							if (Collection.class.isAssignableFrom(pd.getPropertyType())) {
								String[] hodnotaPole = hodnota.split(",");
								ArrayList hodnotaList = new ArrayList(hodnotaPole.length);
								for (String hp : hodnotaPole) {
									hodnotaList.add(new Integer(hp));
								}
								criteria.createCriteria(klic).add(Restrictions.in("id", hodnotaList));
							} else if (!hodnota.equalsIgnoreCase("false") && !hodnota.equalsIgnoreCase("true")) {
								String _textMatchStyle = parametry.get_textMatchStyle();
								if (_textMatchStyle != null && _textMatchStyle.equalsIgnoreCase("exactCase"))
									o = Restrictions.eq(klic, hodnota);
								else
									o = Restrictions.ilike(klic, hodnota, MatchMode.ANYWHERE);
							} else { // je to check
								// "false" also matches rows where the column is null; "true"
								// requires an exact true.
								if (hodnota.equalsIgnoreCase("false")) {
									// **Pokud je prázdno, je to false.
									o = Restrictions.or(Restrictions.isNull(klic), Restrictions.eq(klic, new Boolean(hodnota).booleanValue()));
								} else {
									o = Restrictions.eq(klic, new Boolean(hodnota).booleanValue());
								}
							}
							if (o != null)
								criteria.add(o);
						}
						if (logger.isDebugEnabled()) {
							logger.debug("klic: " + klic + ", hodnota: " + hodnota);
						}
					}
				}
			}
		} else {
			// Advanced Criteria
			vytvorAdvancedCriteria(criteria, predaneAtributy.get("operator"), predaneAtributy.get("criteria"), trida);
		}
		// Joins are added after the filters, so the count below includes them.
		if (parametry.get_joinObjekty() != null) { // připojí zadané objekty left outer joinem
			StringTokenizer st = new StringTokenizer(parametry.get_joinObjekty(), ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				criteria.createAlias(token, token, JoinType.LEFT_OUTER_JOIN);
			}
		}
		// With _distinct, totalRows counts distinct values of that property instead of rows.
		String _distinct = parametry.get_distinct();
		if (_distinct != null && _distinct.length() > 0) {
			criteria.setProjection(Projections.countDistinct(_distinct));
			vysledek.put("distinct", _distinct);
		} else
			criteria.setProjection(Projections.rowCount());
		long totalRows = ((Long) criteria.uniqueResult()).longValue();

		// Example: startRow 0, endRow 75 and 40 matching rows give endRow 40.
		if (_endRow > 0)
			_endRow = Math.min(_endRow, totalRows);
		else
			_endRow = totalRows;

		// Clearing the projection returns whole entities. With _distinct, each result is instead a
		// distinct value of that property.
		criteria.setProjection(null); // back to full retrieve mode
		if (_distinct != null && _distinct.length() > 0) {
			criteria.setProjection(Projections.distinct(Projections.property(_distinct)));
		}

		// Comma-separated fields; a leading "-" sorts descending. getSpecialniRazeni can replace a
		// field with another property path.
		String _sortByString = parametry.get_sortBy();
		if (_sortByString != null) {

			String[] sortByArray = _sortByString.split(",");
			int i = 0;
			for (i = 0; i < sortByArray.length; i++) {
				String _sortBy = sortByArray[i];
				if (_sortBy.startsWith("-")) {
					_sortBy = _sortBy.substring(1);
					String specialniRazeni = getSpecialniRazeni(_sortBy);
					if (specialniRazeni != null) {
						_sortBy = specialniRazeni;
					}
					criteria.addOrder(Order.desc(_sortBy));
				} else {
					String specialniRazeni = getSpecialniRazeni(_sortBy);
					if (specialniRazeni != null) {
						_sortBy = specialniRazeni;
					}
					criteria.addOrder(Order.asc(_sortBy));
				}
			}
		}

		// set the paging params and execute query
		criteria.setFirstResult(_startRow.intValue());
		// A limit is set only when the window is positive. If startRow is at or past endRow, only
		// the offset applies.
		if (_endRow.intValue() - _startRow.intValue() > 0) {
			criteria.setMaxResults(_endRow.intValue() - _startRow.intValue());
		}
		// Hook: the default returns one root entity per result row.
		setTransformer(criteria);

		List matchingItems = criteria.list();

		if (parametry.get_atributy() != null) {
			vysledek.put("atributy", parametry.get_atributy());
		}

		// The endRow stored here is the clamped value.
		vysledek.put("startRow", _startRow);
		vysledek.put("endRow", _endRow);
		vysledek.put("totalRows", totalRows);
		vysledek.put("seznam", matchingItems);

		return vysledek;
	}

	/**
	 * Přidá do criteria omezení z AdvancedCriteria, jednotlivá criteria mají tvar {"fieldName":"mesicObdobi","operator":"greaterThan","value":"1"}.
	 * 
	 * @param operatorHlavni
	 *            hlavní operátor
	 * @param criteriaJsonString
	 *            jednotlivá criteria oddělená čárkou
	 * @param trida
	 *            třída, nad kterou filtrují naše AdvancedCriteria, použije se na zkonvertování hodnot kvůli datumu
	 * @throws JsonProcessingException
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws ParseException
	 * @throws IntrospectionException
	 */
	private void vytvorAdvancedCriteria(Criteria criteria, String operatorHlavni, String criteriaJsonString, Class trida) throws JsonProcessingException, IOException,
			IllegalAccessException, InvocationTargetException, NoSuchMethodException, ParseException, IntrospectionException {
		Criterion itemNameRestriction;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");// formát na datumy, které občas můžou přijít v criteria
		DateTimeFormatter timeFormat = ISODateTimeFormat.dateTime(); // formát pro jodu na datumy v criteria
		ObjectMapper mapper = new ObjectMapper();
		// criteria obalíme do pole, aby šla parsovat najednou
		JsonNode root = mapper.readTree("[" + criteriaJsonString + "]");
		ArrayNode pole = (ArrayNode) root;

		// Each criterion needs "fieldName", "operator" and "value"; a missing key leaves node.get
		// returning null, and asText then throws.
		for (int i = 0; i < pole.size(); i++) {
			ObjectNode node = (ObjectNode) pole.get(i);
			String fieldName = node.get("fieldName").asText();
			String operator = node.get("operator").asText();
			String values = node.get("value").asText();
			Object value = values;

			// The string value is converted to match the property type. java.sql.Date uses
			// yyyy-MM-dd; Integer is parsed; java.util.Date is parsed as ISO date-time with "Z"
			// appended, so it is read as UTC.
			PropertyDescriptor pd = new PropertyDescriptor(fieldName, trida);
			if (pd.getPropertyType() == Date.class) {
				value = dateFormat.parse(values); // pokud je to datum, převedeme ho z Stringu
			} else if (pd.getPropertyType() == Integer.class) {
				value = Integer.parseInt(values); // pokud je to int, převedeme ho z Stringu
			} else if (pd.getPropertyType() == java.util.Date.class) {
				DateTime dateTime = timeFormat.parseDateTime(values + 'Z');
				value = dateTime.toDate(); // pokud je to datum a čas, převedeme ho z Stringu, pro JODA-time se přidává na konec timezone
			}

			// Unrecognised operators add no restriction. iContains always uses the raw string, not
			// the converted value.
			itemNameRestriction = null;
			if (operator.equalsIgnoreCase("greaterOrEqual"))
				itemNameRestriction = Restrictions.ge(fieldName, value);
			else if (operator.equalsIgnoreCase("greaterThan"))
				itemNameRestriction = Restrictions.gt(fieldName, value);
			else if (operator.equalsIgnoreCase("lessOrEqual"))
				itemNameRestriction = Restrictions.le(fieldName, value);
			else if (operator.equalsIgnoreCase("lessThan"))
				itemNameRestriction = Restrictions.lt(fieldName, value);
			else if (operator.equalsIgnoreCase("iContains"))
				itemNameRestriction = Restrictions.ilike(fieldName, values, MatchMode.ANYWHERE);
			if (itemNameRestriction != null)
				criteria.add(itemNameRestriction);
		}
	}

	@Transactional
	protected Map sqlFetch(Map vysledek, SmartClientRequest parametry, Map<String, String> predaneAtributy) throws ClassNotFoundException, UnsupportedEncodingException {
		// Unboxing a null Long throws, and then both bounds go back to 0, even if only one of them
		// was missing.
		long startRow = 0;
		long endRow = 0;
		try {
			startRow = parametry.get_startRow();
			endRow = parametry.get_endRow();
		} catch (Exception e) {
			startRow = 0;
			endRow = 0;
		}

		// For SQL fetches, _class holds the table name and _atributy holds the semicolon-separated
		// column list.
		String tabulka = parametry.get_class();
		String pole = new String(parametry.get_atributy().getBytes("ISO-8859-1"), "utf-8");
		// Example: "jmeno;prijmeni" passes and later becomes "jmeno,prijmeni" in the select list.
		if (!tabulka.matches(NAZEV_SQL) || !pole.matches(NAZEV_SQL + "(;" + NAZEV_SQL + ")*")) {
			throw new IllegalArgumentException("Neplatný název tabulky nebo sloupce: " + tabulka + ", " + pole);
		}
		// "1=1" keeps the where clause valid when there are no filters. The first filter replaces
		// it and later ones are joined with " and ". Example: id_skupina=4 and nazev=ab give
		// "id_skupina=:p0 and upper(nazev) like upper(:p1)" with p0=4L and p1="%ab%".
		StringBuffer podminka = new StringBuffer("1=1");
		// hodnoty filtru se do dotazu předávají jako parametry
		Map<String, Object> parametrySql = new HashMap<String, Object>();

		int i = 0;
		Iterator iterator = predaneAtributy.keySet().iterator();
		while (iterator.hasNext()) {
			String klic = (String) iterator.next();
			String hodnota = new String(predaneAtributy.get(klic).getBytes("ISO-8859-1"), "utf-8");
			if (!klic.matches(NAZEV_SQL)) {
				throw new IllegalArgumentException("Neplatný název sloupce: " + klic);
			}
			// "id_" columns are compared for equality. The value is bound as a Long when it
			// parses, otherwise as the string.
			if (klic.startsWith("id_")) {
				if (i == 0) {
					podminka.delete(0, podminka.length());
				} else {
					podminka.append(" and ");
				}
				podminka.append(klic + "=:p" + i);
				Object idHodnota;
				try {
					idHodnota = Long.valueOf(hodnota);
				} catch (NumberFormatException e) {
					idHodnota = hodnota;
				}
				parametrySql.put("p" + i, idHodnota);
			} else {
				if (i == 0) {
					podminka.delete(0, podminka.length());
				} else {
					podminka.append(" and ");
				}
				podminka.append("upper(" + klic + ") like upper(:p" + i + ")");
				parametrySql.put("p" + i, "%" + hodnota + "%");
			}
			i++;
		}

		// The count query uses the same condition and bound parameters as the data query.
		String sqlDotaz = "select count(*) from " + tabulka + " where " + podminka.toString();
		SQLQuery countQuery = sessionFactory.getCurrentSession().createSQLQuery(sqlDotaz);
		for (Map.Entry<String, Object> parametr : parametrySql.entrySet()) {
			countQuery.setParameter(parametr.getKey(), parametr.getValue());
		}
		// The cast expects the count(*) result to come back as BigInteger.
		long totalRows = ((BigInteger) countQuery.uniqueResult()).intValue();

		if (endRow > 0)
			endRow = Math.min(endRow, totalRows);
		else
			endRow = totalRows;

		// Only a single sort column is supported here; a leading "-" means descending.
		String sortByField = parametry.get_sortBy();
		String order = null;
		if (sortByField != null) {
			if (!sortByField.matches("-?" + NAZEV_SQL)) {
				throw new IllegalArgumentException("Neplatný název sloupce: " + sortByField);
			}
			if (sortByField.startsWith("-")) {
				order = "order by " + sortByField.substring(1) + " desc";
			} else {
				order = "order by " + sortByField + " asc";
			}
		}
		// Example: startRow 20, endRow 45 and 30 matching rows clamp endRow to 30, giving "limit
		// 10 offset 20". With no rows this becomes "limit 0 offset 0".
		String limit = "limit " + (endRow - startRow) + " offset " + startRow;

		sqlDotaz = "select " + pole.replace(';', ',') + " from " + tabulka + " where " + podminka.toString() + " " + (order == null ? "" : order + " ") + limit;
		SQLQuery dotaz = sessionFactory.getCurrentSession().createSQLQuery(sqlDotaz);
		for (Map.Entry<String, Object> parametr : parametrySql.entrySet()) {
			dotaz.setParameter(parametr.getKey(), parametr.getValue());
		}
		List matchingItems = dotaz.list();
		if (parametry.get_atributy() != null) {
			vysledek.put("atributy", parametry.get_atributy());
		}
		vysledek.put("startRow", startRow);
		vysledek.put("endRow", endRow);
		vysledek.put("totalRows", totalRows);
		vysledek.put("seznam", matchingItems);

		return vysledek;
	}

	@Transactional
	protected boolean predejPromenne(Object novaPolozka, SmartClientRequest parametry, Map<String, String> predaneAtributy, Map vysledek) throws Exception {
		// Here the request's class name is also used as a fully qualified Java class name, not
		// only as a Hibernate entity name.
		Class trida = Class.forName(parametry.get_class());

		// Registrace konvertorů pro java.util.Date a java.sql.Date, jen pro toto volání (globální ConvertUtils sdílí souběžné požadavky)
		ConvertUtilsBean konvertory = new ConvertUtilsBean();
		konvertory.register(new ScDateTimeConverter(), java.util.Date.class);
		konvertory.register(new ScDateConverter(), java.sql.Date.class);
		BeanUtilsBean beanUtils = new BeanUtilsBean(konvertory);

		Iterator iterator = predaneAtributy.keySet().iterator();
		while (iterator.hasNext()) {
			String klic = (String) iterator.next();
			// Keys starting with "_" are request metadata, not properties.
			if (klic.startsWith("_")) {
				continue;
			}
			String hodnota = predaneAtributy.get(klic);
			// The key "t" with an empty value receives the current date and time.
			if (klic.equalsIgnoreCase("t") && hodnota.length() == 0) {
				// Set current date! (netextovy datum)
				PropertyUtils.setProperty(novaPolozka, klic, new java.util.Date());
				continue;
			}
			PropertyDescriptor pd = PropertyUtils.getPropertyDescriptor(novaPolozka, klic);
			// For Set properties the value is a comma-separated list of ids. The element type
			// comes from the generic parameter of the field declared on trida, so that field must
			// exist there under the same name. A proxy is unwrapped first so the set goes onto the
			// real implementation. The whole set is replaced, and an empty value gives an empty
			// set.
			if (pd != null && Set.class.isAssignableFrom(PropertyUtils.getPropertyType(novaPolozka, klic))) {
				if (novaPolozka instanceof HibernateProxy) {
					novaPolozka = ((HibernateProxy) novaPolozka).getHibernateLazyInitializer().getImplementation();
				}
				Field field = trida.getDeclaredField(klic);
				System.out.println(klic);
				ParameterizedType pt = (ParameterizedType) field.getGenericType();
				Class clazz = (Class) pt.getActualTypeArguments()[0];

				Set novySet = new HashSet();
				StringTokenizer st = new StringTokenizer(hodnota, ",");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					// session.get returns null for an id with no row, and that null is added to
					// the set.
					Object dite = sessionFactory.getCurrentSession().get(clazz, pripravId(clazz, token));
					novySet.add(dite);
				}
				PropertyUtils.setProperty(novaPolozka, klic, novySet);
			} else {
				// "id_" keys resolve the related class and id, load the entity and assign it.
				// "null" or "-1" clears the relation. Any exception in these steps is caught, and
				// the property keeps its previous value.
				if (klic.startsWith("id_")) {// toto je id navázané na jinou tabulku
					String podklic = nazevAtributu(klic.substring(3));
					if (hodnota.equalsIgnoreCase("null") || hodnota.equalsIgnoreCase("-1")) {

						try {
							PropertyUtils.setProperty(novaPolozka, podklic, null);
						} catch (Exception e) {
						}
					} else {
						try {
							Class navazanaTrida = getNavazanaTrida(trida, podklic);
							Serializable idZavisleho = vratKonvertovanouHodnotu(trida, klic, hodnota);
							Object podpolozka = sessionFactory.getCurrentSession().get(navazanaTrida, idZavisleho);
							PropertyUtils.setProperty(novaPolozka, podklic, podpolozka);
						} catch (Exception e) {
						}
					}
				} else {
					// Set property
					try {
						// The literal "null" clears the property. Other strings are converted to
						// the property type by copyProperty using the converters registered above.
						if (hodnota.equalsIgnoreCase("null")) {
							PropertyUtils.setProperty(novaPolozka, klic, null);
						} else {
							beanUtils.copyProperty(novaPolozka, klic, hodnota);
						}
					} catch (Exception e) {
					}
				}
			}
		}

		// Subclasses veto the change here; false stops add from saving and makes update evict the
		// entity.
		if (!doupravPredani(novaPolozka, parametry, predaneAtributy, vysledek)) {
			return false;
		}
		return true;
	}

	@Transactional
	/**
	 * Metoda doupravPredani umožňuje potomkům doupravit záznam po předání atributů z formuláře SmartClientu; vrácením false se operace přeruší.
	 */
	protected boolean doupravPredani(Object novaPolozka, SmartClientRequest parametry, Map<String, String> predaneAtributy, Map vysledek) throws Exception {
		// By default every record is accepted without further changes.
		return true;
	}

	/**
	 * Public hook called by hibernateFetch just before listing; overrides can change what each
	 * result row contains.
	 */
	public void setTransformer(Criteria criteria) {
		criteria.setResultTransformer(Criteria.ROOT_ENTITY);
	}

	/**
	 * Returning null keeps the requested field as the sort key.
	 */
	public String getSpecialniRazeni(String sortByField) {
		return null;
	}

	public String[] getDodatecneAtributy() {
		return null;
	}

	/**
	 * The id must arrive as a String when getId returns Integer or int; "42" becomes 42. For any
	 * other id type the value is returned unchanged.
	 */
	protected Serializable pripravId(Class trida, Serializable id) throws InstantiationException, IllegalAccessException, NoSuchFieldException, SecurityException,
			NoSuchMethodException {
		Class idClass = trida.getMethod("getId").getReturnType();
		if (idClass == Integer.class || idClass == int.class) {
			id = new Integer((String) id);
		}
		return id;
	}

	/**
	 * Returning true lets hibernateFetch apply its default restriction for the key.
	 */
	protected boolean specialniFiltr(String klic, String hodnota, Criteria criteria) {
		return true;
	}

	/**
	 * Expects a key with the "id_" prefix. Example: "id_misto_konani"="12" resolves class
	 * MistoKonani in the entity's package and returns Integer 12 if that class's getId returns
	 * Integer.
	 */
	private Serializable vratKonvertovanouHodnotu(Class trida, String klic, String hodnota) throws InstantiationException, IllegalAccessException,
			NoSuchFieldException, SecurityException, NoSuchMethodException, ClassNotFoundException {
		Class navazanaTrida = getNavazanaTrida(trida, nazevAtributu(klic.substring(3)));
		Class idClass = navazanaTrida.getMethod("getId").getReturnType();
		Serializable vysledek = hodnota;
		if (idClass == Integer.class || idClass == int.class) {
			vysledek = new Integer(hodnota);
		}
		return vysledek;
	}

	/**
	 * Capitalises the property name and cuts it at the first "By" after the first character, then
	 * looks for that class in the entity's package. Example: "vlastnikByZalozil" gives "Vlastnik",
	 * and "mistoKonani" gives "MistoKonani".
	 */
	protected Class getNavazanaTrida(Class trida, String podklic) throws ClassNotFoundException {
		String podtrida = podklic.substring(0, 1).toUpperCase() + podklic.substring(1);
		int iby = podtrida.indexOf("By");
		// odřízne část názvu od "By", zbytek je název navázané třídy
		if (iby > 0)
			podtrida = podtrida.substring(0, iby);
		Class navazanaTrida = Class.forName(trida.getPackage().getName() + "." + podtrida);
		return navazanaTrida;
	}

	/**
	 * Converts snake_case to camelCase. Example: "misto_konani" gives "mistoKonani". A trailing
	 * underscore has no following character and is kept as it is.
	 */
	protected String nazevAtributu(String vstup) {
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < vstup.length(); i++) {
			char znak = vstup.charAt(i);
			if (znak == '_' && vstup.length() > i + 1) {
				// vynecháme "_" a následný znak převedeme na velký
				sb.append(vstup.substring(++i, i + 1).toUpperCase());
			} else
				sb.append(vstup.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Provede frontu operací update.
	 * 
	 * @param smartClientRequest
	 * @param operations
	 * @param cesta
	 * @return
	 */
	@Transactional
	public Map executeQueue(SmartClientRequest smartClientRequest, List<List<Map<String, ?>>> operations, String cesta) {
		Map vysledek = new HashMap();
		vysledek.put("typ", smartClientRequest.get_operationType());// update

		try {
			if (smartClientRequest.get_operationType().equalsIgnoreCase("update")) {
				List<Object> zaznamyList = new ArrayList<Object>();
				for (Iterator<List<Map<String, ?>>> iterator = operations.iterator(); iterator.hasNext();) {
					List<Map<String, ?>> operation = iterator.next();
					Map<String, String> predaneAtributy = (Map<String, String>) operation.get(0);
					Map vysledekDilci = new HashMap();
					update(smartClientRequest, predaneAtributy, vysledekDilci);
					log(getLogText("update", smartClientRequest, vysledekDilci));
					Object zaznam = vysledekDilci.get("zaznam");
					zaznamyList.add(zaznam);
				}
				vysledek.put("queuedRecords", zaznamyList);
				return vysledek;
			}

		} catch (HibernateException e) {
			e.printStackTrace();
			// chyba kterékoli operace vrátí celou frontu
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			vysledek.put("chyba", (e.getMessage() != null ? e.getMessage() : ""));
			vysledek.put("typ", "chyba");
		} catch (Exception e) {
			e.printStackTrace();
			// chyba kterékoli operace vrátí celou frontu
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			vysledek.put("chyba", (e.getMessage() != null ? e.getMessage() : ""));
			vysledek.put("typ", "chyba");
		}
		return vysledek;
	}

	/**
	 * Delegates to fetch. The returned map has no "typ" or "status" keys, and the cesta argument
	 * is not used.
	 */
	public Map export(SmartClientRequest parametry, HashMap predaneAtributy, String cesta) throws Exception {
		Map vysledek = new HashMap();
		fetch(parametry, predaneAtributy, vysledek);
		return vysledek;
	}
}
