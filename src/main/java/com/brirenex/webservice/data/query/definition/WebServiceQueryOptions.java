package com.brirenex.webservice.data.query.definition;

/**
 * The "options" of a web service query: the path called under the service URI, the content type
 * of the request body and the path of the rows in the response.
 */
public class WebServiceQueryOptions {

	private String baseUrl;
	private String contentType;
	private String rootPath;

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
}
