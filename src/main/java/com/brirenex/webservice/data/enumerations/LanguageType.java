package com.brirenex.webservice.data.enumerations;

/**
 * The languages a web service response can be read in, passed to the report as "languageKey".
 */
public enum LanguageType {
	JSON, XML, JSONQL
}
