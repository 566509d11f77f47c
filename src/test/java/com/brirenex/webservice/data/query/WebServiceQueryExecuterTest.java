package com.brirenex.webservice.data.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirenex.webservice.data.enumerations.LanguageType;
import com.brirenex.webservice.data.enumerations.VerbType;
import com.brirenex.webservice.data.query.definition.WebServiceQuery;
import com.brirenex.webservice.data.query.exception.JRParseException;
import com.brirenex.webservice.data.util.WsResponse;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Fills reports of language WebServiceQuery through JasperReports against a web service started
 * on 127.0.0.1.
 */
public class WebServiceQueryExecuterTest {

	/**
	 * Written with ' in place of " to stay readable; startServer and the language loops swap the
	 * quotes before sending. The amounts and dates need the report's patterns to parse.
	 */
	private static final String JSON = "{'people': [{'name': 'Ada', 'amount': '1,234.5', 'born': '10/12/2015'},"
			+ " {'name': 'Alan', 'amount': '7', 'born': '23/06/2012'}]}";
	private static final String XML = "<people><person><name>Ada</name><amount>1,234.5</amount><born>10/12/2015</born></person>"
			+ "<person><name>Alan</name><amount>7</amount><born>23/06/2012</born></person></people>";
	private static final String FIELDS = "'fieldsMap': {'name': 'name', 'amount': 'amount', 'born': 'born'}";
	/**
	 * Expected rows as name|amount|born: 1,234.5 read with #,##0.# gives 1234.5, and 10/12/2015
	 * read with dd/MM/yyyy prints as 2015-12-10.
	 */
	private static final List<String> ROWS = List.of("Ada|1234.5|2015-12-10", "Alan|7|2012-06-23");

	private HttpServer server;
	/**
	 * status and answer set the next reply, and the fields after them record the last request.
	 * method stays null when no request reached the server, since each test gets a new instance.
	 */
	private int status;
	private String answer;
	private String method;
	private String uri;
	private Headers headers;
	private String body;
	private Map<String, Object> parameters;
	/**
	 * Wraps the default context so a test can register extensions, such as a VerbType, without
	 * touching the global one.
	 */
	private SimpleJasperReportsContext context = new SimpleJasperReportsContext(DefaultJasperReportsContext.getInstance());

	@BeforeEach
	void startServer() throws Exception {
		status = 200;
		answer = JSON.replace('\'', '"');
		// Port 0 lets the system pick a free port, which is read back when uriKey is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			uri = exchange.getRequestURI().toString();
			headers = exchange.getRequestHeaders();
			// The body is read whole; a request without one records an empty string, as the DELETE
			// case expects.
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		parameters = new HashMap<String, Object>();
		parameters.put("uriKey", "http://127.0.0.1:" + server.getAddress().getPort());
		parameters.put("languageKey", LanguageType.JSON);
		// Values for the pattern parameters the report declares; one test removes them to check
		// the declared but empty case.
		parameters.put("REPORT_NUMBER_FIELDS_PATTERN", "#,##0.#");
		parameters.put("REPORT_DATE_FIELDS_PATTERN", "dd/MM/yyyy");
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	/**
	 * Compiles a report around the query, written with ' for ", fills it and returns its rows.
	 */
	private List<String> fill(String query) throws JRException {
		// The report prints one text field per detail row: name, amount and born joined by |, with
		// born as yyyy-MM-dd, or empty when null.
		String jrxml = "<jasperReport xmlns='http://jasperreports.sourceforge.net/jasperreports' name='t'"
				+ " pageWidth='400' pageHeight='800' columnWidth='400' leftMargin='0' rightMargin='0' topMargin='0' bottomMargin='0'>"
				+ "<parameter name='REPORT_NUMBER_FIELDS_PATTERN' class='java.lang.String'/>"
				+ "<parameter name='REPORT_DATE_FIELDS_PATTERN' class='java.lang.String'/>"
				+ "<parameter name='ID' class='java.lang.String'/>"
				+ "<queryString language='WebServiceQuery'><![CDATA[" + query.replace('\'', '"') + "]]></queryString>"
				+ "<field name='name' class='java.lang.String'/><field name='amount' class='java.math.BigDecimal'/>"
				+ "<field name='born' class='java.util.Date'/><detail><band height='20'><textField>"
				+ "<reportElement x='0' y='0' width='400' height='20'/><textFieldExpression><![CDATA[$F{name} + \"|\" + $F{amount}"
				+ " + \"|\" + ($F{born} == null ? \"\" : new java.text.SimpleDateFormat(\"yyyy-MM-dd\").format($F{born}))]]>"
				+ "</textFieldExpression></textField></band></detail></jasperReport>";
		// Filled through the test context, so extensions registered on it take part in the fill.
		JasperPrint print = JasperFillManager.getInstance(context).fill(JasperCompileManager.compileReport(
				new ByteArrayInputStream(jrxml.getBytes(StandardCharsets.UTF_8))), parameters);
		List<String> rows = new ArrayList<String>();
		for (JRPrintPage page : print.getPages()) {
			for (JRPrintElement element : page.getElements()) {
				// The detail text field is the only element the report prints, so each element is
				// one row.
				rows.add(((JRPrintText) element).getFullText());
			}
		}
		return rows;
	}

	/**
	 * Every message along the cause chain, so a test can look for what a failure says.
	 */
	private static String messages(Throwable error) {
		StringBuilder text = new StringBuilder();
		// A null message is appended as the text null.
		for (Throwable cause = error; cause != null; cause = cause.getCause()) {
			text.append(cause.getMessage()).append('\n');
		}
		return text.toString();
	}

	@Test
	void getSendsHeadersAndParametersAndFillsJsonRowsWithPatterns() throws Exception {
		// The GET parameter a b&c must arrive form-encoded, and the header must arrive unchanged.
		assertEquals(ROWS, fill("{'options': {'baseUrl': '/people', 'rootPath': 'people'},"
				+ " 'headersMap': {'X-Token': 't1'}, 'GETParameters': {'q': 'a b&c'}, " + FIELDS + "}"));
		assertEquals("GET", method);
		assertEquals("/people?q=a+b%26c", uri);
		assertEquals("t1", headers.getFirst("X-Token"));
	}

	@Test
	void xmlRowsAreSelectedByXPath() throws Exception {
		answer = XML;
		parameters.put("languageKey", LanguageType.XML);
		assertEquals(ROWS, fill("{'options': {'rootPath': '/people/person'}, " + FIELDS + "}"));
	}

	@Test
	void jsonqlRowsAreSelectedByJsonQL() throws Exception {
		parameters.put("languageKey", LanguageType.JSONQL);
		assertEquals(ROWS, fill("{'options': {'rootPath': 'people'}, " + FIELDS + "}"));
	}

	@Test
	void declaredPatternsWithoutValuesAreNotApplied() throws Exception {
		// The report still declares both parameters, so removing their values checks that null
		// pattern values are skipped. Only the second person is selected, whose amount 7 parses
		// without a pattern. born is left out of the fields map, so it prints empty.
		parameters.remove("REPORT_NUMBER_FIELDS_PATTERN");
		parameters.remove("REPORT_DATE_FIELDS_PATTERN");
		for (LanguageType language : List.of(LanguageType.JSON, LanguageType.JSONQL, LanguageType.XML)) {
			answer = language == LanguageType.XML ? XML : JSON.replace('\'', '"');
			parameters.put("languageKey", language);
			assertEquals(List.of("Alan|7|"), fill("{'options': {'rootPath': '" + (language == LanguageType.XML
					? "/people/person[2]" : "people[1]") + "'}, 'fieldsMap': {'name': 'name', 'amount': 'amount'}}"), language.toString());
		}
	}

	@Test
	void postAndPutSendTheQueryDataAndDeleteIsSent() throws Exception {
		for (String verb : List.of("POST", "PUT", "DELETE")) {
			parameters.put("verbKey", verb);
			// Reset so each verb's assertion sees its own request. DELETE must arrive with an
			// empty body and no Content-Type even though queryData is set.
			body = null;
			fill("{'options': {'contentType': 'text/plain', 'rootPath': 'people'}, 'queryData': 'find Ada', " + FIELDS + "}");
			assertEquals(verb, method);
			assertEquals(verb.equals("DELETE") ? "" : "find Ada", body);
			assertEquals(verb.equals("DELETE") ? null : "text/plain", headers.getFirst("Content-Type"));
		}
	}

	@Test
	void registeredVerbCallsItsOwnConnector() throws Exception {
		// The registered verb's connector answers without HTTP, so method staying null shows the
		// server was never called.
		context.setExtensions(VerbType.class, List.of(new VerbType("FETCH", (uri, baseUrl, verb, auth, contentType,
				content, authParameters, headers, getParameters) -> {
			WsResponse response = new WsResponse();
			response.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
			return response;
		})));
		parameters.put("verbKey", "FETCH");
		assertEquals(ROWS, fill("{'options': {'rootPath': 'people'}, " + FIELDS + "}"));
		assertNull(method);
	}

	@Test
	void basicAuthenticationSendsTheCredentials() throws Exception {
		parameters.put("authTypeKey", "BASIC");
		parameters.put("authParametersKey", new HashMap<String, String>(Map.of("username", "ada", "password", "s3cret")));
		fill("{'options': {'rootPath': 'people'}, " + FIELDS + "}");
		assertEquals("Basic " + Base64.getEncoder().encodeToString("ada:s3cret".getBytes(StandardCharsets.UTF_8)),
				headers.getFirst("Authorization"));
	}

	@Test
	void parameterIsReplacedInTheQueryText() throws Exception {
		parameters.put("ID", "42");
		// $P{ID} inside the query text is replaced by the parameter value before the URL is built.
		fill("{'options': {'baseUrl': '/people/$P{ID}', 'rootPath': 'people'}, " + FIELDS + "}");
		assertEquals("/people/42", uri);
	}

	@Test
	void blankQueryCallsNoServer() throws Exception {
		// A blank query makes no request, yet the fill still prints one row of nulls.
		assertEquals(List.of("null|null|"), fill("  "));
		assertNull(method);
	}

	@Test
	void failedCallsFailTheFillSayingWhy() throws Exception {
		String query = "{'options': {'baseUrl': '/missing', 'rootPath': 'people'}, " + FIELDS + "}";
		status = 404;
		// Three failures in turn: a 404 names the status and URL, and a stopped server surfaces as
		// a ConnectException cause. PATCH is neither built in nor registered, and the error must
		// name it.
		assertTrue(messages(assertThrows(JRException.class, () -> fill(query))).contains("404 for " + parameters.get("uriKey") + "/missing"));
		server.stop(0);
		assertInstanceOf(ConnectException.class, assertThrows(JRException.class, () -> fill(query)).getCause());
		parameters.put("verbKey", "PATCH");
		assertTrue(messages(assertThrows(Exception.class, () -> fill(query))).contains("PATCH"));
	}

	@Test
	void unreadableQueryTextFailsTheFillCallingNoServer() {
		// Malformed query text fails before any request is sent.
		assertThrows(IllegalArgumentException.class, () -> fill("{not json"));
		assertNull(method);
	}

	@Test
	void generatedQueryIsReadBackEqual() {
		WebServiceQuery query = new WebServiceQuery();
		query.getOptions().setBaseUrl("/people");
		query.getOptions().setContentType("application/json");
		query.getOptions().setRootPath("people");
		query.setQueryData("{}");
		query.getHeadersMap().put("X-Token", "t1");
		query.getGETParameters().put("q", "a");
		query.getFieldsMap().put("name", "name");
		String text = WebServiceParser.generateQuery(query);
		// The Java getter is getGETParameters, and @JsonProperty keeps the JSON key GETParameters.
		// Generating from the parsed query must give back the same text.
		assertTrue(text.contains("\"GETParameters\""));
		assertEquals(text, WebServiceParser.generateQuery(WebServiceParser.parseQuery(text)));
	}

	@Test
	void clonesReadTheSameResponseAgain() throws Exception {
		JRDesignField name = new JRDesignField();
		name.setName("name");
		name.setValueClass(String.class);
		// For each language, one root that matches all rows and one that matches only the second
		// row.
		Map<LanguageType, String[]> roots = Map.of(LanguageType.JSON, new String[] {"people", "people[1]"},
				LanguageType.JSONQL, new String[] {"people", "people[1]"}, LanguageType.XML, new String[] {"/people/person", "/people/person[2]"});
		for (Map.Entry<LanguageType, String[]> language : roots.entrySet()) {
			answer = language.getKey() == LanguageType.XML ? XML : JSON.replace('\'', '"');
			parameters.put("languageKey", language.getKey());
			fill("{'options': {'rootPath': '" + language.getValue()[0] + "'}, " + FIELDS + "}");
			// The fill leaves its data source in the parameters under REPORT_CONNECTION, and it is
			// read back from there to be cloned.
			IWSDataSource source = (IWSDataSource) parameters.get(JRParameter.REPORT_CONNECTION);
			// The plain clone restarts at Ada and the narrower root gives Alan. Remapping name to
			// the born path reads Alan's birth date as text.
			List<IWSDataSource> clones = List.of(source.clone(), source.clone(language.getValue()[1]),
					source.clone(language.getValue()[1], Map.of("name", "born")));
			List<String> names = new ArrayList<String>();
			for (IWSDataSource clone : clones) {
				assertTrue(clone.next());
				names.add((String) clone.getFieldValue(name));
			}
			assertEquals(List.of("Ada", "Alan", "23/06/2012"), names, language.getKey().toString());
		}
	}

	@Test
	void unreadableResponseFailsWithTheResponseText() {
		// Neither JSON nor XML can parse this, so the error must name the language and quote the
		// response.
		answer = "<<oops";
		for (LanguageType language : List.of(LanguageType.JSON, LanguageType.XML)) {
			parameters.put("languageKey", language);
			JRParseException error = assertThrows(JRParseException.class,
					() -> fill("{'options': {'rootPath': 'people'}, " + FIELDS + "}"));
			assertTrue(error.getMessage().contains(language + " response") && error.getMessage().contains("<<oops"));
		}
	}

	@Test
	void missingLanguageFailsPointingAtSubdatasets() {
		parameters.remove("languageKey");
		// With no languageKey the fill fails with a message that mentions subdatasets.
		assertTrue(assertThrows(JRException.class, () -> fill("{'options': {'rootPath': 'people'}, " + FIELDS + "}"))
				.getMessage().contains("subdataset"));
	}
}
