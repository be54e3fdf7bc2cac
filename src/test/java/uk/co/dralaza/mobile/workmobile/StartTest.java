package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void startAndLogon() throws Exception {
		TestApp.start();
		System.out.println("SCREEN " + TestApp.screen());
		TestApp.type(0, "alice");
		TestApp.type(1, "alice123");
		TestApp.command("Log on");
		TestApp.waitForState(4);
		System.out.println("SCREEN " + TestApp.screen());
	}
}
