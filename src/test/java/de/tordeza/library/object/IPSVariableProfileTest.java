/*
 * Builds IPSVariableProfile objects from JSON, each with prefix "~" and icon Bulb. It checks how
 * getValueFormatted picks associations and formats values, including the share of the range when
 * the suffix is a percent sign. It also checks how profile change messages replace the range,
 * step, prefix and suffix, digits and associations. A profile that has associations but none
 * matching the value gives a bare dash.
 */
package de.tordeza.library.object;

import de.tordeza.library.http.IPSProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static de.tordeza.StubTree.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The profile rules the variable rows and editors rest on. */
@RunWith(RobolectricTestRunner.class)
public class IPSVariableProfileTest {

    /**
     * The tests use types 0 to 3 for boolean, integer, float and string values.
     */
    private static IPSVariableProfile profile(int type, String suffix, double min, double max, double step, int digits, String associations) throws Exception {
        return new IPSVariableProfile("P", new JSONObject("{\"type\":" + type + ",\"icon\":\"Bulb\",\"prefix\":\"~\",\"suffix\":\"" + suffix
                + "\",\"minValue\":" + min + ",\"maxValue\":" + max + ",\"stepSize\":" + step + ",\"digits\":" + digits
                + ",\"readOnly\":false,\"associations\":[" + associations + "]}"));
    }

    /**
     * The value is spliced in raw, so a string value has to bring its own quotes, as "\"open\""
     * does.
     */
    private static String association(Object value, String name) {
        return "{\"value\":" + value + ",\"name\":\"" + name + "\",\"icon\":\"\",\"color\":-1}";
    }

    @Test
    public void picksAssociations() throws Exception {
        // booleans by position (numbers > 0 are true), numbers by the highest threshold not above the value, strings exactly
        IPSVariableProfile bool = profile(0, "", 0, 1, 0, 0, association(0, "Off") + "," + association(1, "On"));
        assertEquals("~On", bool.getValueFormatted(true));
        assertEquals("~Off", bool.getValueFormatted(false));
        IPSVariableProfile level = profile(1, " W", 0, 100, 0, 0, association(0, "Low") + "," + association(10, "%d steps") + "," + association(50, "High"));
        // 9 is below the threshold 10, so it shows Low. 15 uses the association at 10, whose %d is
        // filled with the value. 80 is above the threshold 50, so it shows High.
        assertEquals("~Low W", level.getValueFormatted(9));
        assertEquals("~15 steps W", level.getValueFormatted(15));
        assertEquals("~High W", level.getValueFormatted(80));
        // -1 is below the lowest threshold, 0, so there is no association and the result is a dash
        // with neither prefix nor suffix.
        assertEquals("-", level.getValueFormatted(-1));
        assertNull(level.getAssociation(-1));
        IPSVariableProfile temperature = profile(2, "", 0, 40, 0, 1, association(-5.5, "Frost %.1f") + "," + association(20.5, "Warm"));
        // 0.0 lies above -5.5 and below 20.5, so it takes Frost and fills %.1f with 0.0.
        assertEquals("~Frost 0.0", temperature.getValueFormatted(0.0));
        assertEquals("~Warm", temperature.getValueFormatted(20.5));
        IPSVariableProfile state = profile(3, "", 0, 0, 0, 0, association("\"open\"", "Open"));
        assertEquals("~Open", state.getValueFormatted("open"));
        // Strings match only exactly, so "opened" finds nothing.
        assertEquals("-", state.getValueFormatted("opened"));
    }

    @Test
    public void formatsValuesAndPercent() throws Exception {
        assertEquals("~true", profile(0, "", 0, 1, 0, 0, "").getValueFormatted(true));
        // With 0 digits, an integer profile cuts the fraction: 21.7 shows as 21, not 22.
        assertEquals("~21 °C", profile(1, " °C", 0, 40, 1, 0, "").getValueFormatted(21.7));
        assertEquals("~21.70 °C", profile(2, " °C", 0, 40, 0, 2, "").getValueFormatted(21.7));
        assertEquals("~text", profile(3, "", 0, 0, 0, 0, "").getValueFormatted("text"));
        // a "%" suffix over a positive range shows the share of the range
        assertEquals("~50 %", profile(1, " %", 0, 255, 1, 0, "").getValueFormatted(127));
        assertEquals("~49.80 %", profile(2, " %", 0, 255, 0, 2, "").getValueFormatted(127.0));
        // With minimum equal to maximum (5 to 5), the range is not positive, so the raw value 7 is
        // shown.
        assertEquals("~7 %", profile(1, " %", 5, 5, 1, 0, "").getValueFormatted(7));
    }

    @Test
    public void keepsRangeAndStepThroughChanges() throws Exception {
        IPSVariableProfile setpoint = profile(2, " °C", 15, 30, 0.5, 1, "");
        assertEquals(15, setpoint.getMinValue(), 0);
        assertEquals(0.5, setpoint.getStepSize(), 0);
        // The message carries the minimum, maximum and step in that order and replaces all three.
        setpoint.processMessage(message(IPSProxy.PM_CHANGEVALUES, 0, "P", 16.5, 28, 0.25));
        assertEquals(16.5, setpoint.getMinValue(), 0);
        assertEquals(28, setpoint.getMaxValue(), 0);
        assertEquals(0.25, setpoint.getStepSize(), 0);
        // Prefix and suffix are replaced together. Once digits is then set to 2, 20.0 shows as
        // "ca. 20.00 K".
        setpoint.processMessage(message(IPSProxy.PM_CHANGETEXT, 0, "P", "ca. ", " K"));
        setpoint.processMessage(message(IPSProxy.PM_CHANGEDIGITS, 0, "P", 2));
        assertEquals("ca. 20.00 K", setpoint.getValueFormatted(20.0));
    }

    @Test
    public void changesAssociations() throws Exception {
        IPSVariableProfile mode = profile(1, "", 0, 2, 0, 0, association(0, "Off") + "," + association(2, "Comfort"));
        // Eco at 1 covers only the values from 1 up to below 2, so 2 still shows Comfort.
        mode.processMessage(message(IPSProxy.PM_ASSOCIATIONADDED, 0, "P", 1, "Eco", "Leaf", 255));
        assertEquals("~Eco", mode.getValueFormatted(1));
        assertEquals("~Comfort", mode.getValueFormatted(2));
        mode.processMessage(message(IPSProxy.PM_ASSOCIATIONCHANGED, 0, "P", 2, "Warm", "", 0));
        assertEquals("~Warm", mode.getValueFormatted(2));
        // Once the association at 2 is removed, the value 2 falls back to the highest threshold
        // below it, which is Eco.
        mode.processMessage(message(IPSProxy.PM_ASSOCIATIONREMOVED, 0, "P", 2));
        assertEquals("~Eco", mode.getValueFormatted(2));
        IPSVariableProfile bool = profile(0, "", 0, 1, 0, 0, "");
        // On is added before Off, yet false still gives Off and true gives On. So even though
        // booleans go by position, the positions follow the values 0 and 1, not the order in which
        // they were added.
        bool.processMessage(message(IPSProxy.PM_ASSOCIATIONADDED, 0, "P", 1, "On", "", 0));
        bool.processMessage(message(IPSProxy.PM_ASSOCIATIONADDED, 0, "P", 0, "Off", "", 0));
        assertEquals("~On", bool.getValueFormatted(true));
        assertEquals("~Off", bool.getValueFormatted(false));
    }
}
