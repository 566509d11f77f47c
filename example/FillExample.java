import com.brirenex.webservice.data.enumerations.LanguageType;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

/**
 * Fills example/records.jrxml from a web service and prints its rows as CSV.
 * Arguments: uri verb authType authParameters language, where authParameters is
 * "username:password" or "" and language is JSON, XML or JSONQL.
 */
public class FillExample {

	public static void main(String[] args) throws Exception {
		JasperReport report = JasperCompileManager.compileReport("example/records.jrxml");

		HashMap<String, String> authParameters = new HashMap<String, String>();
		String[] credentials = args[3].split(":", 2);
		if (credentials.length == 2) {
			authParameters.put("username", credentials[0]);
			authParameters.put("password", credentials[1]);
		}
		// The map must be mutable: the query executer puts its data source into it
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("uriKey", args[0]);
		parameters.put("verbKey", args[1]);
		parameters.put("authTypeKey", args[2]);
		parameters.put("authParametersKey", authParameters);
		parameters.put("languageKey", LanguageType.valueOf(args[4]));
		JasperPrint print = JasperFillManager.fillReport(report, parameters);

		JRCsvExporter exporter = new JRCsvExporter();
		exporter.setExporterInput(new SimpleExporterInput(print));
		exporter.setExporterOutput(new SimpleWriterExporterOutput(System.out));
		exporter.exportReport();
	}
}
