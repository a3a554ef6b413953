package com.elnera.alarm;

import static org.junit.Assert.assertEquals;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.activity.EditionStatementUi;
import com.elnera.alarm.ui.activity.LoginUi;
import com.elnera.alarm.ui.activity.WelcomeUi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher, with the real AlarmApplication, shows its first screen and moves on. */
public class StartTest extends AppTest {

	@Test
	public void firstRunShowsGuideThenNoLoginLeadsToLogin() {
		assertEquals(AlarmApplication.class, RuntimeEnvironment.getApplication().getClass());
		Robolectric.buildActivity(WelcomeUi.class).setup();
		assertEquals(EditionStatementUi.class.getName(), nextStarted().getComponent().getClassName());

		// A later start of the same version, with no one logged in, goes to the login screen.
		Robolectric.buildActivity(WelcomeUi.class).setup();
		assertEquals(LoginUi.class.getName(), nextStarted().getComponent().getClassName());
	}
}
