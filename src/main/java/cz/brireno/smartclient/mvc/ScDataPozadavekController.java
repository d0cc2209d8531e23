/*
 * Handles /administrace/sc-{sluzba}-pozadavek.do by reflection: the path variable names a service
 * class and the "metoda" request parameter names a public method on it that takes the
 * HttpServletRequest and returns a Map. The data, podtyp and polozky entries of that Map are
 * copied into "parametry" with typ "pozadavek" and rendered by ScView. Failures are not thrown;
 * they are reported in the model as typ "chyba" with the message under "chyba".
 */
package cz.brireno.smartclient.mvc;

import cz.brireno.smartclient.service.ScDataPozadavekService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller pro požadavky, jejichž výsledek nastaví do modelu
 *
 */
@Controller
public class ScDataPozadavekController {

	@Autowired
	private ApplicationContext applicationContext;
	
	@RequestMapping("/administrace/sc-{sluzba}-pozadavek.do")
	protected ModelAndView handle(
			@PathVariable String sluzba, 
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		response.setContentType("text/html;charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");

		ModelAndView model = new ModelAndView();
		model.setView(new ScView());

		Map parametry = new HashMap();
		try {
			ScDataPozadavekService scDataPozadavekService = null;
			
			// třída služby se odvodí z názvu služby v URL
			Class<?> tridaSluzby = Class.forName("cz.brireno.smartclient.service." + "Sc" + 
								sluzba.substring(0, 1).toUpperCase() + sluzba.substring(1) +  "PozadavekService");
			scDataPozadavekService = (ScDataPozadavekService) applicationContext.getBean(tridaSluzby);

			// Set before the call and overwritten with "chyba" if anything below throws.
			parametry.put("typ", "pozadavek");
			
			// volaná metoda služby se předává v parametru "metoda"
			Method method = scDataPozadavekService.getClass().getMethod(request.getParameter("metoda"), new Class[]{HttpServletRequest.class});
			Map vysledek = (Map)(method.invoke(scDataPozadavekService, request));			    

			// Only these three keys reach the view; any other entries in the service result are
			// dropped.
			parametry.put("data", vysledek.get("data"));
			parametry.put("podtyp", vysledek.get("podtyp"));
			parametry.put("polozky", vysledek.get("polozky"));
			
		} catch (InvocationTargetException e) {
			// Exceptions thrown by the service method arrive wrapped, so the wrapped exception's
			// message is reported, or "" when it has none.
			e.printStackTrace();
			parametry.put("typ", "chyba");
			if (e.getTargetException() != null) {
				parametry.put("chyba", e.getTargetException().getMessage() != null ? e.getTargetException().getMessage() : "");
			}
		} catch (Exception e) {
			// Covers an unknown class, a missing or ambiguous bean, a missing method and a non-Map
			// result.
			parametry.put("typ", "chyba");
			parametry.put("chyba", e.getMessage() != null ? e.getMessage() : "");
		}
		
		model.addObject("parametry", parametry);
		return model;
	}
}
