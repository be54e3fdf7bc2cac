package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBuild;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

/**
 * Network test (state 9, from the logon screen): each step's result; the service step is answered
 * by the stand-in server. On a debug build the server address can be edited, reset and kept.
 */
@RunWith(AppTestRunner.class)
public class NetworkTestTest {

	/** Whether the host reaches the internet (this machine has none: https is played here). */
	static volatile boolean internet;

	@Test
	public void stepsAndServerAddress() throws Exception {
		hostHttps();
		TestApp.start();
		TestApp.command("Network test");
		TestApp.waitForState(9);
		TestApp.waitFor("[edit: Press Start to test the connection.]");

		TestApp.command("Start");
		TestApp.waitFor("[edit: Internet: failed (java.net.UnknownHostException)] [edit: ] [edit: ] [edit: ]");
		TestApp.settle();
		internet = true;
		TestApp.command("Start");
		TestApp.waitFor("[edit: Internet: passed] [edit: Server: passed] [edit: Service: passed] [edit: ]");
		TestApp.settle();
		TestApp.command("Back");
		TestApp.waitForState(2);

		ShadowBuild.setTags("release-keys debug");
		TestApp.command("Network test");
		TestApp.waitForState(9);
		TestApp.waitFor("[edit: http://localhost:8080/wsgateway/gateway.asmx]");
		TestApp.type(0, "localhost");
		TestApp.command("Start");
		TestApp.waitFor("[edit: Internet: passed] [edit: Server: the server address is not valid]");
		TestApp.settle();
		TestApp.command("Reset settings");
		TestApp.answer("Reset the settings to their defaults?", "OK");
		TestApp.waitFor("[edit: http://localhost:8080/wsgateway/gateway.asmx]");

		TestApp.type(0, "http://127.0.0.1:8080/wsgateway/gateway.asmx");
		TestApp.command("Back");
		TestApp.waitForState(2);
		assertEquals("http://127.0.0.1:8080/wsgateway/gateway.asmx", WorkMobile.getApplication().getGatewayURL());
		TestApp.waitFor("<Log on>");
		TestApp.logOn("alice", "alice123");
	}

	/**
	 * The host's https: www.google.com answers 200 when there is internet; any other host is this
	 * machine's, where TLS ends in front of the stand-in server (which speaks plain http).
	 */
	private static void hostHttps() {
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				if (!u.getHost().equals("www.google.com")) {
					return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
				}
				return new HttpURLConnection(u) {
					@Override
					public void connect() throws IOException {
						if (!internet) {
							throw new UnknownHostException(u.getHost());
						}
					}

					@Override
					public int getResponseCode() throws IOException {
						connect();
						return HTTP_OK;
					}

					@Override
					public void disconnect() {
					}

					@Override
					public boolean usingProxy() {
						return false;
					}
				};
			}
		});
	}
}
