package com.brirenex.webservice.data.query.definition;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The query text of a WebServiceQuery report, as Jackson reads and writes it. A new query holds
 * empty options and empty maps.
 */
public class WebServiceQuery {

	private WebServiceQueryOptions options = new WebServiceQueryOptions();
	// The request body, sent for POST and PUT
	private String queryData;
	private Map<String, String> headersMap = new HashMap<String, String>();
	private Map<String, String> getParameters = new HashMap<String, String>();
	// Report field name to its path in the response
	private Map<String, String> fieldsMap = new HashMap<String, String>();

	public WebServiceQueryOptions getOptions() {
		return options;
	}

	public void setOptions(WebServiceQueryOptions options) {
		this.options = options;
	}

	public String getQueryData() {
		return queryData;
	}

	public void setQueryData(String queryData) {
		this.queryData = queryData;
	}

	public Map<String, String> getHeadersMap() {
		return headersMap;
	}

	public void setHeadersMap(Map<String, String> headersMap) {
		this.headersMap = headersMap;
	}

	@JsonProperty("GETParameters")
	public Map<String, String> getGETParameters() {
		return getParameters;
	}

	public void setGETParameters(Map<String, String> getParameters) {
		this.getParameters = getParameters;
	}

	public Map<String, String> getFieldsMap() {
		return fieldsMap;
	}

	public void setFieldsMap(Map<String, String> fieldsMap) {
		this.fieldsMap = fieldsMap;
	}
}
