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
	 * A null or blank query yields an empty WebServiceQuery, never null. Unparsable text is logged
	 * and refused with an IllegalArgumentException, so no service is called for it.
	 */
	public static WebServiceQuery parseQuery(String query) {
		if(query != null && !query.trim().isEmpty()) {
			try {
				return mapper.readValue(query, WebServiceQuery.class);
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(query, e);
				throw new IllegalArgumentException("The WebServiceQuery text could not be read: " + e.getMessage(), e);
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
