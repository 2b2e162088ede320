package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/** The news server stand-in: the refresh answer, tokens and continuation. */
public class NewsServerTest {
	static String post(String endpoint, String body) throws Exception {
		Phone.startServer();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:80/freenews/" + endpoint).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = new GZIPInputStream(connection.getInputStream())) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(text.getBytes(StandardCharsets.UTF_8).length, connection.getHeaderFieldInt("Content-Uncompressed", -1));
			return text;
		}
	}

	@Test
	public void refreshCarriesFeedsAndItemsOfDataFolder() throws Exception {
		String answer = post("rss?c=1&user=demo", "pw=demo&tokens=-1,0;&maxsize=85&fmt=gzip");
		assertTrue(answer.contains("<feed id=\"4\"><title>Tech Daily</title>"));
		assertTrue(answer.contains("<bookmark id=\"2\"><name>News</name><feed id=\"6\"><title>World Report</title>"));
		assertTrue(answer.contains("<item id=\"4003\"><title>Keyboard phones return</title>"));
		assertTrue(answer.contains("<item id=\"6002\"><title>Library lends phones to students</title>"));
		assertFalse(answer.contains("Sports Wire"));
	}

	@Test
	public void tokensSendOnlyNewerItemsAndRemainContinues() throws Exception {
		long wednesday = 1797408000L; // Wed, 16 Dec 2026 00:00 GMT
		String answer = post("rss?c=1&user=demo&sfp=1", "pw=demo&remain=4&tokens=-1,0;4," + wednesday + ";&maxitems=1");
		assertFalse(answer.contains("Open source browser"));
		assertTrue(answer.contains("<item id=\"4002\">"));
		assertFalse(answer.contains("<item id=\"4003\">"));
		assertFalse("a single feed gets no feed list", answer.contains("<bookmarks>"));
		assertTrue(answer.contains("<remain>1</remain>"));
		long stamp = Long.parseLong(answer.replaceAll("(?s).*<channel id=\"4\" ts=\"(\\d+)\".*", "$1"));

		answer = post("rss?c=1&user=demo", "pw=demo&remain=1&tokens=-1,0;4," + stamp + ";6," + Long.MAX_VALUE + ";&maxitems=1");
		assertTrue(answer.contains("<item id=\"4003\">"));
		assertFalse(answer.contains("<remain>"));
	}

	@Test
	public void wrongPasswordAndUnknownUserGetAnError() throws Exception {
		assertTrue(post("rss?user=demo", "pw=nope").contains("<error>Wrong password"));
		assertTrue(post("rss?user=nobody", "pw=x").contains("<error>Unknown user"));
	}
}
