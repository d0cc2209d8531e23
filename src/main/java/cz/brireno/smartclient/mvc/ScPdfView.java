/*
 * Spring view that turns the "seznam" list from the model's "parametry" map into a PDF using the
 * JasperReports template named by the _sablona request parameter. The .jrxml source from
 * WEB-INF/jasper is compiled into a .jasper file in the JVM temp folder when that file is missing
 * or older than the source. The compiled report is then loaded, filled from the list as a bean
 * collection and streamed as the attachment Results.pdf. Both file paths are checked to stay
 * inside their folders before anything is compiled or loaded.
 */
package cz.brireno.smartclient.mvc;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.springframework.web.servlet.view.AbstractView;

public class ScPdfView extends AbstractView {

	protected void renderMergedOutputModel(
			Map<String, Object> model,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {
		
        Map<String, Object> parametry = (Map) model.get("parametry");

        String sablona = request.getParameter("_sablona");
		
		// Each element is a bean whose properties feed the report fields by name.
		List<Object> seznam = (List<Object>) parametry.get("seznam");
		
		String cesta = request.getServletContext().getRealPath("/") + File.separator;
        // The compiled-template cache lives in the JVM temp folder, so it is shared by every
        // request using the same template name.
        String cestaPrelozena = System.getProperty("java.io.tmpdir");

		File xmlSablona = new File(cesta + "WEB-INF/jasper/" + sablona + ".jrxml");
		File prelozenaSablona = new File(cestaPrelozena + File.separator + sablona + ".jasper");
		// A name such as "../x" resolves outside the folder and ends the request with
		// IllegalArgumentException before any compile.
		overUmisteni(xmlSablona, new File(cesta + "WEB-INF/jasper/"));
		overUmisteni(prelozenaSablona, new File(cestaPrelozena));
		
		// přeloženou šablonu porovnávám podle časového razítka, pokud je šablona novější, tak přeložím...
		
		if(!prelozenaSablona.exists() || (prelozenaSablona.lastModified() <xmlSablona.lastModified())) {
			JasperCompileManager.compileReportToFile(
					xmlSablona.getAbsolutePath(),
					prelozenaSablona.getAbsolutePath());      	
		}

        JasperReport jasReport = (JasperReport) JRLoader.loadObject(prelozenaSablona);
        // No report parameters are passed; the null map means the report gets only the data
        // source.
        JasperPrint jasPrint = JasperFillManager.fillReport(
          jasReport, null, new JRBeanCollectionDataSource(seznam));

		// vykreslení PDF výstupu
        ServletOutputStream sos = response.getOutputStream();

		// Headers are set before the export writes anything, so they still reach the response.
		response.setContentType("application/pdf");
		response.setHeader("content-disposition", "attachment; filename=Results.pdf");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Connection", "Keep-Alive");
		response.setHeader("Pragma", "no-cache");
		JasperExportManager.exportReportToPdfStream(jasPrint,sos);
 	}

	/**
	 * Compares canonical paths, which resolves ".." and symbolic links before the prefix check.
	 */
	private static void overUmisteni(File soubor, File slozka) throws IOException {
		String zaklad = slozka.getCanonicalPath();
		if (!zaklad.endsWith(File.separator)) {
			// The trailing separator makes the prefix match whole folder names only, so
			// /tmp/jasper2/x is not taken as inside /tmp/jasper.
			zaklad = zaklad + File.separator;
		}
		if (!soubor.getCanonicalPath().startsWith(zaklad)) {
			throw new IllegalArgumentException("Neplatná šablona");
		}
	}
}
