/*
 * Lets the user edit the weekly schedule of one event, which is read through DBIntentHelper under
 * the key in the "transferEvent" extra. fillEventData copies the event's active flag, day groups,
 * switch points and actions into the eventData JSON. buildListFromEventData flattens that model
 * into rows: an on/off switch, a header and a time slider per group, and a colour legend. Tapping
 * or dragging a slider opens ActivityEventSchedulePoint. Its result goes through
 * updateScheduleEntry, which edits the group's points, and cleanupGroup, which tidies them, before
 * the rows are rebuilt. Edited keys are also copied into eventChanges, which the save button sends
 * to the event before finishing.
 */
package de.tordeza.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSEvent;
import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.JSONHelper;
import de.tordeza.main.view.ViewScheduleSelector;
import de.tordeza.mobile.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEventSchedule extends BroadcastListActivity {

    /**
     * Working model of the whole event. It holds "eventActive", plus "scheduleGroups" (each with
     * id, days, and points of id, start {hour, minute, second} and actionID) and "scheduleActions"
     * (id, name, color). The list is always rebuilt from this object.
     */
    final JSONObject eventData = new JSONObject();
    /**
     * Holds only the keys the user has touched. Being non-empty is what makes the save button send
     * anything. After a schedule edit it refers to the same arrays as eventData, not to copies.
     */
    final JSONObject eventChanges = new JSONObject();
    final ArrayList<ScheduleListItem> scheduleList = new ArrayList<ScheduleListItem>();
    ActivityEventSchedule context = null;
    LayoutInflater layoutInflater = null;
    ScheduleListAdapter scheduleListAdapter;
    IPSEvent eventObject;
    /**
     * Highest point id loaded from the event. createPointWithMinute pre-increments it, so new
     * points get ids above every loaded one.
     */
    int maxPointID;

    public enum CellType {
        SWITCH, HEADER, LEGEND, POINT
    }

    /**
     * One list row. For SWITCH, HEADER and LEGEND rows, object carries the text, flag or colour to
     * show. POINT rows also carry, in array, the slider marks built for their group, and the group
     * itself in object.
     */
    class ScheduleListItem implements Serializable {
        CellType cellType;
        JSONArray array;
        JSONObject object;

        ScheduleListItem(CellType cellType) {
            this.cellType = cellType;
        }

        ScheduleListItem(CellType cellType, JSONArray array) {
            this.cellType = cellType;
            this.array = array;
        }

        ScheduleListItem(CellType cellType, JSONObject object) {
            this.cellType = cellType;
            this.object = object;
        }

        ScheduleListItem(CellType cellType, JSONArray array, JSONObject object) {
            this.cellType = cellType;
            this.array = array;
            this.object = object;
        }

        /**
         * The JSON fields are written as their text form and parsed back in readObject, since the
         * org.json types are not Serializable themselves.
         */
        private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.writeObject(this.cellType);
            oos.writeObject(this.array.toString());
            oos.writeObject(this.object.toString());
        }

        /**
         * If either JSON string fails to parse, the exception is swallowed and the remaining
         * fields stay null.
         */
        private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
            this.cellType = (CellType) ois.readObject();
            try {
                this.array = new JSONArray((String) ois.readObject());
                this.object = new JSONObject((String) ois.readObject());
            } catch (Exception ex) {
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // CustomTrustManager.checkForInit runs before any request can be made from this screen,
        // including the save button's setEvent call.
        super.onCreate(savedInstanceState);

        CustomTrustManager.checkForInit(this);

        this.context = this;
        this.layoutInflater = context.getLayoutInflater();

        // Throws if the activity was started without extras, so callers must always supply
        // "transferEvent" and "title".
        eventObject = (IPSEvent) DBIntentHelper.readObject(this, this.getIntent().getExtras().getString("transferEvent"));

        // Build the action bar
        View actionBarView = this.getLayoutInflater().inflate(R.layout.activity_custom_actionbar, null);
        Helper.setActionBar(actionBarView, this.getIntent().getExtras().getString("title"), 0, R.drawable._save, 0,
                null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without edits nothing is sent. The call's callbacks are empty, and
                        // finish runs straight away without waiting for the request.
                        if (eventChanges.length() > 0) {
                            eventObject.setEvent(context, eventChanges, new JsonRpcResponse() {
                                @Override
                                public void requestReady(JsonRpcRequest request) {
                                }

                                @Override
                                public void requestDidSucceed(JsonRpcRequest request, Object result) {
                                }
                            });
                        }
                        context.finish();
                    }

                }, null);
        // The right action-bar item stays hidden until an edit shows it again, from the switch
        // listener, onActivityResult or buildListFromEventData.
        actionBarView.findViewById(R.id.menuitem_right).setVisibility(View.INVISIBLE);
        this.getActionBar().setDisplayHomeAsUpEnabled(false);
        this.getActionBar().setDisplayShowHomeEnabled(false);
        this.getActionBar().setDisplayShowCustomEnabled(true);
        this.getActionBar().setDisplayShowTitleEnabled(false);
        this.getActionBar().setCustomView(actionBarView);
        // ~Action Bar

        fillEventData();
        // Must run after fillEventData, because it reads the eventData keys that fillEventData
        // writes.
        buildListFromEventData();

        this.setContentView(R.layout.activity_listviewswipe);

        this.getListView().setDivider(null);
        this.getListView().setDividerHeight(0);
        this.getListView().setSelector(android.R.color.transparent);
        this.getListView().requestDisallowInterceptTouchEvent(true);

        // The adapter wraps scheduleList itself, so rebuilding that list and calling
        // notifyDataSetChanged is enough to refresh the screen.
        scheduleListAdapter = new ScheduleListAdapter(context, this.scheduleList, this.getListView());
        this.setListAdapter(scheduleListAdapter);
    }

    /**
     * Maps each ScheduleListItem to a freshly inflated row by its cellType. convertView is never
     * reused, so every call inflates and wires a new view.
     */
    class ScheduleListAdapter extends ArrayAdapter {
        private ListView listView;
        private ActivityEventSchedule context;

        ScheduleListAdapter(ActivityEventSchedule context, ArrayList<ScheduleListItem> list, ListView listView) {
            super(context, 0, list);

            this.context = context;
            this.listView = listView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ScheduleListItem dataObject = (ScheduleListItem) this.getItem(position);
            View cell = null;

            switch (dataObject.cellType) {
                case SWITCH:
                    cell = layoutInflater.inflate(R.layout.activity_event_cell_switchactive, null);

                    CheckBox cb = (CheckBox) cell.findViewById(R.id.event_active);
                    // The checked state is set here, before the change listener is attached below,
                    // so restoring it does not count as a user edit.
                    cb.setChecked(dataObject.object.optBoolean("eventActive"));
                    break;

                case HEADER:
                    cell = layoutInflater.inflate(R.layout.activity_event_cell_schedulegroup, null);

                    TextView tv = (TextView) cell.findViewById(R.id.schedule_group_title);
                    tv.setText(dataObject.object.optString("title"));
                    break;

                case LEGEND:
                    cell = layoutInflater.inflate(R.layout.activity_event_cell_schedulelegend, null);

                    TextView nameView = (TextView) cell.findViewById(R.id.schedule_legend_name);
                    nameView.setText(dataObject.object.optString("name"));

                    View colorView = cell.findViewById(R.id.schedule_legend_color);
                    // Adds full alpha to a 24-bit RGB colour. For example 0x00FF00 becomes
                    // 0xFF00FF00, which is opaque green.
                    colorView.setBackgroundColor(dataObject.object.optInt("color") + 0xff000000);
                    break;

                case POINT:
                    cell = layoutInflater.inflate(R.layout.activity_event_cell_schedulepoint, null);

                    ViewScheduleSelector slider = (ViewScheduleSelector) cell.findViewById(R.id.schedule_selector);
                    slider.listView = this.listView;
                    // The slider draws the marks made in buildListFromEventData, each with a color
                    // and a minutesStart.
                    slider.points = dataObject.array;

                    slider.setTimeChangeListener(new ViewScheduleSelector.OnTimeChangeListener() {
                        @Override
                        public void onTouchRelease(ViewScheduleSelector view, int minuteStart, int minuteEnd) {
                            // When the slider is released, its start and end minutes go to
                            // openSchedulePointActivity. Equal minutes mean a tap, different ones
                            // a dragged range.
                            openSchedulePointActivity(dataObject, minuteStart, minuteEnd);
                        }
                    });
                    break;
            }

            if (dataObject.cellType == CellType.SWITCH) {
                CheckBox switchActive = (CheckBox) cell.findViewById(R.id.event_active);
                switchActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // The flag is written to both objects. eventData keeps a later rebuild
                            // showing the new state, and eventChanges marks it for saving.
                            eventData.put("eventActive", isChecked);
                            eventChanges.put("eventActive", isChecked);
                            getActionBar().getCustomView().findViewById(R.id.menuitem_right).setVisibility(View.VISIBLE);
                        } catch (JSONException ex) {
                        }
                    }
                });
            }

            // Unless the next row is a slider row, or this is the last row, the row's divider
            // margins are cleared so it spans the full width. Rows followed by a slider keep their
            // inset divider.
            if (!(position + 1 < this.getCount() && ((ScheduleListItem) this.getItem(position + 1)).cellType == CellType.POINT)) {
                View horizontalDivider = cell.findViewById(R.id.cell_divider);
                if (horizontalDivider != null) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) horizontalDivider.getLayoutParams();
                    marginLayoutParams.setMargins(0, 0, 0, 0);
                }
            }

            return cell;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.isFinishing()) {
            // The stored event entry is dropped only when the activity is really finishing. A
            // recreated instance, such as after a rotation, must still be able to read it in
            // onCreate.
            DBIntentHelper.remove(this, this.getIntent().getExtras().getString("transferEvent"));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        if (resultCode == Activity.RESULT_OK && result != null) {
            Bundle extras = result.getExtras();
            // The point editor returns minutes since midnight plus ids. An editedEntryID of -1
            // means a new range rather than a change to an existing point.
            updateScheduleEntry(extras.getInt("timeStart"), extras.getInt("timeEnd"), extras.getInt("groupID"), extras.getInt("actionID"), extras.getInt("editedEntryID"));

            this.buildListFromEventData();
            // The list has just been rebuilt in place, so the adapter only needs to be told that
            // its data changed.
            scheduleListAdapter.notifyDataSetChanged();
            scheduleListAdapter.setNotifyOnChange(true);

            this.getActionBar().getCustomView().findViewById(R.id.menuitem_right).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears and refills scheduleList from eventData. The result is the switch row, then either a
     * single "no actions" header or, per group, a header and a slider row followed by the legend.
     */
    private void buildListFromEventData() {
        JSONArray scheduleActions;

        this.scheduleList.clear();
        // Only a copy of the flag goes into the row. The switch listener writes changes back to
        // eventData directly.
        this.scheduleList.add(new ScheduleListItem(CellType.SWITCH, JSONHelper.makeJSON("eventActive", Boolean.valueOf(eventData.optBoolean("eventActive")))));
        scheduleActions = eventData.optJSONArray("scheduleActions");
        JSONArray scheduleGroups = eventData.optJSONArray("scheduleGroups");

        // With no actions there is nothing to colour, so groups and the legend are skipped
        // entirely.
        if (eventData.optJSONArray("scheduleActions").length() == 0) {
            this.scheduleList.add(new ScheduleListItem(CellType.HEADER, JSONHelper.makeJSON("title", this.getString(R.string.event_no_schedule_actions))));
        } else {
            for (int b = 0; b < scheduleGroups.length(); b++) {
                final JSONObject group = (JSONObject) scheduleGroups.opt(b);
                JSONArray groupPoints = group.optJSONArray("points");
                // The header title is built from the group's days value by Helper.daysToString.
                this.scheduleList.add(new ScheduleListItem(CellType.HEADER, JSONHelper.makeJSON("title", Helper.daysToString(group.optInt("days"), context))));

                JSONArray sliderPoints = new JSONArray();
                for (int a = 0; a < groupPoints.length(); a++) {
                    JSONObject entry = groupPoints.optJSONObject(a);

                    // Each mark takes the colour of the action whose id matches the point's
                    // actionID, and its start time in minutes. For example, start 7:30 gives 7 *
                    // 60 + 30 = 450.
                    sliderPoints.put(JSONHelper.makeJSON("color", Helper.findObjectValueInArray(scheduleActions, "id", entry.optString("actionID")).optInt("color"), "minutesStart", (entry.optJSONObject("start").optInt("hour") * 60) + entry.optJSONObject("start").optInt("minute")));
                }
                // The row keeps the group object so that openSchedulePointActivity can read its id
                // and days later.
                this.scheduleList.add(new ScheduleListItem(CellType.POINT, sliderPoints, group));
            }

            this.scheduleList.add(new ScheduleListItem(CellType.HEADER, JSONHelper.makeJSON("title", this.getString(R.string.legend))));
            for (int a = 0; a < scheduleActions.length(); a++) {
                JSONObject entry = scheduleActions.optJSONObject(a);
                this.scheduleList.add(new ScheduleListItem(CellType.LEGEND, JSONHelper.makeJSON("name", entry.optString("name"), "color", entry.optInt("color"))));
            }

            // After a rebuild caused by an edit, the save item is shown again.
            if (eventChanges.length() > 0) {
                this.getActionBar().getCustomView().findViewById(R.id.menuitem_right).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sorts a group's points by start minute, then drops redundant ones. A point is dropped when
     * it has the same action as the point before it, since no change happens there, or the same
     * start as that point. The sorted remainder replaces the group's "points" array. Any
     * JSONException stops the work silently and may leave the array untouched.
     */
    public void cleanupGroup(JSONObject group) {
        try {

            List<JSONObject> jsonObjectsList = new ArrayList<JSONObject>();
            for (int i = 0; i < group.getJSONArray("points").length(); i++) {
                jsonObjectsList.add(group.getJSONArray("points").getJSONObject(i));
            }

            // Orders by hour * 60 + minute. Seconds are ignored, and equal starts compare as 0.
            Collections.sort(jsonObjectsList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    if (timeToMinute(lhs.optJSONObject("start")) < timeToMinute(rhs.optJSONObject("start"))) {
                        return -1;
                    } else if (timeToMinute(lhs.optJSONObject("start")) > timeToMinute(rhs.optJSONObject("start"))) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            JSONObject lastObject = null;
            List<JSONObject> removeObjects = new ArrayList<JSONObject>();
            // lastObject advances even past points marked for removal. With starts 0 (A), 360 (A),
            // 480 (A), the points at 360 and 480 are both marked in one pass.
            for (JSONObject point : jsonObjectsList) {
                if (lastObject != null && lastObject.getInt("actionID") == point.getInt("actionID")) {
                    removeObjects.add(point);
                }
                if (lastObject != null && lastObject.getJSONObject("start").toString().equals(point.getJSONObject("start").toString())) {
                    removeObjects.add(point);
                }
                lastObject = point;
            }

            if (removeObjects.size() > 0) {
                for (JSONObject remObj : removeObjects) {
                    jsonObjectsList.remove(remObj);
                }
            }

            JSONArray reconstructed = new JSONArray();
            for (JSONObject point : jsonObjectsList) {
                reconstructed.put(point);
            }
            // Replaces the array with a new one. Callers holding the old "points" array no longer
            // see the group's contents.
            group.put("points", reconstructed);

            // do it until everything is clean
            if (removeObjects.size() > 0) {
                // Removing points can leave new neighbours with the same action, so passes repeat
                // until one removes nothing.
                cleanupGroup(group);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Builds a new point with a fresh id. Minute 1440 gives hour 24, minute 0, and
     * updateScheduleEntry treats hour 24 as outside the day.
     */
    public JSONObject createPointWithMinute(int minute, int actionID) {
        final JSONObject point = new JSONObject();

        try {
            point.put("id", ++this.maxPointID);
            // minute / 60 is integer division, so the floor has no effect and the hour is stored
            // as a double. For example, 615 gives hour 10.0 and minute 15. timeToMinute reads it
            // back with optInt.
            point.put("start", new JSONObject().put("hour", Math.floor(minute / 60)).put("minute", minute % 60).put("second", 0));
            point.put("actionID", actionID);
        } catch (JSONException ex) {
        }

        return point;
    }

    /**
     * Copies the event object into eventData and records the largest point id in maxPointID. A
     * JSONException stops the copy and leaves whatever was already written.
     */
    private void fillEventData() {
        try {

            eventData.put("eventActive", eventObject.getEventActive());

            JSONArray groups = new JSONArray();
            JSONArray actions = new JSONArray();

            for (IPSEvent.IPSEventGroup group : eventObject.getScheduleGroups()) {
                JSONObject groupObj = new JSONObject();
                JSONArray points = new JSONArray();

                for (IPSEvent.IPSEventPoint point : group.points) {
                    final JSONObject pointObj = new JSONObject();
                    pointObj.put("id", point.id);
                    pointObj.put("start", new JSONObject().put("hour", point.start.get("hour")).put("minute", point.start.get("minute")).put("second", point.start.get("second")));
                    pointObj.put("actionID", point.actionID);
                    points.put(pointObj);
                    // maxPointID starts at 0 as a field default, so it never ends below 0, even
                    // when every loaded id is negative.
                    maxPointID = Math.max(maxPointID, point.id);
                }

                groupObj.put("id", group.id);
                groupObj.put("days", group.days);
                groupObj.put("points", points);
                groups.put(groupObj);
            }

            for (IPSEvent.IPSEventAction action : eventObject.getScheduleActions()) {
                JSONObject actionObj = new JSONObject();
                actionObj.put("id", action.id);
                actionObj.put("name", action.name);
                actionObj.put("color", action.color);
                actions.put(actionObj);
            }

            eventData.put("scheduleGroups", groups);
            eventData.put("scheduleActions", actions);
        } catch (JSONException e) {
        }
    }

    /**
     * Opens the point editor for one group's slider. It works in two modes: a drag (start differs
     * from end) asks for a new range, and a tap (start equals end) edits the segment under the
     * finger. The result comes back through onActivityResult.
     */
    public void openSchedulePointActivity(ScheduleListItem listItem, int minuteStart, int minuteEnd) {
        final Intent intent = new Intent(this.context, ActivityEventSchedulePoint.class);
        intent.putExtra("title", Helper.daysToString(listItem.object.optInt("days"), this.context));
        // The actions are stored through DBIntentHelper, and the extra carries the value
        // writeString returns, not the JSON itself.
        intent.putExtra("transferScheduleActions", DBIntentHelper.writeString(this.context, eventData.optJSONArray("scheduleActions").toString(), "ACT"));

        // The group is looked up again by id in eventData, so the live points are used rather than
        // those captured when the row was built.
        final JSONObject group = JSONHelper.findObjectByValue(eventData.optJSONArray("scheduleGroups"), "id", listItem.object.optInt("id"), JSONHelper.Comparator.EQUAL, JSONHelper.Result.FIRST);

        // This picks the last point starting strictly before minuteStart, which is taken as the
        // action in force there. It assumes the points are in start order, which cleanupGroup
        // keeps after each edit.
        JSONObject startPoint = JSONHelper.last(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {
            @Override
            public boolean predicate(JSONObject object) {
                return timeToMinute(object.optJSONObject("start")) < minuteStart;
            }
        }));

        final int fStartMinute = minuteStart;
        final int fEndMinute = minuteEnd;

        int groupID = 0;
        int actionID = 0;
        int editedEntryID = -1;

        if (minuteStart != minuteEnd) {
            // The first action is the default, replaced by the action in force at the range start
            // when a point precedes it.
            actionID = JSONHelper.first(eventData.optJSONArray("scheduleActions")).optInt("id");
            if (startPoint != null) {
                actionID = startPoint.optInt("actionID");
            }

            intent.putExtra("timeStart", fStartMinute);
            intent.putExtra("timeEnd", fEndMinute);
            intent.putExtra("groupID", listItem.object.optInt("id"));
            intent.putExtra("actionID", actionID);
            intent.putExtra("editedEntryID", -1);
        } else {
            // For a tap, the segment runs from the last point at or before the tap to the first
            // point at or after it. For example, with points 0 (A), 480 (B) and 1020 (A), a tap at
            // 600 gives start 480, end 1020, action B, and the id of the point at 480.
            final JSONObject editedStartPoint = JSONHelper.last(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {
                @Override
                public boolean predicate(JSONObject object) {
                    return timeToMinute(object.optJSONObject("start")) <= fStartMinute;
                }
            }));

            final JSONObject endPoint = JSONHelper.first(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {
                @Override
                public boolean predicate(JSONObject object) {
                    return timeToMinute(object.optJSONObject("start")) >= fStartMinute;
                }
            }));

            actionID = JSONHelper.first(eventData.optJSONArray("scheduleActions")).optInt("id");
            int startMinute = 0;
            // These defaults cover a tap with no point before it (segment starts at midnight) or
            // none after it (segment runs to the day's end).
            int endMinute = 1440;

            if (editedStartPoint != null) {
                editedEntryID = editedStartPoint.optInt("id");
                startMinute = timeToMinute(editedStartPoint.optJSONObject("start"));
                actionID = editedStartPoint.optInt("actionID");
            }
            if (endPoint != null) {
                endMinute = timeToMinute(endPoint.optJSONObject("start"));
            }

            groupID = group.optInt("id");

            intent.putExtra("timeStart", startMinute);
            intent.putExtra("timeEnd", endMinute);
            intent.putExtra("groupID", groupID);
            intent.putExtra("actionID", actionID);
            intent.putExtra("editedEntryID", editedEntryID);
        }
        this.context.startActivityForResult(intent, 0);
    }

    /**
     * Applies an editor result to one group's points. An existing point is moved, or a new range
     * is inserted; points inside the range are removed; the group is cleaned; and the groups and
     * actions are marked as changed. An empty range at a nonzero minute is ignored. A
     * JSONException abandons the update, possibly midway.
     */
    public void updateScheduleEntry(int fStartMinute, int fEndMinute, int scheduleGroupID, int actionID, int editedEntryID) {
        if (fStartMinute == fEndMinute && fStartMinute != 0)
            return;

        try {
            // An end of 0 means the end of the day. For example, start 0 and end 0 become the full
            // day, 0 to 1440.
            if (fEndMinute == 0) fEndMinute = 1440;

            final int startMinute = fStartMinute;
            final int endMinute = fEndMinute;
            JSONObject group = JSONHelper.findObjectByValue(eventData.optJSONArray("scheduleGroups"), "id", scheduleGroupID, JSONHelper.Comparator.EQUAL, JSONHelper.Result.FIRST);

            // Editing an existing point. The edited point moves to the new start and takes the new
            // action. The first point after its old start moves to the new end, or a point at the
            // new end is added with prevAction.
            if (editedEntryID > -1) {
                final JSONObject editedStartPoint = JSONHelper.findObjectByValue(group.optJSONArray("points"), "id", editedEntryID, JSONHelper.Comparator.EQUAL, JSONHelper.Result.FIRST);
                JSONObject endPoint = JSONHelper.first(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {
                    @Override
                    public boolean predicate(JSONObject object) {
                        return timeToMinute(object.optJSONObject("start")) > timeToMinute(editedStartPoint.optJSONObject("start"));
                    }
                }));

                // The action that resumes after the edited range. If it matches the new action,
                // another action, where there is one, is picked instead so the end point still
                // marks a change.
                int prevAction = editedStartPoint.optInt("actionID");
                if (prevAction == actionID && eventData.optJSONArray("scheduleActions").length() > 1) {
                    prevAction = JSONHelper.findObjectByValue(eventData.optJSONArray("scheduleActions"), "id", prevAction, JSONHelper.Comparator.NOTEQUAL, JSONHelper.Result.FIRST).optInt("id");
                }

                boolean addAfter = false;
                // If the edited point was the midnight point and now starts later, a point at 0 is
                // added with prevAction, so the start of the day still has an action.
                if (timeToMinute(editedStartPoint.optJSONObject("start")) == 0 && startMinute != 0) {
                    addAfter = true;
                }

                // The hour is cast to int here, unlike in createPointWithMinute, so edited starts
                // hold integer hours.
                editedStartPoint.optJSONObject("start").put("hour", (int) Math.floor(fStartMinute / 60));
                editedStartPoint.optJSONObject("start").put("minute", fStartMinute % 60);
                editedStartPoint.put("actionID", actionID);

                if (endPoint != null) {
                    endPoint.optJSONObject("start").put("hour", (int) Math.floor(fEndMinute / 60));
                    endPoint.optJSONObject("start").put("minute", fEndMinute % 60);
                } else {
                    endPoint = this.createPointWithMinute(fEndMinute, prevAction);
                    group.optJSONArray("points").put(endPoint);
                }

                if (addAfter) {
                    group.optJSONArray("points").put(this.createPointWithMinute(0, prevAction));
                }

                final int fEndMinute2 = fEndMinute;
                // This removes every point strictly inside the new range, and any point at hour
                // 24, which is how an added end point at 1440 disappears again.
                JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {
                    @Override
                    public boolean predicate(JSONObject object) {
                        return (timeToMinute(object.optJSONObject("start")) > startMinute && timeToMinute(object.optJSONObject("start")) < fEndMinute2) || object.optJSONObject("start").optInt("hour") == 24;
                    }
                });

                final JSONObject endPoint2 = endPoint;
                // After the moves, another point may share the end minute. Only the chosen end
                // point is kept there.
                JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {
                    @Override
                    public boolean predicate(JSONObject object) {
                        return timeToMinute(object.optJSONObject("start")) == fEndMinute2 && !object.equals(endPoint2);
                    }
                });
            } else if (JSONHelper.first(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {
                @Override
                public boolean predicate(JSONObject object) {
                    return timeToMinute(object.optJSONObject("start")) == startMinute;
                }
            })) != null) {

                final int actionIDBase = actionID;
                // This can be the old point at the start itself. With 0 (A), 600 (B) and range 0
                // to 300 with action B, the point at 0 moves to 300 and keeps A, and a new B point
                // is added at 0.
                JSONObject endPoint = JSONHelper.last(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {
                    @Override
                    public boolean predicate(JSONObject object) {
                        return timeToMinute(object.optJSONObject("start")) <= endMinute;
                    }
                }));

                endPoint.optJSONObject("start").put("hour", (int) Math.floor(fEndMinute / 60));
                endPoint.optJSONObject("start").put("minute", fEndMinute % 60);

                // The new start point is added after the old one was moved. The removal at the end
                // then drops any other point left at the start with a different action.
                group.optJSONArray("points").put(this.createPointWithMinute(startMinute, actionID));

                final int fEndMinute2 = fEndMinute;
                JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {
                    @Override
                    public boolean predicate(JSONObject object) {
                        return (timeToMinute(object.optJSONObject("start")) > startMinute && timeToMinute(object.optJSONObject("start")) < fEndMinute2) || object.optJSONObject("start").optInt("hour") == 24;
                    }
                });

                final JSONObject endPoint2 = endPoint;
                JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {
                    @Override
                    public boolean predicate(JSONObject object) {
                        return timeToMinute(object.optJSONObject("start")) == fEndMinute2 && !object.equals(endPoint2);
                    }
                });
                JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {
                    @Override
                    public boolean predicate(JSONObject object) {
                        return timeToMinute(object.optJSONObject("start")) == fStartMinute && object.optInt("actionID") != actionIDBase;
                    }

                });
            } else {
                // For a range starting where no point starts, the new point is added at the start.
                // The last point inside (start, end] is then moved to the end, so its action
                // resumes there. For example, 0 (A), 480 (B) plus 300 to 600 with C gives 0 (A),
                // 300 (C), 600 (B).
                group.optJSONArray("points").put(this.createPointWithMinute(startMinute, actionID));

                final int fEndMinute2 = fEndMinute;
                final int fStartMinute2 = fStartMinute;
                JSONObject endPoint = JSONHelper.last(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {
                    @Override
                    public boolean predicate(JSONObject object) {
                        return timeToMinute(object.optJSONObject("start")) <= fEndMinute2 && timeToMinute(object.optJSONObject("start")) > fStartMinute2;
                    }
                }));

                if (endPoint != null) {
                    endPoint.optJSONObject("start").put("hour", (int) Math.floor(fEndMinute / 60));
                    endPoint.optJSONObject("start").put("minute", fEndMinute % 60);

                    final JSONObject endPoint2 = endPoint;
                    JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {
                        @Override
                        public boolean predicate(JSONObject object) {
                            return timeToMinute(object.optJSONObject("start")) == fEndMinute2 && !object.equals(endPoint2);
                        }
                    });
                } else {
                    final int firstActionID = JSONHelper.first(eventData.optJSONArray("scheduleActions")).optInt("id");
                    // If the group held no points before, the rest of the day gets a different
                    // action where one exists. For example, with actions A and B, an empty group
                    // plus 480 to 1020 with A gives 0 (B), 480 (A), 1020 (B).
                    if (group.optJSONArray("points").length() == 1) {
                        int lastActionID = firstActionID;
                        if (eventData.optJSONArray("scheduleActions").length() > 1) {
                            lastActionID = JSONHelper.findObjectByValue(eventData.optJSONArray("scheduleActions"), "id", actionID, JSONHelper.Comparator.NOTEQUAL, JSONHelper.Result.LAST).optInt("id");
                        }
                        if (fStartMinute > 0) {
                            group.optJSONArray("points").put(this.createPointWithMinute(0, lastActionID));
                        }
                        group.optJSONArray("points").put(this.createPointWithMinute(fEndMinute, lastActionID));
                    } else {
                        final JSONObject lastPoint = JSONHelper.last(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {
                            @Override
                            public boolean predicate(JSONObject object) {
                                return timeToMinute(object.optJSONObject("start")) < startMinute;
                            }
                        }));

                        // The range ends after the last point, so the action in force before the
                        // start resumes at the end; with no point before the start, the first
                        // action does.
                        group.optJSONArray("points").put(this.createPointWithMinute(fEndMinute, lastPoint != null ? lastPoint.optInt("actionID") : firstActionID));
                    }
                }

                final int fStartMinute3 = fStartMinute;
                final int fEndMinute3 = fEndMinute;
                // This removes points strictly inside the range and any at hour 24, including an
                // end point added at 1440.
                JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {
                    @Override
                    public boolean predicate(JSONObject object) {
                        return (timeToMinute(object.optJSONObject("start")) > fStartMinute3 && timeToMinute(object.optJSONObject("start")) < fEndMinute3) || object.optJSONObject("start").optInt("hour") == 24;
                    }
                });
            }

            // Sorting happens only here, after all insertions, so the order-dependent lookups
            // elsewhere rely on this call.
            this.cleanupGroup(group);

            // The whole groups and actions arrays are recorded, not just the edited group, so
            // saving sends the full schedule.
            eventChanges.put("scheduleGroups", eventData.get("scheduleGroups"));
            eventChanges.put("scheduleActions", eventData.get("scheduleActions"));
        } catch (JSONException e) {
        } // IGNORE
    }

    /**
     * Converts a start object to minutes since midnight, ignoring seconds. For example, {hour 7,
     * minute 30} gives 450. A null start counts as 0.
     */
    public int timeToMinute(JSONObject object) {
        if (object == null) return 0;
        return object.optInt("hour") * 60 + object.optInt("minute");
    }

}
