/*
 * Runs dataserver data queries end to end against the started web app. Each query is built as a
 * dataQuery XML element from name/value pairs and sent as an xmlRequest through WebApp.gateway,
 * and the tests check the XML text of the reply. Some tests also read log output by adding a log4j
 * appender for the length of the test and removing it in a finally block, so captured text never
 * spills into another test.
 */
package imageserver.impl.mii.dataquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import imageserver.WebApp;
import imageserver.client.BaseClient;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

/** Data queries through the gateway and router of the real web application, answered by the data server stand-in. */
public class DataQueryTest {

	/**
	 * Params alternate name, value, so an odd count throws at params[i + 1]. For example ("s",
	 * "A", "1", "B", "") gives <dataQuery site="s"><param name="A" value="1"/><param name="B"
	 * value=""/></dataQuery>. Values are pasted in as they are, so they must not contain quotes or
	 * angle brackets.
	 */
	private static String query(String site, String... params) throws Exception {
		StringBuilder sb = new StringBuilder("<dataQuery site=\"" + site + "\">");
		for (int i = 0; i < params.length; i += 2)
			sb.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\"/>");
		return WebApp.gateway("xmlRequest", sb.append("</dataQuery>").toString());
	}

	@BeforeClass
	public static void start() throws Exception {
		// After startup the listing is polled up to 40 times, 250 ms apart, which is about 10
		// seconds. If it never shows supportedQueries, setup still returns and the tests fail on
		// their own assertions.
		WebApp.start();
		// the gateway pushes its data services to the router after registration
		for (int i = 0; i < 40 && !query("dataserver.essex", "GET_AVAILABLE_DATASOURCES", "").contains("supportedQueries"); i++)
			Thread.sleep(250);
	}

	@Test
	public void listsDataSourcesAndTheirParameters() throws Exception {
		// the listing wins over every other parameter
		assertEquals("<supportedQueries list=\"toc,patientsearch,\"/>",
				query("dataserver.essex", "GET_AVAILABLE_DATASOURCES", "", "DATASOURCE", "toc", "GET_PARAMETERS_FOR_DATASOURCE", "toc"));
		// Only the prefix and three parameter names are checked, so extra parameters or a
		// different order in the reply still pass.
		String params = query("dataserver.essex", "GET_PARAMETERS_FOR_DATASOURCE", "toc", "USERNAME", "u");
		assertTrue(params, params.startsWith("<dataSource name=\"toc\"") && params.contains("<param name=\"MRN\"")
				&& params.contains("<param name=\"BEGIN_DATE\"") && params.contains("<param name=\"END_DATE\""));
	}

	@Test
	public void retrievesPatientRecordsInDateRangeDroppingUnknownParameters() throws Exception {
		// The appender writes the service's log4j output into a StringWriter in SimpleLayout form,
		// so the dropped COLOR parameter can be asserted from its log message.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(DataServerDataQueryService.class).addAppender(appender);
		try {
			// Dates are month first (12/31/2024). The 02/01 to 12/31 range for MRN 1001 must give
			// exactly the two records dated 03/02/2024 and 07/20/2024, and the unknown COLOR
			// parameter must not spoil the query.
			String reply = query("dataserver.essex", "USERNAME", "u", "PASSWORD", "p", "DATASOURCE", "toc", "MRN", "1001",
					"BEGIN_DATE", "02/01/2024", "END_DATE", "12/31/2024", "COLOR", "red");
			assertTrue(reply, reply.startsWith("<dataServerResult dataSource=\"toc\" records=\"2\">")
					&& reply.contains("date=\"03/02/2024\"") && reply.contains("date=\"07/20/2024\""));
			assertTrue(log.toString(), log.toString().contains("Can't convert string to QueryParam"));
		} finally {
			Logger.getLogger(DataServerDataQueryService.class).removeAppender(appender);
		}
		// without an MRN the adapter makes one up, which matches no record
		String none = query("dataserver.essex", "USERNAME", "u", "PASSWORD", "p", "DATASOURCE", "toc");
		assertTrue(none, none.contains("records=\"0\""));
	}

	@Test
	public void baseClientMainAndApiSendDataQueries() throws Exception {
		File config = File.createTempFile("dqclient", ".xml");
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// main's result is read from the log rather than returned, so the appender is placed on
		// the imageserver.client logger before main runs.
		Logger.getLogger("imageserver.client").addAppender(appender);
		try {
			Files.writeString(config.toPath(), "<client><gateway ipAddress=\"127.0.0.1\" port=\"8080\"/></client>");
			BaseClient.main(new String[] { config.getPath() });
			// main's patient search: DOE JANE, F, facility WW, whole last name
			assertTrue(log.toString(), log.toString().contains("<dataServerResult dataSource=\"patientsearch\" records=\"1\"><record mrn=\"1001\""));

			// The API path sets fields through setters instead of raw params. A begin date of
			// 01/01/2025 with no end date must give one record, dated 01/05/2025.
			DataServerDataQueryDescription dq = new DataServerDataQueryDescription("dataserver.essex");
			dq.setUsername("u");
			dq.setPassword("p");
			dq.setDatasource("toc");
			dq.setMrn("1001");
			dq.setBeginDate("01/01/2025");
			String reply = new BaseClient(config.getPath()).sendDataQueryRequest(dq);
			assertTrue(reply, reply.contains("records=\"1\"") && reply.contains("date=\"01/05/2025\""));
		} finally {
			Logger.getLogger("imageserver.client").removeAppender(appender);
			config.delete();
		}
	}

	@Test
	public void unknownSiteOrMissingLoginIsAnsweredWithAnError() throws Exception {
		String reply = query("nosuchsite", "GET_AVAILABLE_DATASOURCES", "");
		// Both an unknown site and a missing login come back as error text in the reply, not as an
		// exception from the gateway.
		assertTrue(reply, reply.contains("Error processing XML request to router"));
		// a retrieval needs USERNAME and PASSWORD
		reply = query("dataserver.essex", "DATASOURCE", "toc", "MRN", "1001");
		assertTrue(reply, reply.contains("Error processing XML request to router"));
		// This makes sure the error reply carries no partial result alongside the error text.
		assertFalse(reply, reply.contains("dataServerResult"));
	}
}
