/*
 * Registers the web service query executer bundle as a JasperReports extension.
 */
package com.brirenex.webservice.data.query;

import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.query.JRQueryExecuterFactoryBundle;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;
import net.sf.jasperreports.extensions.SingletonExtensionRegistry;

/**
 * Hands the WebServiceQuery language to JasperReports, named in jasperreports_extension.properties.
 */
public class WebServiceExtensionsRegistryFactory implements ExtensionsRegistryFactory {

	@Override
	public ExtensionsRegistry createRegistry(String registryId, JRPropertiesMap properties) {
		// registryId and properties are ignored: every call returns a registry holding only the
		// bundle's shared instance, under JRQueryExecuterFactoryBundle.
		return new SingletonExtensionRegistry<JRQueryExecuterFactoryBundle>(
				JRQueryExecuterFactoryBundle.class, WebServiceQueryExecuterFactoryBundle.getInstance());
	}
}
