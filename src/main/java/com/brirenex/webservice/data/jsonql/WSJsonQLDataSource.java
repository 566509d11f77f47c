/*
 * Provides JSONQL rows over a JSON document parsed from an in-memory byte buffer, resolving each
 * report field through a map from field name to JSONQL expression. Row iteration comes from
 * JsonQLDataSource, and getFieldValue reads that class's current node and query executer by
 * reflection to evaluate the mapped expression. The buffer is kept so that each clone re-parses it
 * into an independent source, optionally with a new select expression or field map, and carries
 * over the number and date patterns.
 */
package com.brirenex.webservice.data.jsonql;

import com.fasterxml.jackson.databind.JsonNode;
import com.brirenex.webservice.data.query.IWSDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JsonQLDataSource;
import net.sf.jasperreports.engine.json.JRJsonNode;
import net.sf.jasperreports.engine.util.JsonUtil;
import net.sf.jasperreports.engine.util.json.JsonQLExecuter;

public class WSJsonQLDataSource extends JsonQLDataSource implements IWSDataSource{
	/**
	 * Reflected superclass fields, looked up on first use and reused afterwards.
	 */
	private Field currentNodeField = null;
	private Field jsonQLExecuterField = null;
	private String selectExpression;
	private ByteArrayOutputStream jsonStream;
	private Map<String, String> fieldPathMapper ;
	private JRJsonNode root;
	
	
	/**
	 * toByteArray copies the buffer contents, so the caller's stream is left intact and can be
	 * parsed again by clones. Any parse failure is rethrown as JRException, but the stream must
	 * not be null because toByteArray runs outside the try.
	 */
	protected static JsonNode convertStreamIntoTree(ByteArrayOutputStream jsonStream) throws JRException {
		ByteArrayInputStream inStream = new ByteArrayInputStream(jsonStream.toByteArray());
			JsonNode node;
			try {
				node = JsonUtil.parseJson(inStream);
			} catch (Exception ex) {
				throw new JRException(ex);
			} finally {
				try {
					if (inStream != null) {
						inStream.close();
					}
				} catch (IOException e) {
				}
			}
		return node;
	}

	public WSJsonQLDataSource(ByteArrayOutputStream jsonStream, String selectExpression,
			Map<String, String> fieldPathMapper) throws JRException {
		this(new JRJsonNode(null, convertStreamIntoTree(jsonStream)), selectExpression, fieldPathMapper);
		// Stored after delegation because the protected constructor takes a parsed node rather
		// than the buffer, and every clone method re-parses this field.
		this.jsonStream = jsonStream;
	}

	protected WSJsonQLDataSource(JRJsonNode root, String selectExpression, Map<String, String> fieldPathMapper) throws JRException {
		super(root, selectExpression);
		this.fieldPathMapper = fieldPathMapper;
		this.selectExpression = selectExpression;
		this.root = root;
	}

	
	/**
	 * Fields are looked up by name in the mapper, so a field with no entry yields null.
	 */
	protected String getExpressionValue(JRField jrField) {
		return fieldPathMapper.get(jrField.getName());
	}

	@Override
	public Object getFieldValue(JRField jrField) throws JRException {
		// Null before the first row is reached or when the reflective read fails.
		JRJsonNode currentJsonNode = getCurrentNode();
		if (currentJsonNode == null)
		{
			return null;
		}

		String expression = getExpressionValue(jrField);
		if (expression == null || expression.length() == 0)
		{
			return null;
		}

		// The current row node and the document root are both handed to the executer along with
		// the expression.
		JRJsonNode selectedNode = getQueryExecuter().selectNode(currentJsonNode, root, expression);
		if (selectedNode != null)
		{
			return getConvertedValue(selectedNode, jrField);
		}
		return null;
	}
	
	protected JRJsonNode getCurrentNode()
	{
		// Any reflection failure is printed and turns into null, which makes getFieldValue return
		// null for every field.
		try {
			if(currentNodeField == null) {
				currentNodeField = JsonQLDataSource.class.getDeclaredField("currentJsonNode");
				currentNodeField.setAccessible(true);
			}
			return (JRJsonNode)currentNodeField.get(this);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
	
	protected JsonQLExecuter getQueryExecuter()
	{
		try {
			if (jsonQLExecuterField == null)
			{
				jsonQLExecuterField = JsonQLDataSource.class.getDeclaredField("jsonQLExecuter");
				jsonQLExecuterField.setAccessible(true);
			}
			return (JsonQLExecuter)jsonQLExecuterField.get(this);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public IWSDataSource clone() {
		try {
			WSJsonQLDataSource clone = new WSJsonQLDataSource(jsonStream, selectExpression, fieldPathMapper);
			clone.setNumberPattern(getNumberPattern());
			clone.setDatePattern(getDatePattern());
			return clone;
		} catch (JRException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public IWSDataSource clone(String basePath,
			Map<String, String> fieldExpressionMap) {
		try {
			// Same parse as the other clones, but with the given base path as select expression
			// and the given field map.
			WSJsonQLDataSource clone = new WSJsonQLDataSource(jsonStream, basePath, fieldExpressionMap);
			clone.setNumberPattern(getNumberPattern());
			clone.setDatePattern(getDatePattern());
			return clone;
		} catch (JRException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public IWSDataSource clone(String basePath) {
		try {
			WSJsonQLDataSource clone = new WSJsonQLDataSource(jsonStream, basePath, fieldPathMapper);
			clone.setNumberPattern(getNumberPattern());
			clone.setDatePattern(getDatePattern());
			return clone;
		} catch (JRException e) {
			e.printStackTrace();
		}
		return null;
	}

}
