/*
 * Mirrors one server event of trigger, cyclic or schedule type. The constructor fills the settings
 * for its type from the nested "data" object, and processMessage then applies incremental updates
 * picked by numeric message code before handing the message to the base class. Schedule data is a
 * list of actions plus groups holding timed points that refer to actions by ID. toString(Context)
 * formats the next run in the server time zone, and compareTo refines the base ordering for events
 * at the same position.
 */
package de.tordeza.library.object;

import android.app.Activity;
import android.content.Context;

import de.tordeza.library.R;
import de.tordeza.library.http.IPSMessage;
import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.http.JsonRpcResponse;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class IPSEvent extends IPSObject {
	/**
	 * Ordinals are the server's numeric codes, since values() is indexed directly: 0 is etTrigger,
	 * 1 etCyclic, 2 etSchedule; compareTo also relies on this order.
	 */
	public enum IPSEventType {etTrigger, etCyclic, etSchedule};
	/**
	 * Indexed by server code as well, e.g. a cyclicDateType of 3 maps to cdtWeek (None 0, Once 1,
	 * Day 2, Week 3).
	 */
	public enum IPSCyclicDateType {cdtNone, cdtOnce, cdtDay, cdtWeek, cdtMonth, cdtYear, cdtSchedule};
	/**
	 * Only cttSecond changes formatting: toString then adds seconds to the time text.
	 */
	public enum IPSCyclicTimeType {cttOnce, cttSecond, cttMinute, cttHour}

	/**
	 * Date maps are updated with "day", "month" and "year" keys and time maps with "hour" and
	 * "minute"; at construction they hold whatever integer keys the server object has.
	 */
	private Map<String, Integer> cyclicDateFrom;
	private Map<String, Integer> cyclicDateTo;
	private Map<String, Integer> cyclicTimeFrom;
	private Map<String, Integer> cyclicTimeTo;

	private ArrayList<IPSEventAction> scheduleActions;
	private ArrayList<IPSEventGroup> scheduleGroups;

	private IPSEventType eventType;

	private boolean eventActive;
	private int eventLimit;
	/**
	 * Seconds since the epoch, as toString multiplies nextRun by 1000 to get milliseconds.
	 */
	private int lastRun;
	private int nextRun;

	private int triggerType;
	private int triggerVariableID;
	/**
	 * Holds whatever JSON value the constructor read, but message 10808 replaces it with an int.
	 */
	private Object triggerValue;
	private boolean triggerSubsequentExecution;

	private IPSCyclicDateType cyclicDateType;
	private int cyclicDateValue;
	private int cyclicDateDay;
	private int cyclicDateDayValue;

	private IPSCyclicTimeType cyclicTimeType;
	private int cyclicTimeValue;

	private JSONObject eventChanges;

	/**
	 * Copies each key whose value getInt can read; a key it cannot read is skipped silently, so
	 * {"hour":8,"x":"a"} yields {hour=8}.
	 */
	private Map<String, Integer> jsonObjectToMap(JSONObject data) {
		Iterator<String> keys = data.keys();
		Map<String, Integer> result = new HashMap<>();

		while (keys.hasNext()) {
			String key = keys.next();

			try {
				result.put(key, data.getInt(key));
			} catch (JSONException e) {
			}
		}

		return result;
	}

	public IPSEvent(IPSProxy proxy, JSONObject data, String name) {
		super(proxy, data, name);

		// All reads share one try, so the first missing or mistyped field stops parsing and leaves
		// later fields at defaults. A type code outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException, which propagates from the constructor.
		try {
			eventType = IPSEventType.values()[data.getJSONObject("data").getInt("type")];
			eventActive = data.getJSONObject("data").getBoolean("active");
			eventLimit = data.getJSONObject("data").getInt("limit");

			lastRun = data.getJSONObject("data").getInt("lastRun");
			nextRun = data.getJSONObject("data").getInt("nextRun");

			// Created before the switch so processMessage has containers to update whatever the
			// event type; the etCyclic branch replaces the four maps with parsed ones.
			cyclicDateFrom = new HashMap<>();
			cyclicDateTo = new HashMap<>();
			cyclicTimeFrom = new HashMap<>();
			cyclicTimeTo = new HashMap<>();
			scheduleActions = new ArrayList<>();
			scheduleGroups = new ArrayList<>();

			switch (eventType) {
				case etTrigger:
					triggerType = data.getJSONObject("data").getInt("triggerType");
					triggerVariableID = data.getJSONObject("data").getInt("triggerVariableID");
					triggerValue = data.getJSONObject("data").get("triggerValue");
					triggerSubsequentExecution = data.getJSONObject("data").getBoolean("triggerSubsequentExecution");
					break;

				case etCyclic:
					cyclicDateType = IPSCyclicDateType.values()[data.getJSONObject("data").getInt("cyclicDateType")];
					cyclicDateValue = data.getJSONObject("data").getInt("cyclicDateValue");
					cyclicDateDay = data.getJSONObject("data").getInt("cyclicDateDay");
					cyclicDateDayValue = data.getJSONObject("data").getInt("cyclicDateDayValue");
					cyclicDateFrom = jsonObjectToMap(data.getJSONObject("data").getJSONObject("cyclicDateFrom"));
					cyclicDateTo = jsonObjectToMap(data.getJSONObject("data").getJSONObject("cyclicDateTo"));
					cyclicTimeType = IPSCyclicTimeType.values()[data.getJSONObject("data").getInt("cyclicTimeType")];
					cyclicTimeValue = data.getJSONObject("data").getInt("cyclicTimeValue");
					cyclicTimeFrom = jsonObjectToMap(data.getJSONObject("data").getJSONObject("cyclicTimeFrom"));
					cyclicTimeTo = jsonObjectToMap(data.getJSONObject("data").getJSONObject("cyclicTimeTo"));
					break;

				case etSchedule:
					// Each action needs id, name and color; each point needs id, start hour,
					// minute and second, and actionID.
					for (int i = 0; i < data.getJSONObject("data").getJSONArray("scheduleActions").length(); i++) {
						JSONObject item = data.getJSONObject("data").getJSONArray("scheduleActions").getJSONObject(i);
						IPSEventAction action = new IPSEventAction();
						action.id = item.getInt("id");
						action.name = item.getString("name");
						action.color = item.getInt("color");
						scheduleActions.add(action);
					}
					for (int i = 0; i < data.getJSONObject("data").getJSONArray("scheduleGroups").length(); i++) {
						JSONObject item = data.getJSONObject("data").getJSONArray("scheduleGroups").getJSONObject(i);
						IPSEventGroup group = new IPSEventGroup();
						group.id = item.getInt("id");
						group.days = item.getInt("days");
						// Each group gets its own list so message 10821 can append points later.
						group.points = new ArrayList<>();

						for (int j = 0; j < item.getJSONArray("points").length(); j++) {
							JSONObject pointItem = item.getJSONArray("points").getJSONObject(j);
							IPSEventPoint point = new IPSEventPoint();
							point.id = pointItem.getInt("id");
							point.start = new HashMap<>();
							point.start.put("hour", pointItem.getJSONObject("start").getInt("hour"));
							point.start.put("minute", pointItem.getJSONObject("start").getInt("minute"));
							point.start.put("second", pointItem.getJSONObject("start").getInt("second"));
							point.actionID = pointItem.getInt("actionID");
							group.points.add(point);
						}
						scheduleGroups.add(group);
					}
					break;
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Ordered by start hour and minute only, so 08:30:00 and 08:30:45 compare equal, while 09:15
	 * against 08:30 gives 555 - 510 = 45, a positive result.
	 */
	public class IPSEventPoint implements Comparable<IPSEventPoint>, Serializable {
		public int id;
		public Map<String, Integer> start;
		public int actionID;

		@Override
		public int compareTo(IPSEventPoint another) {
			// Both points need "hour" and "minute" keys; unboxing an absent value throws
			// NullPointerException.
			return ((start.get("hour") * 60 + start.get("minute")) - (another.start.get("hour") * 60 + another.start.get("minute")));
		}
	}

	public class IPSEventGroup implements Serializable {
		public int days;
		public int id;
		public ArrayList<IPSEventPoint> points;
	}

	public class IPSEventAction implements Serializable {
		public String name;
		public int color;
		public int id;
	}

	public void setEvent(Activity activity, JSONObject data, JsonRpcResponse callback) {
		proxy.executeEvent(objectID, data, callback);
	}

	/**
	 * Takes the raw server code; a value outside the enum's range throws
	 * ArrayIndexOutOfBoundsException, as in the two setters below.
	 */
	public void setEventType(int value) {
		eventType = IPSEventType.values()[value];
	}

	public void setCyclicTimeType(int value) {
		cyclicTimeType = IPSCyclicTimeType.values()[value];
	}

	public void setCyclicDateType(int value) {
		cyclicDateType = IPSCyclicDateType.values()[value];
	}

	public IPSEventType getEventType() {
		return eventType;
	}

	@Override
	public void processMessage(IPSMessage message) {
		// Values are read from message.data by position. An unknown code changes nothing here, and
		// a JSONException from short or mistyped data stops the case midway, possibly after some
		// fields were set, then is swallowed so the base handler still runs.
		try {
			// Event message codes sent by the server
			switch (message.message) {
				case 10803: // last/next run update
					// Index 0 is the last run and index 1 the next run, both in seconds like the
					// constructor's values.
					lastRun = message.data.getInt(0);
					nextRun = message.data.getInt(1);
					break;

				case 10804: // active state
					eventActive = message.data.getBoolean(0);
					break;

				case 10805: // limit
					eventLimit = message.data.getInt(0);
					break;

				case 10807: // trigger
					triggerType = message.data.getInt(0);
					triggerVariableID = message.data.getInt(1);
					break;

				case 10808: // trigger value
					triggerValue = message.data.getInt(0);
					break;

				case 10809: // trigger execution
					triggerSubsequentExecution = message.data.getBoolean(0);
					break;

				case 10810: // cyclic settings
					// Indices 0 to 5 are date type code, date value, date day, date day value,
					// time type code and time value; an out-of-range type code throws an unchecked
					// exception that skips the base handler.
					cyclicDateType = IPSCyclicDateType.values()[message.data.getInt(0)];
					cyclicDateValue = message.data.getInt(1);
					cyclicDateDay = message.data.getInt(2);
					cyclicDateDayValue = message.data.getInt(3);
					cyclicTimeType = IPSCyclicTimeType.values()[message.data.getInt(4)];
					cyclicTimeValue = message.data.getInt(5);
					break;

				case 10811: // cyclic date from
					// Only these three keys are overwritten; other keys copied at construction
					// stay, as in the other range messages.
					cyclicDateFrom.put("day", message.data.getInt(0));
					cyclicDateFrom.put("month", message.data.getInt(1));
					cyclicDateFrom.put("year", message.data.getInt(2));
					break;

				case 10812: // cyclic date to
					cyclicDateTo.put("day", message.data.getInt(0));
					cyclicDateTo.put("month", message.data.getInt(1));
					cyclicDateTo.put("year", message.data.getInt(2));
					break;

				case 10813: // cyclic time from
					cyclicTimeFrom.put("hour", message.data.getInt(0));
					cyclicTimeFrom.put("minute", message.data.getInt(1));
					break;

				case 10814: // cyclic time to
					cyclicTimeTo.put("hour", message.data.getInt(0));
					cyclicTimeTo.put("minute", message.data.getInt(1));
					break;

				case 10815: // add schedule action
					// Data is [id, name, color]; no check for an existing ID, so a repeated
					// message adds a duplicate action.
					IPSEventAction action = new IPSEventAction();
					action.id = message.data.getInt(0);
					action.name = message.data.getString(1);
					action.color = message.data.getInt(2);
					scheduleActions.add(action);
					break;

				case 10816: // remove schedule action
					IPSEventAction actionToRemove = null;
					// The loop keeps the last match, so with duplicate IDs only that entry is
					// removed; an unknown ID changes nothing.
					for (IPSEventAction item : scheduleActions) {
						if (item.id == message.data.getInt(0)) {
							actionToRemove = item;
						}
					}
					if (actionToRemove != null) scheduleActions.remove(actionToRemove);
					break;

				case 10817: // change schedule action
					// The last action with ID data[0] takes name data[1] and color data[2]; an
					// unknown ID is ignored.
					IPSEventAction actionToChange = null;
					for (IPSEventAction item : scheduleActions) {
						if (item.id == message.data.getInt(0)) {
							actionToChange = item;
						}
					}
					if (actionToChange != null) {
						actionToChange.name = message.data.getString(1);
						actionToChange.color = message.data.getInt(2);
					}
					break;

				case 10818: // add schedule group
					// Data is [id, days]; the group starts empty and gets points through message
					// 10821.
					IPSEventGroup group = new IPSEventGroup();
					group.id = message.data.getInt(0);
					group.days = message.data.getInt(1);
					group.points = new ArrayList<>();
					scheduleGroups.add(group);
					break;

				case 10819: // remove schedule group
					IPSEventGroup groupToRemove = null;
					for (IPSEventGroup item : scheduleGroups) {
						if (item.id == message.data.getInt(0)) {
							groupToRemove = item;
						}
					}
					if (groupToRemove != null) scheduleGroups.remove(groupToRemove);
					break;

				case 10820: // change schedule group
					IPSEventGroup groupToChange = null;
					for (IPSEventGroup item : scheduleGroups) {
						// Only days changes; the group's points are kept.
						if (item.id == message.data.getInt(0)) {
							groupToChange = item;
						}
					}
					if (groupToChange != null) {
						groupToChange.days = message.data.getInt(1);
					}
					break;

				case 10821: // add schedule point
					// Data is [groupID, pointID, hour, minute, second, actionID]; the point is
					// built before the group lookup and dropped if no group matches.
					IPSEventPoint pointToAdd = new IPSEventPoint();
					pointToAdd.id = message.data.getInt(1);
					pointToAdd.start = new HashMap<>();
					pointToAdd.start.put("hour", message.data.getInt(2));
					pointToAdd.start.put("minute", message.data.getInt(3));
					pointToAdd.start.put("second", message.data.getInt(4));
					pointToAdd.actionID = message.data.getInt(5);
					IPSEventGroup pointToAddGroup = null;
					for (IPSEventGroup item : scheduleGroups) {
						if (item.id == message.data.getInt(0)) {
							pointToAddGroup = item;
						}
					}
					if (pointToAddGroup != null) {
						pointToAddGroup.points.add(pointToAdd);
					}
					break;

				case 10822: // remove schedule point
					// Data is [groupID, pointID]; both lookups keep the last match, and a missing
					// group or point means no change.
					IPSEventGroup pointToRemoveGroup = null;
					for (IPSEventGroup item : scheduleGroups) {
						if (item.id == message.data.getInt(0)) {
							pointToRemoveGroup = item;
						}
					}
					if (pointToRemoveGroup != null) {
						IPSEventPoint pointToRemove = null;
						for (IPSEventPoint item : pointToRemoveGroup.points) {
							if (item.id == message.data.getInt(1)) {
								pointToRemove = item;
							}
						}
						if (pointToRemove != null) pointToRemoveGroup.points.remove(pointToRemove);
					}
					break;

				case 10823: // change schedule point
					// Same layout as message 10821; the point's start map is updated in place
					// along with its action ID.
					IPSEventGroup pointToChangeGroup = null;
					for (IPSEventGroup item : scheduleGroups) {
						if (item.id == message.data.getInt(0)) {
							pointToChangeGroup = item;
						}
					}
					if (pointToChangeGroup != null) {
						IPSEventPoint pointToChange = null;
						for (IPSEventPoint item : pointToChangeGroup.points) {
							if (item.id == message.data.getInt(1)) {
								pointToChange = item;
							}
						}
						if (pointToChange != null) {
							pointToChange.start.put("hour", message.data.getInt(2));
							pointToChange.start.put("minute", message.data.getInt(3));
							pointToChange.start.put("second", message.data.getInt(4));
							pointToChange.actionID = message.data.getInt(5);
						}
					}
					break;

			}
		} catch (JSONException e) {
		}

		// Reached after the switch whether it matched, did not match or stopped on a
		// JSONException.
		super.processMessage(message);
	}

	/**
	 * Sends changes as a JSON string with a leading 0, this object's ID and mode; the anonymous
	 * response overrides nothing, so each callback is an empty default and the outcome is ignored.
	 */
	void setEvent(JSONObject changes, int mode) {
		proxy.executeCommand(0, objectID, mode, changes.toString(), new JsonRpcResponse() {
		});
	}

	@Override
	public int compareTo(IPSObject another) {
		// Only events sharing a position with another IPSEvent are refined: first by type ordinal,
		// so a trigger (0) sorts before a cyclic event (1), then triggers by trigger type and
		// variable ID, cyclic events by date and time type ordinals. Full ties and other objects
		// fall back to the base order.
		if ((objectPosition == another.objectPosition) && (another instanceof IPSEvent)) {
			if (eventType != ((IPSEvent) another).eventType) {
				return eventType.compareTo(((IPSEvent) another).eventType);
			} else if (eventType == IPSEventType.etTrigger) {
				if (triggerType != ((IPSEvent) another).triggerType) {
					return Double.compare(triggerType, ((IPSEvent) another).triggerType);
				} else if (triggerVariableID != ((IPSEvent) another).triggerVariableID) {
					return Double.compare(triggerVariableID, ((IPSEvent) another).triggerVariableID);
				}
			}
			if (eventType == IPSEventType.etCyclic) {
				if (cyclicDateType != ((IPSEvent) another).cyclicDateType) {
					return cyclicDateType.compareTo(((IPSEvent) another).cyclicDateType);
				} else if (cyclicTimeType != ((IPSEvent) another).cyclicTimeType) {
					return cyclicTimeType.compareTo(((IPSEvent) another).cyclicTimeType);
				}
			}
		}
		return super.compareTo(another);
	}

	/**
	 * Returns "-" for a next run already past, the localized today or tomorrow text plus time, or
	 * else the locale date and time.
	 */
	public String toString(Context context) {
		// Days are counted in the server time zone, the one the texts below are formatted in.
		TimeZone zone = getProxy().getConfigurator().getConnection().getServerTimeZone().equals("") ? TimeZone.getDefault() : TimeZone.getTimeZone(getProxy().getConfigurator().getConnection().getServerTimeZone());
		Calendar cal = GregorianCalendar.getInstance(zone);
		// The 1000L literal makes the product a long; an int product would overflow, e.g.
		// 1,700,000,000 × 1000 exceeds Integer.MAX_VALUE.
		cal.setTimeInMillis(nextRun * 1000L);

		Calendar today = GregorianCalendar.getInstance(zone);
		// Day-only calendars made of the server time zone's dates are used to compare calendar days.
		Calendar nextRunMidnight = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		GregorianCalendar todayMidnight = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

		// Relies on the lenient calendar rolling the day over, e.g. 31 January plus one gives 1
		// February.
		GregorianCalendar nextDay = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) + 1);

		// Formats follow the device locale and 12/24-hour setting; they are switched to the server
		// zone when one is set, matching the calendars.
		DateFormat localeDateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
		DateFormat localeTimeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());

		if (!getProxy().getConfigurator().getConnection().getServerTimeZone().equals(""))
			localeDateFormat.setTimeZone(TimeZone.getTimeZone(getProxy().getConfigurator().getConnection().getServerTimeZone()));

		if (!getProxy().getConfigurator().getConnection().getServerTimeZone().equals(""))
			localeTimeFormat.setTimeZone(TimeZone.getTimeZone(getProxy().getConfigurator().getConnection().getServerTimeZone()));

		String dateText = localeDateFormat.format(cal.getTime());
		String timeText = localeTimeFormat.format(cal.getTime());

		// For second-based cycles ":ss" goes before the first space, so "9:05 PM" becomes "9:05:30
		// PM", or at the end, so "21:05" becomes "21:05:30".
		if (cyclicTimeType == IPSEvent.IPSCyclicTimeType.cttSecond) {
			StringBuilder builder = new StringBuilder(timeText);
			int spaceIndex = timeText.indexOf(' ');
			if (spaceIndex != -1) builder.insert(spaceIndex, String.format(":%02d", cal.get(Calendar.SECOND)));
			else builder.append(String.format(":%02d", cal.get(Calendar.SECOND)));
			timeText = builder.toString();
		}

		// The past check against the current instant comes first; only then are calendar days
		// compared.
		if (cal.before(today))
			return "-";
		else if (nextRunMidnight.equals(todayMidnight))
			return context.getResources().getString(R.string.event_today) + ", " + timeText;
		else if (nextRunMidnight.equals(nextDay))
			return context.getResources().getString(R.string.event_tomorrow) + ", " + timeText;
		else
			return dateText + " " + timeText;
	}

	/**
	 * Returns the internal map itself, so a caller's changes alter this event and later message
	 * updates show through; the same holds for the other map and list getters.
	 */
	public Map<String, Integer> getCyclicDateFrom() {
		return cyclicDateFrom;
	}

	public boolean getEventActive() {
		return eventActive;
	}

	public int getCyclicDateValue() {
		return cyclicDateValue;
	}

	public int getCyclicDateDay() {
		return cyclicDateDay;
	}

	public int getCyclicDateDayValue() {
		return cyclicDateDayValue;
	}

	public Map<String, Integer> getCyclicTimeFrom() {
		return cyclicTimeFrom;
	}

	public IPSCyclicTimeType getCyclicTimeType() {
		return cyclicTimeType;
	}

	public int getCyclicTimeValue() {
		return cyclicTimeValue;
	}

	public IPSCyclicDateType getCyclicDateType() {
		return cyclicDateType;
	}

	public ArrayList<IPSEventAction> getScheduleActions() {
		return scheduleActions;
	}

	public ArrayList<IPSEventGroup> getScheduleGroups() {
		return scheduleGroups;
	}
}
