/*
 * Builds a JSON data source over a response buffer the caller hands in, rather than over a source
 * the JSON query executer reads itself. The caller sets the buffer, root path and field path map
 * first. createDatasource then parses the buffer under the root path and applies the pattern
 * parameters, then the JSON properties, which take precedence. close releases the buffer after the
 * superclass has closed.
 */
package com.brirenex.webservice.data.json;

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
import net.sf.jasperreports.engine.data.JsonDataSource;
import net.sf.jasperreports.engine.query.JsonQueryExecuter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Query executer whose JSON comes from an in-memory buffer set by the caller. Field values are
 * found through fieldPathMap, keyed by field name.
 */
public class JsonQueryExecuterWrapper extends JsonQueryExecuter implements IWSQueryExecuterWrapper {

	protected final Log logger = LogFactory.getLog(JsonQueryExecuterWrapper.class);
	/**
	 * The source last built and returned by createDatasource; it stays null when no buffer was
	 * ever set.
	 */
	private WSJsonDataSource datasource;
	private Map<String, String> fieldPathMap;
	/**
	 * Set through setJsonInputStream before createDatasource; null means there is no response to
	 * parse.
	 */
	private ByteArrayOutputStream jsonInputStream = null;
	private String rootPath;

	public JsonQueryExecuterWrapper(JasperReportsContext jasperReportsContext, JRDataset dataset,
			Map<String, ? extends JRValueParameter> parametersMap) {
		super(jasperReportsContext, dataset, parametersMap);
	}

	@Override
	public IWSDataSource createDatasource() throws JRException {
		// Without a buffer only a warning is logged, and the datasource field is returned as it
		// stands, which is null on a first call.
		if (jsonInputStream != null) {
			datasource = new WSJsonDataSource(jsonInputStream, getRootPath(), getFieldPathMap());
			// The true flag lets an undeclared parameter come back as null. A declared one with no
			// value is skipped by the null check, so the source keeps its default pattern.
			JRValueParameter parameter = getValueParameter(WebServiceQueryExecuterFactory.NUMBER_PATTERN_NAME, true);
			if (parameter != null && parameter.getValue() != null) {
				datasource.setNumberPattern(parameter.getValue().toString());
			}
			parameter = getValueParameter(WebServiceQueryExecuterFactory.DATE_PATTERN_NAME, true);
			if (parameter != null && parameter.getValue() != null) {
				datasource.setDatePattern(parameter.getValue().toString());
			}
		} else if (logger.isWarnEnabled()) {
			logger.warn("No JSON source was provided.");
		}
		// Runs after the REPORT_*_FIELDS_PATTERN parameters, so the JSON date and number patterns
		// override them when present.
		inheritedFromJsonQE(datasource);
		return datasource;
	}

	private void inheritedFromJsonQE(JsonDataSource datasource) {
		if (datasource != null) {
			// Each property comes from a parameter of that name, else from the dataset's
			// properties; a null result leaves the earlier pattern in place.
			String datePattern = getStringParameterOrProperty("net.sf.jasperreports.json.date.pattern");
			if (datePattern != null) {
				datasource.setDatePattern(datePattern);
			}
			String numberPattern = getStringParameterOrProperty("net.sf.jasperreports.json.number.pattern");
			if (numberPattern != null) {
				datasource.setNumberPattern(numberPattern);
			}

			// An explicit Locale or TimeZone parameter wins over the code property.
			Locale locale = (Locale) getParameterValue("JSON_LOCALE", true);
			String localeCode = getStringParameterOrProperty("net.sf.jasperreports.json.locale.code");
			if (locale != null) {
				datasource.setLocale(locale);
			} else if (localeCode != null) {
				datasource.setLocale(localeCode);
			}
			TimeZone timeZone = (TimeZone) getParameterValue("JSON_TIME_ZONE", true);
			String timeZoneId = getStringParameterOrProperty("net.sf.jasperreports.json.timezone.id");
			if (timeZone != null) {
				datasource.setTimeZone(timeZone);
			} else if (timeZoneId != null) {
				datasource.setTimeZone(timeZoneId);
			}
		}
	}

	@Override
	public void close() {
		// The buffer is released after the superclass has closed.
		super.close();
		if (jsonInputStream != null) {
			try {
				jsonInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Dropping the reference sends a later createDatasource down the warning branch; data
			// sources already built keep their own reference for cloning.
			jsonInputStream = null;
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

	/**
	 * The buffer is not copied: the data source reads its bytes when built, and its clones read
	 * them again at clone time.
	 */
	public void setJsonInputStream(ByteArrayOutputStream jsonInputStream) {
		this.jsonInputStream = jsonInputStream;
	}
}
