package com.brirenex.webservice.data.xml;

import com.brirenex.webservice.data.query.IWSDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

/**
 * XML data source that reads each field through a field-name-to-path map. It keeps the raw XML
 * bytes so that clones can parse them again.
 */
public class WSXmlDataSource extends JRXmlDataSource implements IWSDataSource {
	private String selectXPath;
	private ByteArrayOutputStream xmlStream;
	private Map<String, String> fieldPathMap;

	public WSXmlDataSource(ByteArrayOutputStream xmlStream, String selectXPath,
			Map<String, String> fieldPathMap) throws JRException {
		super(new ByteArrayInputStream(xmlStream.toByteArray()), selectXPath);
		this.xmlStream = xmlStream;
		this.selectXPath = selectXPath;
		this.fieldPathMap = fieldPathMap;
	}

	/**
	 * Field names missing from the map give null, and getFieldValue then returns null.
	 */
	@Override
	protected String getFieldExpression(JRField jrField) {
		return fieldPathMap.get(jrField.getName());
	}

	@Override
	public IWSDataSource clone() {
		return clone(selectXPath, fieldPathMap);
	}

	@Override
	public IWSDataSource clone(String basePath) {
		return clone(basePath, fieldPathMap);
	}

	/**
	 * Clones start from a fresh parse. Only the number and date patterns are copied.
	 */
	@Override
	public IWSDataSource clone(String basePath, Map<String, String> fieldExpressionMap) {
		try {
			WSXmlDataSource clone = new WSXmlDataSource(xmlStream, basePath, fieldExpressionMap);
			clone.setNumberPattern(getNumberPattern());
			clone.setDatePattern(getDatePattern());
			return clone;
		} catch (JRException e) {
			e.printStackTrace();
		}
		return null;
	}
}
