package com.brirenex.webservice.data.enumerations;

import net.sf.jasperreports.engine.JasperReportsContext;

/**
 * The authentication of the web service call. Other jars can add types by registering AuthType
 * instances as JasperReports extensions.
 */
public class AuthType {

	public static final AuthType NONE = new AuthType("NONE");
	public static final AuthType BASIC = new AuthType("BASIC");

	private final String name;

	public AuthType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Returns the built-in type of that name, else the one registered as an extension in the
	 * context; null for a null name.
	 */
	public static AuthType valueOf(String name, JasperReportsContext context) {
		return VerbType.lookup(name, AuthType.class, AuthType::getName, context, NONE, BASIC);
	}
}
