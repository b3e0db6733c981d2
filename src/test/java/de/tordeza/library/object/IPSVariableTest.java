/*
 * Checks how IPSVariable turns its value into text, into a percent of its profile's range, into an
 * action flag and into update and change times. It uses the stub tree's variables and also
 * variables built from JSON on the same proxy, so their profile names resolve against that proxy's
 * profiles. The variable helper sets lastUpdate to 0 and lastChange to a fixed epoch second, and
 * the time test reads both back.
 */
package de.tordeza.library.object;

import de.tordeza.StubTree;
import de.tordeza.library.http.IPSProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How a variable shows its value: text, percent (icons), action and times. */
@RunWith(RobolectricTestRunner.class)
public class IPSVariableTest {

    private final IPSProxy proxy = StubTree.proxy(0);

    /**
     * Both profile and customProfile are set. As formatsByProfile shows, a custom profile that is
     * not empty takes precedence.
     */
    private IPSVariable variable(int type, Object value, String profile, String customProfile, int action, int customAction) throws Exception {
        JSONObject data = new JSONObject().put("profile", profile).put("action", action).put("customProfile", customProfile)
                .put("customAction", customAction).put("lastUpdate", 0).put("lastChange", 1735729200).put("type", type)
                .put("value", value).put("isLocked", false);
        return new IPSVariable(proxy, new JSONObject("{\"parentID\":10000,\"type\":2,\"ident\":\"\",\"name\":\"V\",\"info\":\"\",\"icon\":\"\","
                + "\"summary\":\"\",\"position\":0,\"readOnly\":false,\"hidden\":false}").put("data", data), "ID1");
    }

    private IPSVariable stub(int id) {
        return (IPSVariable) proxy.getObject(id);
    }

    @Test
    public void formatsByProfile() throws Exception {
        assertEquals("On", stub(10101).getValueFormatted());
        assertEquals("40 %", stub(10102).getValueFormatted());
        assertEquals("Eco", stub(10103).getValueFormatted());
        assertEquals("21.5 °C", stub(10110).getValueFormatted());
        assertEquals("Hello", stub(10116).getValueFormatted());
        // Without a profile, a float shows a grouping separator and an integer prints plainly.
        assertEquals("1,234.5", variable(2, 1234.5, "", "", 0, 0).getValueFormatted());
        assertEquals("7", variable(1, 7, "", "", 0, 0).getValueFormatted());
        // An unknown profile name gives one bracketed message instead of a value, and a profile
        // that does not suit the variable's type gives another.
        assertEquals("[Invalid profile]", variable(1, 7, "Gone", "", 0, 0).getValueFormatted());
        assertEquals("[Invalid profile type]", variable(1, 1, "~Switch", "", 0, 0).getValueFormatted());
        // The custom profile Mode overrides ~Intensity.100 for both the text and the icon.
        IPSVariable custom = variable(1, 2, "~Intensity.100", "Mode", 0, 0);
        assertEquals("Comfort", custom.getValueFormatted());
        assertEquals("Gear", custom.getObjectIcon());
    }

    @Test
    public void givesThePercentOfTheRange() throws Exception {
        // The switch variable's value counts as 100.
        assertEquals(100, stub(10101).getPercentageValue(), 0);
        assertEquals(40, stub(10102).getPercentageValue(), 0);
        // 21.5 in a range of 15 to 30 is 6.5 out of 15, scaled to 100.
        assertEquals(100 * 6.5 / 15, stub(10110).getPercentageValue(), 1e-9);
        // ~UnixTimestamp: the time of day in the server's zone, 08:00 of 1440 minutes
        assertEquals(480 / 14.4, stub(10113).getPercentageValue(), 1e-9);
        // A string variable has no percent, which is reported as -1.
        assertEquals(-1, stub(10116).getPercentageValue(), 0);
        // 150 without a profile is capped at 100, and -3, below Setpoint's range, gives 0.
        assertEquals(100, variable(1, 150, "", "", 0, 0).getPercentageValue(), 0);
        assertEquals(0, variable(2, -3.0, "Setpoint", "", 0, 0).getPercentageValue(), 0);
        // Adds ~Window.HM to the proxy's profiles, where a value of 0 gives 100 rather than the 0
        // a plain range of 0 to 2 would give.
        proxy.addProfile("~Window.HM", new IPSVariableProfile("~Window.HM", new JSONObject(
                "{\"type\":1,\"icon\":\"Window\",\"prefix\":\"\",\"suffix\":\"\",\"minValue\":0,\"maxValue\":2,\"stepSize\":1,\"digits\":0,\"readOnly\":false,\"associations\":[]}")));
        assertEquals(100, variable(1, 0, "~Window.HM", "", 0, 0).getPercentageValue(), 0);
    }

    @Test
    public void hasAnActionFromTenThousandOn() throws Exception {
        assertEquals(10100, stub(10101).getProfileAction());
        assertEquals(10200, stub(10116).getProfileAction());
        assertTrue(stub(10116).hasAction());
        assertFalse(stub(10119).hasAction());
        // A non-zero action below 10000, such as 9999, does not count as an action.
        assertFalse(variable(1, 0, "", "", 9999, 0).hasAction());
    }

    @Test
    public void showsUpdateAndChangeTimesInTheServersZone() throws Exception {
        IPSVariable variable = variable(1, 0, "", "", 0, 0);
        // A lastUpdate of 0 reads as the app's "never" text.
        assertEquals(RuntimeEnvironment.getApplication().getString(de.tordeza.library.R.string.variable_never),
                variable.getVariableUpdated(RuntimeEnvironment.getApplication()));
        // lastChange is shown in the server's zone as day.month.year with a 24-hour time.
        assertEquals("01.01.2025, 12:00", variable.getVariableChanged(RuntimeEnvironment.getApplication()));
    }
}
