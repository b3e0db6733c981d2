// Computes an event's next run (unix seconds, 0 = none) from its snapshot data, in the server's
// time zone: cyclic events (date rule + time or time cycle) and weekly schedules.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

final class EventClock {

    private EventClock() { }

    static long nextRun(JSONObject data, ZoneId zone, long now) {
        if (!data.optBoolean("active"))
            return 0;
        ZonedDateTime t = Instant.ofEpochSecond(now).atZone(zone);
        return switch (data.optInt("type")) {
            case 1 -> nextCyclic(data, t);
            case 2 -> nextSchedule(data, t);
            default -> 0;
        };
    }

    private static long nextCyclic(JSONObject d, ZonedDateTime t) {
        LocalDate from = date(d.optJSONObject("cyclicDateFrom"));
        LocalDate to = date(d.optJSONObject("cyclicDateTo"));
        int first = seconds(d.optJSONObject("cyclicTimeFrom"));
        int timeType = d.optInt("cyclicTimeType");
        int last = timeType == 0 ? first : seconds(d.optJSONObject("cyclicTimeTo"));
        if (timeType != 0 && last == 0)
            last = 86399;
        int step = timeType == 0 ? 86400 : Math.max(1, d.optInt("cyclicTimeValue")) * new int[]{1, 1, 60, 3600}[timeType];
        LocalDate today = t.toLocalDate();
        LocalDate firstDay = from != null && from.isAfter(today) ? from : today;
        for (int i = 0; i <= 800; i++) {
            LocalDate day = firstDay.plusDays(i);
            if (to != null && day.isAfter(to))
                return 0;
            if (!dateMatches(d, day, from))
                continue;
            int s = first;
            if (day.equals(today)) {
                int now = t.toLocalTime().toSecondOfDay();
                if (now >= first)
                    s = first + ((now - first) / step + 1) * step;
            }
            if (s <= last)
                return day.atStartOfDay().plusSeconds(s).atZone(t.getZone()).toEpochSecond();
        }
        return 0;
    }

    private static boolean dateMatches(JSONObject d, LocalDate day, LocalDate from) {
        int interval = Math.max(1, d.optInt("cyclicDateValue"));
        LocalDate base = from != null ? from : LocalDate.of(2000, 1, 1);
        switch (d.optInt("cyclicDateType")) {
            case 0:
                return true;
            case 1:
                return day.equals(from);
            case 2:
                return ChronoUnit.DAYS.between(base, day) % interval == 0;
            case 3: {
                int days = d.optInt("cyclicDateDay");
                boolean weekday = days == 0 || (days & (1 << (day.getDayOfWeek().getValue() - 1))) != 0;
                long weeks = ChronoUnit.WEEKS.between(base.with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY)),
                        day.with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY)));
                return weekday && weeks % interval == 0;
            }
            case 4:
                return day.getDayOfMonth() == d.optInt("cyclicDateDayValue")
                        && ChronoUnit.MONTHS.between(YearMonth.from(base), YearMonth.from(day)) % interval == 0;
            case 5:
                return day.getMonthValue() == d.optInt("cyclicDateValue") && day.getDayOfMonth() == d.optInt("cyclicDateDayValue");
            default:
                return false;
        }
    }

    /** The next schedule point (a switch to an action) of any group whose days include that day. */
    private static long nextSchedule(JSONObject d, ZonedDateTime t) {
        JSONArray groups = d.optJSONArray("scheduleGroups");
        if (groups == null)
            return 0;
        for (int i = 0; i <= 7; i++) {
            LocalDate day = t.toLocalDate().plusDays(i);
            int bit = 1 << (day.getDayOfWeek().getValue() - 1);
            long best = 0;
            for (int g = 0; g < groups.length(); g++) {
                JSONObject group = groups.optJSONObject(g);
                if ((group.optInt("days") & bit) == 0)
                    continue;
                JSONArray points = group.optJSONArray("points");
                for (int p = 0; points != null && p < points.length(); p++) {
                    long when = day.atStartOfDay().plusSeconds(seconds(points.optJSONObject(p).optJSONObject("start"))).atZone(t.getZone()).toEpochSecond();
                    if (when > t.toEpochSecond() && (best == 0 || when < best))
                        best = when;
                }
            }
            if (best != 0)
                return best;
        }
        return 0;
    }

    private static LocalDate date(JSONObject o) {
        if (o == null || o.optInt("year") <= 0 || o.optInt("month") <= 0 || o.optInt("day") <= 0)
            return null;
        try {
            return LocalDate.of(o.optInt("year"), o.optInt("month"), o.optInt("day"));
        } catch (java.time.DateTimeException e) {
            return null;
        }
    }

    private static int seconds(JSONObject o) {
        return o == null ? 0 : o.optInt("hour") * 3600 + o.optInt("minute") * 60 + o.optInt("second");
    }
}
