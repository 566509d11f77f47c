package com.brirenex.webservice.data.query;

import com.brirenex.webservice.data.enumerations.AuthType;
import com.brirenex.webservice.data.enumerations.LanguageType;
import com.brirenex.webservice.data.enumerations.VerbType;
import com.brirenex.webservice.data.json.JsonQueryExecuterWrapper;
import com.brirenex.webservice.data.jsonql.JsonQLQueryExecuterWrapper;
import com.brirenex.webservice.data.query.definition.WebServiceQuery;
import com.brirenex.webservice.data.query.exception.JRParseException;
import com.brirenex.webservice.data.util.WebServiceConnector;
import com.brirenex.webservice.data.util.WebServiceConnectorInterface;
import com.brirenex.webservice.data.util.WsResponse;
import com.brirenex.webservice.data.xml.XmlQueryExecuterWrapper;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.JRAbstractQueryExecuter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebServiceQueryExecuter extends JRAbstractQueryExecuter {

	protected static final Log logger = LogFactory
			.getLog(WebServiceQueryExecuter.class);

	public static final String CANONICAL_LANGUAGE = "WebServiceQuery";

	// This field contains the response as read from the server
	private WsResponse wsResponse;
	// This field contains the parsed webservice query
	private WebServiceQuery webServiceQuery;
	// This field contains the WebService URI
	private String wsURI;
	// This field contains the output language of the result string
	private LanguageType langType;
	// This field contains the verb used to get the WebService response
	private VerbType verbType;
	// This field contains the auth type used to get the WebService response
	private AuthType authType;
	// This field contains the auth parameters used to get the WebService
	// response
	private HashMap<String, String> authParameters;

	// The internal query executer
	private IWSQueryExecuterWrapper internalQueryExecutor;

	// The report parameters
	private Map<String, ? extends JRValueParameter> parametersMap;

	public WebServiceQueryExecuter(JasperReportsContext jasperReportsContext,
			JRDataset dataset, Map<String, ? extends JRValueParameter> parameters) {
		super(jasperReportsContext, dataset, parameters);

		this.parametersMap = parameters;

		// Initialize the fields
		this.wsURI = (String) getParameterValue("uriKey", true);

		// These casts throw ClassCastException if the parameter holds another type; valueOf
		// receives null when the value is missing.
		String authTypeName = (String) getParameterValue("authTypeKey", true);
		this.authType = AuthType.valueOf(authTypeName, jasperReportsContext);

		String verbTypeName = (String) getParameterValue("verbKey", true);
		this.verbType = VerbType.valueOf(verbTypeName, jasperReportsContext);

		// This is an unchecked cast, so a map with other key or value types fails only when it is
		// read.
		this.authParameters = (HashMap<String, String>) getParameterValue(
				"authParametersKey", true);
		this.langType = (LanguageType) getParameterValue("languageKey", true);

		parseQuery();
	}

	@Override
	protected String getCanonicalQueryLanguage() {
		return CANONICAL_LANGUAGE;
	}

	@Override
	public String getQueryString() {
		return super.getQueryString();
	}

	@Override
	public IWSDataSource createDatasource() throws JRException {
		String queryString = getQueryString();

		// A blank query returns an empty source without calling the service, so webServiceQuery stays
		// null and close or cancel then find no internal executer.
		if (queryString == null || queryString.trim().isEmpty()) {
			return new WSEmptyDatasource();
		}

		// The query is parsed here rather than in the constructor, so the internal executer exists
		// only after createDatasource has run.
		this.webServiceQuery = WebServiceParser.parseQuery(queryString);

		String contentType = this.webServiceQuery.getOptions().getContentType();
		String content = this.webServiceQuery.getQueryData();
		String baseUrl = this.webServiceQuery.getOptions().getBaseUrl();
		Map<String, String> headerMap = this.webServiceQuery.getHeadersMap();
		Map<String, String> getParameters = this.webServiceQuery.getGETParameters();

		WebServiceConnectorInterface connector = null;

		//Check if we have an internal connector
		if (verbType != null && verbType.getConnector() != null) {
			connector = verbType.getConnector();
		} else {
			connector = new WebServiceConnector();
		}
		try {
			wsResponse = connector.callWS(this.wsURI, baseUrl,
					this.verbType, this.authType, contentType, content,
					this.authParameters, headerMap, getParameters);
		} catch (JRException ex) {
			// JRException passes through unchanged; any other failure from the call is wrapped so
			// callers see only JRException.
			throw ex;
		} catch (Exception ex) {
			throw new JRException(ex);
		}

		try {
			// This must follow callWS, because building the internal executer reads the stream
			// from wsResponse.
			IWSDataSource wrappedSource = this.getInternalQE().createDatasource();
			
			// Attach the created datasource to the "REPORT_CONNECTION" field
			// as report parameter
			JRValueParameter parameter = this.getValueParameter(JRParameter.REPORT_PARAMETERS_MAP, false);
			
			Map<String, Object> parametersMap = (Map<String, Object>)parameter.getValue();
			// Any REPORT_CONNECTION value already in the parameters map is replaced by the wrapped
			// source.
			parametersMap.put(JRParameter.REPORT_CONNECTION, wrappedSource);

			return wrappedSource;
		} catch (JRException ex) {
			// Failures from the internal executer carry the language and raw response so the parse
			// error can be reported against what the server returned.
			throw new JRParseException(ex, this.langType, wsResponse);
		} catch (Exception ex) {
			throw new JRException(ex);
		}
	}

	@Override
	public void close() {
		try {
			IWSQueryExecuterWrapper qe = this.getInternalQE();
			if (qe == null) {
				return;
			}
			
			qe.close();
		} catch (JRException e) {
			logger.error(e);
		}
	}

	@Override
	public boolean cancelQuery() throws JRException {
		IWSQueryExecuterWrapper qe = this.getInternalQE();
		if (qe == null) {
			return false;
		}
		
		return qe.cancelQuery();
	}

	/**
	 * Get the value of the parameter given the parameter name. This method is
	 * used to preprocess the query when there are requested any parameter
	 * replacement
	 * 
	 * @param parameterName
	 *            The name of the parameter whose value need to be returned
	 * @return The value of the parameter
	 */
	@Override
	protected String getParameterReplacement(String parameterName) {
		// A null parameter value becomes the text "null" in the query.
		return String.valueOf(getParameterValue(parameterName));
	}
	
	
	/**
	 * Get or lazy create the internal query executor
	 * @return The internal query executor for the webservice query executer
	 * @throws JRException
	 */
	protected IWSQueryExecuterWrapper getInternalQE() throws JRException {
		// If we do not have a parsed query and a response then we have no internal QE
		if (this.webServiceQuery == null || this.wsResponse == null) {
			return null;
		}

		// The executer is built once and reused, so later changes to langType or wsResponse have
		// no effect on it.
		if (this.internalQueryExecutor == null) {
			// Create the internal query executer for the response language
			// and assign to it the stream returned by the wsResponse

			if (this.langType == LanguageType.JSON) {
				JsonQueryExecuterWrapper jQe = new JsonQueryExecuterWrapper(this.getJasperReportsContext(), dataset,
						parametersMap);
				jQe.setFieldPathMap(this.webServiceQuery.getFieldsMap());
				// The response stream is handed to exactly one wrapper, chosen by language.
				jQe.setJsonInputStream(wsResponse.getOutputStream());
				jQe.setRootPath(this.webServiceQuery.getOptions().getRootPath());

				this.internalQueryExecutor = jQe;
			} 
			else if (this.langType == LanguageType.XML) {
				XmlQueryExecuterWrapper xmlQe = new XmlQueryExecuterWrapper(
						this.getJasperReportsContext(), dataset, parametersMap);
				xmlQe.setFieldPathMap(this.webServiceQuery.getFieldsMap());
				xmlQe.setXmlInputStream(wsResponse.getOutputStream());
				xmlQe.setRootPath(this.webServiceQuery.getOptions().getRootPath());

				this.internalQueryExecutor = xmlQe;
			}
			else if (this.langType == LanguageType.JSONQL) {
				JsonQLQueryExecuterWrapper jQe = new JsonQLQueryExecuterWrapper(this.getJasperReportsContext(), dataset,
						parametersMap);
				jQe.setFieldPathMap(this.webServiceQuery.getFieldsMap());
				jQe.setJsonInputStream(wsResponse.getOutputStream());
				jQe.setRootPath(this.webServiceQuery.getOptions().getRootPath());

				this.internalQueryExecutor = jQe;
			}
			else {
				// A null language usually means a subdataset without the parameters linked from
				// the main dataset.
				if (this.langType != null) {
					throw new JRException("Language " + this.langType.toString() + " is not supported");
				} else {
					throw new JRException("The language is null, if you are using a subdataset you need to connect " +
							"the parameters to the main dataset");
				}
				
			}
		}

		return this.internalQueryExecutor;
	}
}
