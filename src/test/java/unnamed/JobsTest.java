package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The user jobs, one short test each, driven through the running MIDlet against the stand-in
 * server. They run in name order: the first registers the user.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	@Test
	public void j01_startShowsInstallPage() throws Exception {
		Phone.waitText("Pick a user name");
	}

	@Test
	public void j02_registrationLeadsHome() throws Exception {
		Phone.registered();
		assertEquals("tester", com.sc.mobile.app.SocioCell.get().optionsManager.getUsername());
	}
}
