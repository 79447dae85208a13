/*
 * Starts a separate server process that prints each analytics request it receives as one line,
 * then checks those lines after calling the zalnorio singleton. A daemon thread copies the
 * process's output into a shared queue. Each test picks out its own records by a key unique to
 * that test. Every test resets the singleton and the device first, so Start runs afresh and
 * online.
 */
package com.zalnorio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvafen.freehindiradio.Launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The analytics records, as the stand-in of the zalnorio server receives them over https. */
@RunWith(RobolectricTestRunner.class)
public class ZalnorioTest 
{
	private static Process server;
	private static final BlockingQueue<String> records = new LinkedBlockingQueue<String>();
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception 
	{
		// Runs the server source file directly with java, with its errors merged into the same
		// stream; its first line must say listening before any test sends.
		server = new ProcessBuilder("java", "stubs/zalnorio-server/ZalnorioServer.java", "target/zalnorio.p12", "zalnorio")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String first = out.readLine();
		assertTrue(first, first.contains("listening"));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; )
					records.add(line);
			} catch (Exception e) {
			}
		});
		// This is a daemon thread so the test JVM can exit while it blocks on readLine. The read
		// ends or fails when the process is destroyed, and that failure is swallowed.
		reader.setDaemon(true);
		reader.start();
	}

	@AfterClass
	public static void stopServer() 
	{
		server.destroy();
	}

	@Before
	public void freshLibrary() 
	{
		ReflectionHelpers.setStaticField(zalnorio.class, "ref", null);
		Launcher.setUpDevice(true);
	}

	/** The next record on that path with that key, or null when none comes within the wait. */
	private static String record(String path, String key, int seconds) throws InterruptedException 
	{
		// Each poll waits up to the given seconds, so a run of other records can stretch the total
		// wait. Records that don't match are consumed and lost to later calls.
		for (String record; (record = records.poll(seconds, TimeUnit.SECONDS)) != null; )
			if (record.startsWith(path) && record.contains("key='" + key + "'"))
				return record;
		return null;
	}

	private static String sessionId(String record) 
	{
		// 36 hex digits and hyphens, the length of a UUID in text form.
		Matcher id = Pattern.compile("session id='([0-9a-f-]{36})'").matcher(record);
		assertTrue(record, id.find());
		return id.group(1);
	}

	@Test
	public void startSendsTheStartRecord() throws Exception 
	{
		zalnorio.Instance().Start("start-key", context);
		String start = record("/ggl/ps", "start-key", 20);
		assertNotNull(start);
		sessionId(start);
		for (String part : new String[] { "ver='0.6'", "<appname>com.elvafen.freehindiradio</appname>", "<appver>1.0</appver>",
				"<platform>Android</platform>", "<inettype>WiFi</inettype>" })
			assertTrue(start, start.contains(part));
		// The start time is in whole seconds with a -00:00 offset.
		assertTrue(start, start.matches(".*<starttime>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d-00:00</starttime>.*"));
	}

	@Test
	public void postEventSendsTheTrimmedEscapedNameInTheSession() throws Exception 
	{
		zalnorio.Instance().Start("event-key", context);
		String start = record("/ggl/ps", "event-key", 20);
		// The name must be trimmed of outer spaces and XML-escaped; parsing the record back from
		// its first '<' proves the escaping gives the original name.
		zalnorio.Instance().postEvent("  Rock & Roll's <Live>  ");
		String event = record("/ggl/ea2", "event-key", 20);
		Element session = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(event.substring(event.indexOf('<'))))).getDocumentElement();
		assertEquals("1.0", session.getAttribute("ver"));
		assertEquals("Rock & Roll's <Live>", ((Element) session.getFirstChild()).getAttribute("name"));
		// The event carries the id from the start record, so both belong to one session.
		assertEquals(sessionId(start), session.getAttribute("id"));
	}

	@Test
	public void postEventAttributeSendsEachValueInCdata() throws Exception 
	{
		zalnorio.Instance().Start("attribute-key", context);
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("listener's genre", "Filmi <old> & new");
		zalnorio.Instance().postEventAttribute("Played", attributes);
		String event = record("/ggl/ea2", "attribute-key", 20);
		// The attribute name is escaped with entities, while the value goes in raw inside CDATA.
		assertTrue(event, event.contains("<event name = 'Played'><attribute name='listener&apos;s genre'><![CDATA[Filmi <old> & new]]></attribute></event>"));
	}

	@Test
	public void stopSendsTheClosingRecordOnce() throws Exception 
	{
		zalnorio.Instance().Start("stop-key", context);
		zalnorio.Instance().Stop();
		zalnorio.Instance().Stop();
		String closing = record("/ggl/pe", "stop-key", 20);
		assertTrue(closing, closing.matches(".*<closingtime>[-\\d:T]+</closingtime></session>"));
		// The second Stop must send nothing: three quiet seconds pass with no second closing
		// record.
		assertNull(record("/ggl/pe", "stop-key", 3));
	}

	@Test
	public void nothingGoesOutWhileOfflineAndStopSendsOnceBack() throws Exception 
	{
		zalnorio.Instance().Start("offline-key", context);
		assertNotNull(record("/ggl/ps", "offline-key", 20));
		Launcher.setOnline(false);
		// While offline, a Start with another key, an event and a Stop send nothing. Once online,
		// Stop closes the session under the first key, so the offline Start did not replace it.
		zalnorio.Instance().Start("other-key", context);
		zalnorio.Instance().postEvent("Radio Mirchi");
		zalnorio.Instance().Stop();
		assertNull(record("", "offline-key", 3));
		Launcher.setOnline(true);
		zalnorio.Instance().Stop();
		assertNotNull(record("/ggl/pe", "offline-key", 20));
	}

	@Test
	public void nothingHappensBeforeAStartOnline() throws Exception 
	{
		Launcher.setOnline(false);
		// A Start while offline leaves no session, so the calls that follow send nothing even
		// online.
		zalnorio.Instance().Start("offline-start-key", context);
		Launcher.setOnline(true);
		zalnorio.Instance().postEvent("Radio Mirchi");
		zalnorio.Instance().postEventAttribute("Played", new HashMap<String, String>());
		zalnorio.Instance().Stop();
		// An empty path prefix matches any path.
		assertNull(record("", "", 3));
	}
}
