package cz.brireno.smartclient.service;

import cz.brireno.smartclient.data.UzivatelAdministraceVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/**
 * Služba požadavků (sc-data-pozadavek.do), služby Sc&lt;Nazev&gt;PozadavekService aplikace z ní dědí.
 * Metody berou HttpServletRequest a vrací mapu s "data", "podtyp" a "polozky".
 *
 */
@Service
public class ScDataPozadavekService {

	/**
	 * Jméno uživatele přihlášeného v této session (prázdné, pokud nikdo přihlášen není).
	 */
	public Map prihlasenyUzivatel(HttpServletRequest request) {
		Map vysledek = new HashMap();
		UzivatelAdministraceVO uzivatel = (UzivatelAdministraceVO) request.getSession().getAttribute("reoxadmin_uzivatel");
		vysledek.put("podtyp", "uzivatel");
		vysledek.put("data", uzivatel != null ? uzivatel.getUsername() : "");
		return vysledek;
	}
}
