package cz.brireno.smartclient.service;

import cz.brireno.smartclient.mvc.SmartClientRequest;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Testovací služba pro třídu Polozka: přeruší předání, které nastavuje název "Zamitnuta"
 *
 */
@Service
public class ScDataPolozkaService extends ScDataService {

	@Override
	protected boolean doupravPredani(Object novaPolozka, SmartClientRequest parametry, Map<String, String> predaneAtributy, Map vysledek) {
		return !"Zamitnuta".equals(predaneAtributy.get("nazev"));
	}
}
