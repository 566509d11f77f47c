/*
 * Creates a WebServiceQueryExecuter for each dataset query and declares the five built-in report
 * parameters (uriKey, authTypeKey, authParametersKey, languageKey, verbKey) that the executer's
 * constructor reads to pick the service URI, authentication, HTTP verb and response language.
 */
package com.brirenex.webservice.data.query;

import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.query.QueryExecuterFactory;

public class WebServiceQueryExecuterFactory implements QueryExecuterFactory {

	public static final String DATE_PATTERN_NAME = "REPORT_DATE_FIELDS_PATTERN";
	public static final String NUMBER_PATTERN_NAME = "REPORT_NUMBER_FIELDS_PATTERN";

	@Override
	public JRQueryExecuter createQueryExecuter(
			JasperReportsContext jasperReportsContext, JRDataset dataset,
			Map<String, ? extends JRValueParameter> parameters)
			throws JRException {
		return new WebServiceQueryExecuter(jasperReportsContext, dataset, parameters);
	}

	@Override
	public Object[] getBuiltinParameters()
	{
		// The array alternates a parameter name with its class name, so ten slots hold five
		// parameters: index 2k is the name and 2k+1 its type.
		Object[] builtInParameters = new Object[10];
		builtInParameters[0] = "uriKey";
		builtInParameters[1] = String.class.getName();
		
		builtInParameters[2] = "authTypeKey";
		builtInParameters[3] = String.class.getName();
		
		builtInParameters[4] = "authParametersKey";
		// Declared as Object because the executer casts this value to a HashMap of strings, just
		// as it casts the language value to LanguageType, and neither is a String.
		builtInParameters[5] = Object.class.getName();
		
		builtInParameters[6] = "languageKey";
		builtInParameters[7] = Object.class.getName();
		
		builtInParameters[8] = "verbKey";
		builtInParameters[9] = Object.class.getName();
		
		return builtInParameters;
	}

	@Override
	public boolean supportsQueryParameterType(String queryParameterType) {
		// Every type is accepted, so the engine never rejects a query parameter of this language
		// because of its type.
		return true;
	}

	@Override
	public WebServiceQueryExecuter createQueryExecuter(JRDataset dataset, Map<String, ? extends JRValueParameter> parameters) throws JRException {//NOPMD
		// This overload takes no context and falls back to the default JasperReports context.
		return new WebServiceQueryExecuter(DefaultJasperReportsContext.getInstance(), dataset, parameters);
	}
}
