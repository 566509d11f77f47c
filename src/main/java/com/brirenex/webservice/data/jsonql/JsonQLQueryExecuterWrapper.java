/*
 * Runs a JSONQL data source over a JSON document held in memory as a byte buffer. Callers supply
 * the buffer through setJsonInputStream, along with a root path and a field-to-path map, before
 * calling createDatasource. createDatasource builds the data source from those three values, then
 * applies format patterns, locale and time zone from report parameters and properties. Closing the
 * executer drops the buffer, so a later createDatasource call builds nothing new.
 */
package com.brirenex.webservice.data.jsonql;

import com.brirenex.webservice.data.query.IWSDataSource;
import com.brirenex.webservice.data.query.IWSQueryExecuterWrapper;
import com.brirenex.webservice.data.query.WebServiceQueryExecuterFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.data.JsonQLDataSource;
import net.sf.jasperreports.engine.query.JsonQLQueryExecuter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonQLQueryExecuterWrapper extends JsonQLQueryExecuter implements IWSQueryExecuterWrapper {

	protected final Log logger = LogFactory.getLog(JsonQLQueryExecuterWrapper.class);
	/**
	 * Most recently built data source, which createDatasource returns.
	 */
	private WSJsonQLDataSource datasource;
	private Map<String, String> fieldPathMap;
	/**
	 * JSON document bytes; null until set, and null again after close.
	 */
	private ByteArrayOutputStream jsonInputStream = null;
	private String rootPath;
	
	public JsonQLQueryExecuterWrapper(JasperReportsContext jasperReportsContext, JRDataset dataset,
			Map<String, ? extends JRValueParameter> parametersMap) {
		super(jasperReportsContext, dataset, parametersMap);
	}

	@Override
	public IWSDataSource createDatasource() throws JRException {
		if(jsonInputStream != null) {
			datasource = new WSJsonQLDataSource(jsonInputStream,
					getRootPath(), 
					getFieldPathMap());
			// Number and date patterns from the web-service parameters are applied first; any
			// non-null JSON pattern properties applied later in inheritedFromJsonQE replace them.
			JRValueParameter parameter = getValueParameter(WebServiceQueryExecuterFactory.NUMBER_PATTERN_NAME, true);
			if (parameter != null && parameter.getValue() != null) {
				datasource.setNumberPattern(parameter.getValue().toString());
			}
			parameter = getValueParameter(WebServiceQueryExecuterFactory.DATE_PATTERN_NAME, true);
			if (parameter != null && parameter.getValue() != null) {
				datasource.setDatePattern(parameter.getValue().toString());
			}
		} else {
			// No new data source is built here; only a warning is logged.
			if(logger.isWarnEnabled()) logger.warn("No JSON source was provided.");
		}
		inheritedFromJsonQE(datasource);
		return datasource;
	}

	private void inheritedFromJsonQE(JsonQLDataSource datasource) {
		if (datasource != null) {
			String datePattern = this.getStringParameterOrProperty("net.sf.jasperreports.json.date.pattern");
			if (datePattern != null)
			{
				datasource.setDatePattern(datePattern);
			}

			String numberPattern = this.getStringParameterOrProperty("net.sf.jasperreports.json.number.pattern");
			if (numberPattern != null)
			{
				datasource.setNumberPattern(numberPattern);
			}

			// A Locale object passed as the JSON_LOCALE parameter takes precedence, and the locale
			// code property is read only when that parameter is null. The time zone below is
			// resolved in the same order.
			Locale locale = (Locale)this.getParameterValue("JSON_LOCALE", true);
			if (locale != null)
			{
				datasource.setLocale(locale);
			}
			else
			{
				String localeCode = this.getStringParameterOrProperty("net.sf.jasperreports.json.locale.code");
				if (localeCode != null)
				{
					datasource.setLocale(localeCode);
				}
			}

			TimeZone timeZone = (TimeZone)this.getParameterValue("JSON_TIME_ZONE", true);
			if (timeZone != null)
			{
				datasource.setTimeZone(timeZone);
			}
			else
			{
				String timeZoneId = this.getStringParameterOrProperty("net.sf.jasperreports.json.timezone.id");
				if (timeZoneId != null)
				{
					datasource.setTimeZone(timeZoneId);
				}
			}
		}		
	}

	
	
	@Override
	public void close() {
		super.close();
		closeStream();
	}

	/**
	 * Closing a ByteArrayOutputStream has no effect; setting the field to null is what marks the
	 * executer as having no document.
	 */
	protected void closeStream() {
		// make sure the input stream is closed
		if (jsonInputStream != null) {
			try {
				jsonInputStream.close();
				jsonInputStream = null;
			} catch (IOException e) {
				// ignore
				e.printStackTrace();
			}
		}
	}
	
	
	public Map<String, String> getFieldPathMap() {
		return fieldPathMap;
	}

	public void setFieldPathMap(Map<String, String> fieldPathMap) {
		this.fieldPathMap = fieldPathMap;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public ByteArrayOutputStream getJsonInputStream() {
		return jsonInputStream;
	}

	public void setJsonInputStream(ByteArrayOutputStream jsonInputStream) {
		// Any previous document is released before the new one is stored.
		closeStream();
		this.jsonInputStream = jsonInputStream;
	}
}
