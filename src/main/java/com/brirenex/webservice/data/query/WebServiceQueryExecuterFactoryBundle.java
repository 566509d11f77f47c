/*
 * Registers the WebServiceQuery language with JasperReports through one shared bundle instance;
 * asking for that language's factory returns a WebServiceQueryExecuterFactory kept in a singleton
 * cache, while any other language yields null.
 */
package com.brirenex.webservice.data.query;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.query.JRQueryExecuterFactoryBundle;
import net.sf.jasperreports.engine.query.QueryExecuterFactory;
import net.sf.jasperreports.engine.util.JRSingletonCache;

public class WebServiceQueryExecuterFactoryBundle implements JRQueryExecuterFactoryBundle{

	/**
	 * The cache builds the factory from its class name on the first request and returns that same
	 * instance afterwards.
	 */
	private static final JRSingletonCache<QueryExecuterFactory> cache =
			new JRSingletonCache<QueryExecuterFactory>(QueryExecuterFactory.class);

	private static final WebServiceQueryExecuterFactoryBundle instance = new WebServiceQueryExecuterFactoryBundle();
	private static final String[] languages = {WebServiceQueryExecuter.CANONICAL_LANGUAGE};

	private WebServiceQueryExecuterFactoryBundle() { }

	public static WebServiceQueryExecuterFactoryBundle getInstance()
	{
		return instance;
	}

	@Override
	public String[] getLanguages()
	{
		return languages;
	}

	@Override
	public QueryExecuterFactory getQueryExecuterFactory(String language) throws JRException //NOPMD
	{
		QueryExecuterFactory factory = null;
		if (WebServiceQueryExecuter.CANONICAL_LANGUAGE.equals(language))
		{
			factory = cache.getCachedInstance(WebServiceQueryExecuterFactory.class.getName());
		}
		// Null means this bundle does not handle the requested language.
		return factory;
	}
}
