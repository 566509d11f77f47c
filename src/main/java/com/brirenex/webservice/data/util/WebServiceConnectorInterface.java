/*
 * The contract for the call that fetches a web service response; each VerbType can carry its own
 * implementation.
 */
package com.brirenex.webservice.data.util;

import com.brirenex.webservice.data.enumerations.AuthType;
import com.brirenex.webservice.data.enumerations.VerbType;

import java.util.Map;

/**
 * Calls a web service and returns what it answered.
 */
public interface WebServiceConnectorInterface {

	/**
	 * The shown implementation throws on failure rather than returning an empty response.
	 */
	WsResponse callWS(String uri, String baseUrl, VerbType verb, AuthType auth,
			String contentType, String content, Map<String, String> authParameters,
			Map<String, String> headers, Map<String, String> getParameters) throws Exception;

}
