/*
 * Data source that can be re-created at another base path or field mapping, and takes number and
 * date patterns.
 */
package com.brirenex.webservice.data.query;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

public interface IWSDataSource extends JRDataSource {

	IWSDataSource clone();

	IWSDataSource clone(String basePath, Map<String, String> fieldExpressionMap);

	IWSDataSource clone(String basePath);

	void setNumberPattern(String numberPattern);

	void setDatePattern(String datePattern);

}
