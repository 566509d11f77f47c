/*
 * Builds an XML report data source from an XML byte buffer, a root path and a field-to-path map.
 * The caller must set these before createDatasource runs. Number and date patterns from the web
 * service factory parameters are applied first. The XML query executer patterns, locale and time
 * zone are applied after them, so they win when both are present. close releases the most recently
 * created source.
 */
package com.brirenex.webservice.data.xml;

import com.brirenex.webservice.data.query.IWSDataSource;
import com.brirenex.webservice.data.query.IWSQueryExecuterWrapper;
import com.brirenex.webservice.data.query.WebServiceQueryExecuterFactory;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.query.JsonQueryExecuter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XmlQueryExecuterWrapper extends JsonQueryExecuter implements IWSQueryExecuterWrapper {

	protected final Log logger = LogFactory.getLog(XmlQueryExecuterWrapper.class);
	/**
	 * Holds the most recently built source so that close can release it.
	 */
	private WSXmlDataSource datasource;

	/**
	 * Maps field names to paths and is passed unchanged to each new WSXmlDataSource.
	 */
	private Map<String, String> fieldPathMap;
	
	private ByteArrayOutputStream xmlInputStream;
	
	private String rootPath;

	public XmlQueryExecuterWrapper(JasperReportsContext jasperReportsContext,
			JRDataset dataset, Map<String, ? extends JRValueParameter> parametersMap) {
		super(jasperReportsContext, dataset, parametersMap);
	}

	/**
	 * @see net.sf.jasperreports.engine.query.JRQueryExecuter#createDatasource()
	 */
	@Override
	public IWSDataSource createDatasource() throws JRException {
		// With no buffer, no source is built and the method returns the field's current value,
		// which is null if no source was ever created.
		if (xmlInputStream != null) {
			datasource = new WSXmlDataSource(
					xmlInputStream, getRootPath(), getFieldPathMap());

			// The true flag lets a missing parameter come back as null, hence the null checks.
			JRValueParameter parameter = getValueParameter(WebServiceQueryExecuterFactory.NUMBER_PATTERN_NAME, true);
			if (parameter != null && parameter.getValue() != null) {
				datasource.setNumberPattern(parameter.getValue().toString());
			}
			
			parameter = getValueParameter(WebServiceQueryExecuterFactory.DATE_PATTERN_NAME, true);
			if (parameter != null && parameter.getValue() != null) {
				datasource.setDatePattern(parameter.getValue().toString());
			}
		} else if (logger.isWarnEnabled()) {
			logger.warn("No XML source was provided.");
		}
		
		// Runs after the factory patterns, so a set XML_DATE_PATTERN replaces a DATE_PATTERN_NAME
		// value.
		inheritedFromXMLQE(datasource);
		
		return datasource;
	}

	/**
	 * Applies the XML query executer patterns, locale and time zone to the data source.
	 */
	private void inheritedFromXMLQE(JRXmlDataSource datasource) {
		// Guards the case where no buffer was ever supplied.
		if (datasource != null){
			String dateFormatPattern = getStringParameterOrProperty("XML_DATE_PATTERN");
			if (dateFormatPattern != null) {
				datasource.setDatePattern(dateFormatPattern);
			}

			String numberFormatPattern = getStringParameterOrProperty("XML_NUMBER_PATTERN");
			if (numberFormatPattern != null) {
				datasource.setNumberPattern(numberFormatPattern);
			}

			// A value of another type here throws ClassCastException.
			Locale xmlLocale = (Locale) getParameterValue("XML_LOCALE", true);
			if (xmlLocale != null) {
				datasource.setLocale(xmlLocale);
			}

			TimeZone xmlTimeZone = (TimeZone) getParameterValue("XML_TIME_ZONE", true);
			if (xmlTimeZone != null) {
				datasource.setTimeZone(xmlTimeZone);
			}
		}
	}

	@Override
	public void close() {
		// Allows close before any source exists.
		if (datasource != null) {
			datasource.close();
		}
	}

	public Map<String, String> getFieldPathMap() {
		return fieldPathMap;
	}

	public void setFieldPathMap(Map<String, String> fieldPathMap) {
		this.fieldPathMap = fieldPathMap;
	}

	public String getRootPath() {
		// Null or "" yields "/", while "/orders/order" passes through unchanged.
		return rootPath == null || rootPath.isEmpty() ? "/" : rootPath;
	}

	/**
	 * 'rootPath' setter
	 * 
	 * @param rootPath
	 */
	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public ByteArrayOutputStream getXmlInputStream() {
		return xmlInputStream;
	}

	public void setXmlInputStream(ByteArrayOutputStream xmlInputStream) {
		this.xmlInputStream = xmlInputStream;
	}
}
