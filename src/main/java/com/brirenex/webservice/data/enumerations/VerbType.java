package com.brirenex.webservice.data.enumerations;

import com.brirenex.webservice.data.util.WebServiceConnectorInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.sf.jasperreports.engine.JasperReportsContext;

/**
 * The HTTP verb of the web service call. Other jars can add verbs by registering VerbType
 * instances as JasperReports extensions, each with the connector that performs it.
 */
public class VerbType {

	public static final VerbType GET = new VerbType("GET", null);
	public static final VerbType POST = new VerbType("POST", null);
	public static final VerbType PUT = new VerbType("PUT", null);
	public static final VerbType DELETE = new VerbType("DELETE", null);

	private final String name;
	private final WebServiceConnectorInterface connector;

	public VerbType(String name, WebServiceConnectorInterface connector) {
		this.name = name;
		this.connector = connector;
	}

	public String getName() {
		return name;
	}

	/**
	 * The connector that performs this verb, null for the built-in verbs.
	 */
	public WebServiceConnectorInterface getConnector() {
		return connector;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Returns the built-in verb of that name, else the one registered as an extension in the
	 * context; null for a null name.
	 */
	public static VerbType valueOf(String name, JasperReportsContext context) {
		return lookup(name, VerbType.class, VerbType::getName, context, GET, POST, PUT, DELETE);
	}

	/**
	 * Finds a type by name among the built-in ones, then among the extensions of that class.
	 * 
	 * @throws IllegalArgumentException when no type has that name
	 */
	@SafeVarargs
	static <T> T lookup(String name, Class<T> type, Function<T, String> nameOf,
			JasperReportsContext context, T... builtIns) {
		if (name == null) {
			return null;
		}
		List<T> types = new ArrayList<T>(Arrays.asList(builtIns));
		if (context != null) {
			types.addAll(context.getExtensions(type));
		}
		for (T candidate : types) {
			if (name.equals(nameOf.apply(candidate))) {
				return candidate;
			}
		}
		throw new IllegalArgumentException("Unknown " + type.getSimpleName() + " " + name);
	}
}
