package com.brirenex.webservice.data.query.exception;

import com.brirenex.webservice.data.enumerations.LanguageType;
import com.brirenex.webservice.data.util.WsResponse;

import net.sf.jasperreports.engine.JRException;

/**
 * The web service response could not be read in the report's language. The message shows the
 * response, so the report author sees what the server sent.
 */
public class JRParseException extends JRException {

	private static final long serialVersionUID = 1L;

	public JRParseException(JRException cause, LanguageType language, WsResponse response) {
		super("The " + language + " response could not be read: " + cause.getMessage()
				+ "\nResponse:\n" + response, cause);
	}
}
