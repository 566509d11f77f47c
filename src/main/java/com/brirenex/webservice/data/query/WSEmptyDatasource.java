/*
 * Empty data source meeting the IWSDataSource contract: every clone is a fresh default empty
 * source whatever path or mapping is passed, and the pattern setters do nothing.
 */
package com.brirenex.webservice.data.query;

import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;

public class WSEmptyDatasource extends JREmptyDataSource implements IWSDataSource{

	@Override
	public IWSDataSource clone() {
		return new WSEmptyDatasource();
	}

	@Override
	public IWSDataSource clone(String basePath, Map<String, String> fieldExpressionMap) {
		return new WSEmptyDatasource();
	}

	@Override
	public IWSDataSource clone(String basePath) {
		return new WSEmptyDatasource();
	}

	@Override
	public void setNumberPattern(String numberPattern) {
	}

	@Override
	public void setDatePattern(String datePattern) {
	}

}
