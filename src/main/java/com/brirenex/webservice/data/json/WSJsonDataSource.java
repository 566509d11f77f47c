package com.brirenex.webservice.data.json;

import com.brirenex.webservice.data.query.IWSDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JsonDataSource;

/**
 * JSON data source that reads each field through a field-name-to-path map. It keeps the raw JSON
 * bytes so that clones can parse them again.
 */
public class WSJsonDataSource extends JsonDataSource implements IWSDataSource {
	private String selectExpression;
	private ByteArrayOutputStream jsonStream;
	private Map<String, String> fieldPathMapper;

	public WSJsonDataSource(ByteArrayOutputStream jsonStream, String selectExpression,
			Map<String, String> fieldPathMapper) throws JRException {
		super(new ByteArrayInputStream(jsonStream.toByteArray()), selectExpression);
		this.jsonStream = jsonStream;
		this.selectExpression = selectExpression;
		this.fieldPathMapper = fieldPathMapper;
	}

	/**
	 * Field names missing from the map give null, and getFieldValue then returns null.
	 */
	@Override
	protected String getFieldExpression(JRField jrField) {
		return fieldPathMapper.get(jrField.getName());
	}

	@Override
	public IWSDataSource clone() {
		return clone(selectExpression, fieldPathMapper);
	}

	@Override
	public IWSDataSource clone(String basePath) {
		return clone(basePath, fieldPathMapper);
	}

	/**
	 * Clones start from a fresh parse. Only the number and date patterns are copied.
	 */
	@Override
	public IWSDataSource clone(String basePath, Map<String, String> fieldExpressionMap) {
		try {
			WSJsonDataSource clone = new WSJsonDataSource(jsonStream, basePath, fieldExpressionMap);
			clone.setNumberPattern(getNumberPattern());
			clone.setDatePattern(getDatePattern());
			return clone;
		} catch (JRException e) {
			e.printStackTrace();
		}
		return null;
	}
}
