package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1 and 2 as a user meets them: the first start shows the install page, and registering
 * there leads home. Surefire runs test classes alphabetically, so this class runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest {

	/**
	 * The phone starts once for the class. Name order runs j01 before j02, which registers on the
	 * page j01 waited for.
	 */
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
		// registered() signs up as "tester".
		assertEquals("tester", com.sc.mobile.app.SocioCell.get().optionsManager.getUsername());
	}
}
