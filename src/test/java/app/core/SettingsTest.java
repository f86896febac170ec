/*
 * Checks that UserProfile keeps its values across a simulated restart until cleared, and which
 * names InputValidator accepts. A restart is a new singleton built after its static field is
 * emptied, so any value read afterwards comes from storage, not from memory.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** What UserProfile stores is there again after a restart; names follow the app's rule. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Sets the private static field "instance" to null by reflection, so getInstance has to build
     * a new object that loads its values again.
     */
    private static UserProfile reload() throws Exception {
        Field f = UserProfile.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return UserProfile.getInstance();
    }

    @Test
    public void profileSurvivesRestartUntilCleared() throws Exception {
        UserProfile p = UserProfile.getInstance();
        p.updateAccount("13800000000", "http://a/1.png", "Ann", "tok1");
        p.setCredentials("tl1001", "tok1", "TL2000");
        p.setSingleTriggerOpen(true);

        p = reload();
        assertEquals("tok1", p.getToken());
        assertEquals("tl1001", p.getUserName());
        assertTrue(p.isSingleTriggerOpen());
        assertFalse(p.isCredentialsEmpty());

        // Clearing is checked on a reloaded profile, so the empty credentials are the stored state
        // too.
        p.clear();
        assertTrue(reload().isCredentialsEmpty());
    }

    @Test
    public void nickNameIsSetAfterAProfileWithoutOne() {
        UserProfile p = UserProfile.getInstance();
        // All four account fields null, as a profile without a nick name arrives; setNickName must
        // still take effect afterwards.
        p.updateAccount(null, null, null, null);
        p.setNickName("Ann");
        assertEquals("Ann", p.getNickName());
    }

    @Test
    public void validatesNames() {
        // Chinese characters mixed with letters and digits pass, while a space, eleven letters or
        // an empty name fail.
        assertTrue(InputValidator.isValidName("队伍A1"));
        assertFalse(InputValidator.isValidName("team 1"));
        assertFalse(InputValidator.isValidName("abcdefghijk"));
        assertFalse(InputValidator.isValidName(""));
    }
}
