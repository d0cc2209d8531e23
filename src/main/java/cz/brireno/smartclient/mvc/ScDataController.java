/*
 * Takes SmartClient data requests over HTTP, turns them into a SmartClientRequest bean plus
 * attribute maps, picks a service bean and hands the service result to a view under the model key
 * "parametry". Both handlers first call zpracujVstup, which fills the caller's smartClientRequest,
 * operations list and predaneAtributy map as output parameters and returns the chosen service.
 * handle runs either the queued transaction operations or a single call and renders through
 * ScView. export runs a single export only when no transaction operations were parsed, and
 * switches to ScPdfView for the pdf format. The service is chosen by a naming convention on the
 * request's _class property, falling back to the bean named scDataService.
 */
package cz.brireno.smartclient.mvc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.brireno.smartclient.service.ScDataService;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * smart client web MVC controller
 *
 */
@Controller
public class ScDataController {
    
    private static final Logger logger = Logger.getLogger(ScDataController.class);	
    
	@Autowired
	private ApplicationContext applicationContext;
	
	/**
	 * Read in zpracujVstup for the dontEncodeGetParameters switch.
	 */
	@Autowired
	public Environment env;
	
	/**
	 * Handler
	 * 
	 */
	@RequestMapping("/administrace/data.do")
	public ModelAndView handle(
			HttpServletRequest request,
			HttpServletResponse response, 
			@RequestBody(required=false)  String payload)
			throws Exception {
	
		response.setContentType("text/xml;charset=UTF-8");
		SmartClientRequest smartClientRequest = new SmartClientRequest();
		HashMap predaneAtributy = new HashMap();
		ScDataService scDataService;
		
		// zpracujVstup fills this list; each entry is a two-element list with the stringified data
		// attributes at index 0 and the _ or isc_ control attributes at index 1.
		List<List<Map<String,?>>> operations = new ArrayList();
		scDataService = zpracujVstup(request, payload, smartClientRequest, operations, predaneAtributy);
		
		String cesta = request.getSession().getServletContext().getRealPath("/");
		Map vysledek = null;
		
		// existuje transakční zpracování?
		if (!operations.isEmpty()) {
			// A JSON payload with transaction operations runs them as a queue; the attributes from
			// the request parameters are then not passed to the service.
			vysledek = scDataService.executeQueue(smartClientRequest, operations, cesta);
		} else {
			// Without a transaction, the single operation is built from the request parameters
			// collected in predaneAtributy.
			vysledek = scDataService.execute(smartClientRequest, predaneAtributy, cesta);
		}
		
		ModelAndView model = new ModelAndView();
		model.setView(new ScView());
		model.addObject("parametry", vysledek);
		
		return model;
	}
	
	/**
	 * 
	 * podporuje více formátů
	 * request param pro podporu více formátů, pokud chceme výstup jako PDF, tak se předá _sablona
	 * 
	 * @param request
	 * @param response
	 * @param format
	 * @return
	 * @throws Exception
	 */
	@RequestMapping("/administrace/data.do/Results.{format}")
	protected ModelAndView export(										  				  	 
				HttpServletRequest request,
                HttpServletResponse response, 
                @RequestBody(required=false)  String payload,
                @PathVariable("format")  String format
                )
    throws Exception {
		
		
		SmartClientRequest smartClientRequest = new SmartClientRequest();
		HashMap predaneAtributy = new HashMap();
		List<List<Map<String,?>>> operations = new ArrayList();
		ScDataService scDataService = zpracujVstup(request, payload, smartClientRequest, operations, predaneAtributy);
		
		String cesta = request.getSession().getServletContext().getRealPath("/");
		Map vysledek = null;
				
		// A transaction payload is not exported, so vysledek stays null and the view gets null
		// under "parametry".
		if (operations.isEmpty()) {
			vysledek = scDataService.export(smartClientRequest, predaneAtributy, cesta);
		}
		
		ModelAndView model = new ModelAndView();				
		
		model.addObject("parametry", vysledek);
		
		// Only "pdf", in any letter case, sets a view here; other formats return a model with no
		// explicit view.
		if (format.equalsIgnoreCase("pdf")) {
			response.setContentType("application/pdf");
			model.setView(new ScPdfView());
		} 
		
		return model;
		
	}
	
	/**
	 * Zpracuje vstupní požadavek
	 * 
	 * @param request
	 * @param payload, pokud je použito transakčné zpracování
	 * @param smartClientRequest - struktura, která se předá službě
	 * @param operations - prázdný seznam, který se naplní operacemi z transakčního zpracování neboli frontou operací
	 * @param predaneAtributy - hashmapa, která obsahuje parametry, které se mají uložit
	 * @return službu, kterou má použít, buď specifickou pro danou třídu, nebo univerzální scDataService
	 *  
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected ScDataService zpracujVstup(HttpServletRequest request,
                 @RequestBody(required=false)  String payload,
                 SmartClientRequest smartClientRequest, List<List<Map<String,?>>> operations, HashMap predaneAtributy) throws Exception {
		
		// Stays null unless the body is parsed below.
		HashMap<String, Object> props = null;

		String contentType = request.getContentType();

		// The match is exact apart from case, so a content type with a charset suffix such as
		// "text/xml; charset=UTF-8" skips the body; the body itself is read as JSON by Jackson.
		if (contentType != null && contentType.equalsIgnoreCase("text/xml")) {
			if ( payload != null) {
				ObjectMapper objectMapper = new ObjectMapper();
				
				props = objectMapper.readValue(payload,
						new TypeReference<HashMap<String, Object>>() {
						});
				
				// Expected body shape is {"transaction": {"operations": [ {...}, ... ]}}; a
				// missing transaction or operations key leaves the operations list empty.
				Map<String, Object> transactionMap = (Map<String, Object>) props.get("transaction");
				if (transactionMap != null) {
					List<Object> operationsList = (List<Object>) transactionMap.get("operations");
					if (operationsList != null) {
					
						Iterator iterator = operationsList.iterator();
						while (iterator.hasNext()) {
							HashMap<String, String> predaneAtributy2 = new HashMap<>();
							HashMap<String, Object> pomocneAtributy2 = new HashMap<>();
							Map<String,Object> operationMap = (Map<String,Object>) iterator.next();
							for (Iterator<String> iterator2 = operationMap.keySet().iterator() ; iterator2.hasNext();) {
								String name = iterator2.next();
								Object value = operationMap.get(name);
								// Names starting with _ or isc_ keep their parsed object; all
								// other values go through String.valueOf, so a JSON null becomes
								// the text "null".
								if (name.startsWith("_") || name.startsWith("isc_"))
									pomocneAtributy2.put(name, value);
								else
									predaneAtributy2.put(name, String.valueOf(value));				
							}
							List<Map<String,?>> dvojice = new ArrayList(2);
							dvojice.add(0, predaneAtributy2);
							dvojice.add(1, pomocneAtributy2);
							operations.add(dvojice);
						}
					}
				}
	
			}
		}

		// This parameter pass runs for every request, also after a transaction body was parsed,
		// and fills predaneAtributy plus the control map used for the bean.
		Enumeration enumer = request.getParameterNames();
		String name = null, value = null;
		
		HashMap pomocneAtributy = new HashMap();
		
		// zde by bylo možno iterovat přes pole, také metoda getParameterValues, kterou
		// vrátí více parametrů... 
		if (logger.isDebugEnabled()) {
			logger.debug("encoding: " + request.getCharacterEncoding());
		}
		
		// Absent property keeps re-encoding on; Boolean.valueOf is true only for "true" in any
		// case, so any other text also keeps it on.
		String dontEncodeGetParametersS = env.getProperty("dontEncodeGetParameters");
		boolean encodeGetParameters = true;
		if (dontEncodeGetParametersS != null) {
			encodeGetParameters = !Boolean.valueOf(dontEncodeGetParametersS);
		}		
		
		while (enumer.hasMoreElements()) {
			name = (String) enumer.nextElement();
			
			if (logger.isDebugEnabled()) {
				logger.debug("name před: " + name + ", hodnota před: " + request.getParameter(name));
			}
			
			// For GET the value is re-read as UTF-8 from its ISO-8859-1 bytes, so "Ã©" becomes
			// "é"; POST values are taken as the container decoded them.
			if (request.getMethod().equalsIgnoreCase("GET") && encodeGetParameters)
				value = new String(request.getParameter(name).getBytes("ISO-8859-1"), "UTF-8");
			else
				value = request.getParameter(name);
			
			if (logger.isDebugEnabled()) {
				logger.debug("name po: " + name + ", hodnota po: " + value);
			}
			// With several values for one name they are joined by commas from getParameterValues,
			// e.g. ids=1&ids=2 gives "1,2"; the joined form skips the GET re-encoding above.
			String hodnota = value;	// toto kvůli poli, pak v toString by bylo ['a','b','c'], ted je to předáno jako hodnoty oddělené čárkou
			String [] multipleParameter = request.getParameterValues(name);
			if (multipleParameter.length > 1) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < multipleParameter.length; i++) {
					if (i > 0) {
						sb.append(',');
					}
					sb.append(multipleParameter[i]);
				}
				hodnota = sb.toString();
			}
			
			// přidání potřebných atributů, dále pak předání hashmappě s entitami...
			if (name.startsWith("_") || name.startsWith("isc_") || name.equalsIgnoreCase("download_filename"))
				pomocneAtributy.put(name, hodnota);
			else
				predaneAtributy.put(name, hodnota);
		}

		// Control attributes are set on SmartClientRequest by property name, which is how _class
		// reaches get_class below.
		BeanUtils.copyProperties(smartClientRequest, pomocneAtributy);

		// Keeps the text after the last dot: "a.b.Osoba" gives "Osoba", and a value without a dot
		// is kept whole because lastIndexOf returns -1.
		String className = smartClientRequest.get_class().substring(smartClientRequest.get_class().lastIndexOf('.') + 1);
		
		ScDataService scDataService = null;
		Class tridaSluzby = null;
		try {
			// For "Osoba" this looks for cz.brireno.smartclient.service.ScDataOsobaService.
			tridaSluzby = Class.forName("cz.brireno.smartclient.service." + "ScData" + className + "Service");
		} catch (ClassNotFoundException e2) {
			tridaSluzby = null;
		}
		// vhodná služba pro danou třídu nebo univerzální
		if (tridaSluzby != null)
			scDataService = (ScDataService)applicationContext.getBean(tridaSluzby);
		else
			scDataService = (ScDataService)applicationContext.getBean("scDataService");
		
		return scDataService;
	}

}
