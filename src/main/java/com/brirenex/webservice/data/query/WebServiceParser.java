package com.brirenex.webservice.data.query;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirenex.webservice.data.query.definition.WebServiceQuery;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebServiceParser {

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final Log logger = LogFactory.getLog(WebServiceParser.class);

	/**
	 * A null, blank or unparsable query yields an empty WebServiceQuery, never null. Parse errors
	 * are only logged.
	 */
	public static WebServiceQuery parseQuery(String query) {
		if(query != null && !query.trim().isEmpty()) {
			try {
				return mapper.readValue(query, WebServiceQuery.class);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(query, e);
			}
		}
		return new WebServiceQuery();
	}

	/**
	 * Returns an empty string when serialization fails, so callers never get null.
	 */
	public static String generateQuery(WebServiceQuery query) {
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(query);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			logger.error(query, e);
		}
		return "";
	}

}
