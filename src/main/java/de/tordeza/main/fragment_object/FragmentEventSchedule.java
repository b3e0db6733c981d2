/*
 * Shows an event's weekly schedule as an editable list and writes the edits back to the event.
 * onCreate copies the IPSEvent into the eventData JSON. buildListFromEventData turns that JSON
 * into scheduleList rows: an active switch, then a days header and a time-bar row for each group,
 * then a legend of actions. Touching a time bar calls openSchedulePointActivity, which opens
 * FragmentEventSchedulePoint for the chosen span; its result is parked in bundleCallback, and
 * onResume passes it to updateScheduleEntry, which edits the group's points, tidies them with
 * cleanupGroup and puts them into eventChanges. The action bar click sends eventChanges through
 * IPSEvent.setEvent and pops this fragment.
 */
package de.tordeza.main.fragment_object;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSEvent;
import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.fragment.ListFragmentExt;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.JSONHelper;
import de.tordeza.main.interfaces.FragmentCallbackInterface;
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

public class FragmentEventSchedule extends ListFragmentExt {

    // region Enums

    public enum CellType {

        /**
         * SWITCH is the active-flag row, HEADER a title row, LEGEND an action's name with its
         * colour swatch, and POINT the time bar of one day group; getView inflates a different
         * layout for each.
         */
        SWITCH, HEADER, LEGEND, POINT

    }

    // endregion

    // region Classes

    class ScheduleListAdapter extends ArrayAdapter<ScheduleListItem> {

        /**
         * Passed on to the ViewScheduleSelector of every POINT row.
         */
        private ListView listView;
        private LayoutInflater layoutInflater;

        ScheduleListAdapter(Activity context, ArrayList<ScheduleListItem> list, ListView listView) {
            super(context, 0, list);
            this.listView = listView;
            // Taken from the fragment's contextActivity field rather than the constructor
            // argument; onViewCreated passes that same activity, so both are one object.
            layoutInflater = (LayoutInflater) contextActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ScheduleListItem scheduleListItem = getItem(position);
            View view = null;

            // A fresh row is inflated on every call and convertView is never reused, so values and
            // listeners are set anew for each row.
            switch (scheduleListItem.cellType) {
                case SWITCH:

                    view = layoutInflater.inflate(R.layout.fragment_event_cell_switchactive, null);
                    ((CheckBox) view.findViewById(R.id.event_active)).setChecked(scheduleListItem.object.optBoolean("eventActive"));
                    break;
                case HEADER:

                    view = layoutInflater.inflate(R.layout.fragment_event_cell_schedulegroup, null);
                    TextView titleView = view.findViewById(R.id.schedule_group_title);
                    titleView.setText(scheduleListItem.object.optString("title"));
                    break;
                case LEGEND:

                    view = layoutInflater.inflate(R.layout.fragment_event_cell_schedulelegend, null);
                    titleView = view.findViewById(R.id.schedule_legend_name);
                    titleView.setText(scheduleListItem.object.optString("name"));

                    // Subtracting 0x1000000 turns a 24-bit RGB value into an opaque ARGB int: for
                    // example 0x00FF00 (65280) becomes -16711936, which is 0xFF00FF00, solid
                    // green.
                    view.findViewById(R.id.schedule_legend_color).setBackgroundColor(scheduleListItem.object.optInt("color") - 0x1000000);
                    break;
                case POINT:

                    view = layoutInflater.inflate(R.layout.fragment_event_cell_schedulepoint, null);

                    ViewScheduleSelector selector = view.findViewById(R.id.schedule_selector);
                    selector.listView = listView;
                    // The bar gets the derived points built in buildListFromEventData, each
                    // holding a colour and minutesStart, not the raw group points.
                    selector.points = scheduleListItem.array;
                    // When the finger lifts, the selected range goes to openSchedulePointActivity
                    // together with this row, whose object is the group JSON read there for its id
                    // and days.
                    selector.setTimeChangeListener(new ViewScheduleSelector.OnTimeChangeListener() {
                        @Override
                        public void onTouchRelease(ViewScheduleSelector view, int minuteStart, int minuteEnd) {
                            openSchedulePointActivity(scheduleListItem, minuteStart, minuteEnd);
                        }
                    });
                    break;
            }

            // The checkbox state was set above before this listener is attached, so setting it
            // does not fire onCheckedChanged or mark the event as changed.
            if (scheduleListItem.cellType == CellType.SWITCH) {
                CheckBox eventActive = (CheckBox) view.findViewById(R.id.event_active);
                eventActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // The flag goes into eventData so a rebuilt list keeps it, and into
                            // eventChanges so the action bar click sends it.
                            eventData.put("eventActive", isChecked);
                            eventChanges.put("eventActive", isChecked);
                            // Save Button
                            enableSaveButton = true;
                            refreshActionBar();
                        } catch (JSONException e) {

                        }
                    }
                });
            }

            // A row that is the last one, or is not followed by another time bar, has its divider
            // margins reset to zero; layouts without a cell_divider are passed over by the null
            // check.
            if (position + 1 >= getCount() || getItem(position + 1).cellType != CellType.POINT) {
                View divider = view.findViewById(R.id.cell_divider);
                if (divider != null) {
                    ((ViewGroup.MarginLayoutParams) divider.getLayoutParams()).setMargins(0, 0, 0, 0);
                }
            }

            return view;
        }
    }

    @SuppressWarnings("serial")
    class ScheduleListItem implements Serializable {

        /**
         * cellType picks the layout; array holds the time-bar points of a POINT row, and object
         * holds the row's data: the switch flag, a title, a legend entry or the group itself.
         */
        CellType cellType;
        JSONArray array;
        JSONObject object;

        ScheduleListItem(FragmentEventSchedule.CellType cellType) {
            this.cellType = cellType;
        }

        ScheduleListItem(FragmentEventSchedule.CellType cellType, JSONArray array) {
            this.cellType = cellType;
            this.array = array;
        }

        ScheduleListItem(FragmentEventSchedule.CellType cellType, JSONObject object) {
            this.cellType = cellType;
            this.object = object;
        }

        ScheduleListItem(FragmentEventSchedule.CellType cellType, JSONArray array, JSONObject object) {
            this.cellType = cellType;
            this.array = array;
            this.object = object;
        }

        /**
         * Writes the type and then the two JSON values as strings; readObject reads them back in
         * that same order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {

            out.writeObject(this.cellType);
            out.writeObject(this.array.toString());
            out.writeObject(this.object.toString());
        }

        /**
         * Any failure while reading or parsing the strings is swallowed, which leaves array and
         * object unset.
         */
        private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {

            this.cellType = (CellType) in.readObject();

            try {
                this.array = new JSONArray((String) in.readObject());
                this.object = new JSONObject((String) in.readObject());
            } catch (Exception e) {

            }
        }
    }


    // endregion

    // region Variables

    ScheduleListAdapter scheduleListAdapter;

    /**
     * Working JSON form of the event, filled by fillEventData and edited in place by the switch
     * and by updateScheduleEntry; every list rebuild reads from it.
     */
    final JSONObject eventData = new JSONObject();
    /**
     * Holds only the keys that were changed and is what ActionBarClickListener sends; while it is
     * not empty, a list rebuild keeps the save icon enabled.
     */
    final JSONObject eventChanges = new JSONObject();

    /**
     * Backing list of the adapter; buildListFromEventData clears and refills this same instance,
     * so the adapter keeps seeing it.
     */
    final ArrayList<ScheduleListItem> scheduleList = new ArrayList<>();

    private Activity contextActivity;
    private Fragment contextFragment;

    IPSEvent eventObject;

    /**
     * Highest point id seen: fillEventData raises it to the largest loaded id, and
     * createPointWithMinute pre-increments it, so new points get ids above all loaded ones.
     */
    int maxPointID;
    /**
     * Result bundle from FragmentEventSchedulePoint, held until onResume applies it;
     * fragmentCallback clears it afterwards.
     */
    Bundle bundleCallback;
    /**
     * Set once any edit is made; refreshActionBar shows the save icon only while it is true.
     */
    boolean enableSaveButton;

    // endregion

    // region Superclass Methods

    @Override
    public void ActionBarClickListener(View view) {

        // The request is sent only when something changed, and its response handlers do nothing,
        // so the fragment closes without waiting for the result.
        if (eventChanges.length() > 0) {
            eventObject.setEvent(contextActivity, eventChanges, new JsonRpcResponse() {
                @Override
                public void requestReady(JsonRpcRequest request) {

                }

                @Override
                public void requestDidSucceed(JsonRpcRequest request, Object response) {

                }
            });
        }

        // The caller is notified with no data, whether or not a request was sent.
        if (callback != null) {
            callback.onFragmentCallback(null);
        }

        getParentFragmentManager().popBackStack();
    }

    // endregion

    // region Lifecycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Use the simple ListView layout
        return inflater.inflate(R.layout.fragment_simple_listview, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The rows are built before the adapter is created, so the adapter starts with the full
        // row set.
        buildListFromEventData();

        // Rows draw their own dividers, so the list's own divider and selection highlight are
        // turned off.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        getListView().setSelector(android.R.color.transparent);
        getListView().requestDisallowInterceptTouchEvent(true);

        // Create and setup adapter
        scheduleListAdapter = new ScheduleListAdapter(contextActivity, scheduleList, getListView());
        setListAdapter(scheduleListAdapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // The inherited object is cast to IPSEvent and copied into eventData before super.onCreate
        // runs; fillEventData does not use contextActivity, which is only set below.
        eventObject = (IPSEvent) object;
        fillEventData();

        super.onCreate(savedInstanceState);

        // Set here, before onViewCreated, which needs the activity for the adapter and the day
        // names.
        contextActivity = getActivity();
        contextFragment = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide the action bar icon
        ((ActivityFragmentController) contextActivity).setActionBarIcon(0);

        actionBarHelper.setTitle(title);

        // A pending result means the user came back from the point editor; applying it also
        // refreshes the action bar, so the else branch only covers the case with nothing pending.
        if (bundleCallback != null) {
            fragmentCallback();
        } else {
            refreshActionBar();
        }
    }

    // endregion

    // region Callbacks

    protected void fragmentCallback() {

        // Reads the same five keys that openSchedulePointActivity puts into the sub fragment's
        // arguments.
        updateScheduleEntry(bundleCallback.getInt("timeStart"), bundleCallback.getInt("timeEnd"),
                bundleCallback.getInt("groupID"), bundleCallback.getInt("actionID"), bundleCallback.getInt("editedEntryID"));

        // Update view
        buildListFromEventData();
        // The rows were rebuilt into the list the adapter already holds, so a notify is enough to
        // redraw them.
        scheduleListAdapter.notifyDataSetChanged();
        scheduleListAdapter.setNotifyOnChange(true);

        // Enable the save button
        enableSaveButton = true;

        // Update action bar button
        refreshActionBar();

        // Mark callback as executed
        bundleCallback = null;
    }

    // endregion

    // region Custom Methods

    public void refreshActionBar() {

        // 0 is passed when there is nothing to save.
        actionBarHelper.setIcon(enableSaveButton ? R.drawable._save : 0);
    }

    /**
     * Rebuilds scheduleList from eventData: the switch row first; then either one header saying
     * there are no actions, or for each group a days header followed by its time bar, and finally
     * a legend header with one row per action.
     */
    private void buildListFromEventData() {

        scheduleList.clear();

        // Create switch
        scheduleList.add(new ScheduleListItem(CellType.SWITCH, JSONHelper.makeJSON("eventActive", eventData.optBoolean("eventActive"))));

        JSONArray scheduleActions = eventData.optJSONArray("scheduleActions");
        JSONArray scheduleGroups = eventData.optJSONArray("scheduleGroups");

        // Without any action there are no colours to draw, so no group is listed at all.
        if (eventData.optJSONArray("scheduleActions").length() == 0) {
            scheduleList.add(new ScheduleListItem(CellType.HEADER, JSONHelper.makeJSON("title", getString(R.string.event_no_schedule_actions))));
        } else {
            // Iterate groups
            for (int i = 0; i < scheduleGroups.length(); i++) {
                JSONObject scheduleActionGroup = (JSONObject) scheduleGroups.opt(i);
                JSONArray scheduleActionPoints = scheduleActionGroup.optJSONArray("points");

                // The header title is the group's days value turned into text by
                // Helper.daysToString.
                scheduleList.add(new ScheduleListItem(CellType.HEADER, JSONHelper.makeJSON("title", Helper.daysToString(scheduleActionGroup.optInt("days"), contextActivity))));

                JSONArray createPoints = new JSONArray();

                // Iterate points
                for (int j=0; j < scheduleActionPoints.length(); j++) {
                    JSONObject scheduleActionPoint = scheduleActionPoints.optJSONObject(j);

                    // Each point is reduced to what the bar draws: the colour of the action whose
                    // id matches the point's actionID, and the start in minutes, for example 07:30
                    // giving 7 * 60 + 30 = 450.
                    JSONObject createPoint = JSONHelper.makeJSON(
                            "color", Helper.findObjectValueInArray(scheduleActions, "id", scheduleActionPoint.optString("actionID")).optInt("color"),
                            // Total minutes of action during that day
                            "minutesStart", (scheduleActionPoint.optJSONObject("start").optInt("hour") * 60) +
                                    scheduleActionPoint.optJSONObject("start").optInt("minute"));
                    createPoints.put(createPoint);
                }

                // The row keeps the group object itself, so openSchedulePointActivity can read the
                // group's id and days from it.
                scheduleList.add(new ScheduleListItem(CellType.POINT, createPoints, scheduleActionGroup));
            }

            scheduleList.add(new ScheduleListItem(CellType.HEADER, JSONHelper.makeJSON("title", getString(R.string.legend))));

            for (int i = 0; i < scheduleActions.length(); i++) {
                JSONObject action = scheduleActions.optJSONObject(i);
                scheduleList.add(new ScheduleListItem(CellType.LEGEND, JSONHelper.makeJSON(
                        "name", action.optString("name"),
                        "color", action.optInt("color"))));
            }

            // Changes made before a rebuild still count, so the save icon stays enabled after it.
            if (eventChanges.length() > 0) {
                enableSaveButton = true;
            }
        }
    }

    /**
     * Sorts a group's points by start minute and drops redundant ones: a point whose action equals
     * the previous point's, which adds no colour change, and a point starting at the same minute
     * as the previous one. Collections.sort is stable, so among equal starts the one earlier in
     * the array stays.
     */
    public void cleanupGroup(JSONObject scheduleActionGroup) {

        try {
            List<JSONObject> sortedPoints = new ArrayList<>();

            // Fill and sort the array list
            for (int j = 0; j < scheduleActionGroup.getJSONArray("points").length(); j++) {
                sortedPoints.add(scheduleActionGroup.getJSONArray("points").getJSONObject(j));
            }

            Collections.sort(sortedPoints, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o, JSONObject o2) {
                    if (timeToMinute(o.optJSONObject("start")) < timeToMinute(o2.optJSONObject("start")))
                        return -1;
                    else if (timeToMinute(o.optJSONObject("start")) > timeToMinute(o2.optJSONObject("start")))
                        return 1;
                    else
                        return 0;
                }
            });

            JSONObject lastObject = null;
            List<JSONObject> dirtyObjects = new ArrayList<>();

            // Detect doublettes and mark them for removal
            for (JSONObject object : sortedPoints) {
                // Example: after sorting 0 A, 360 A, 480 B, the 360 A point is marked because the
                // action does not change there.
                if (lastObject != null && lastObject.getInt("actionID") == object.getInt("actionID")) {
                    dirtyObjects.add(object);
                }

                if (lastObject != null && lastObject.getJSONObject("start").toString().equals(object.getJSONObject("start").toString())) {
                    dirtyObjects.add(object);
                }

                // lastObject advances even past a marked point, so later points are compared with
                // a point that is being removed; the further pass below catches what this misses.
                lastObject = object;
            }

            // Remove every doublett
            if (dirtyObjects.size() > 0) {
                // A point matching both tests is listed twice; the second remove finds nothing and
                // leaves the list as it is.
                for (JSONObject dirtyObject : dirtyObjects) {
                    sortedPoints.remove(dirtyObject);
                }
            }

            // Rebuild the object into a JSONArray
            JSONArray newPoints = new JSONArray();
            for (JSONObject sortedObject : sortedPoints) {
                newPoints.put(sortedObject);
            }

            scheduleActionGroup.put("points", newPoints);

            // Each further pass starts only after at least one point was removed, so the recursion
            // ends once a pass removes nothing.
            if (dirtyObjects.size() > 0) {
                // Cleanup again if there could be more doublettes inside
                cleanupGroup(scheduleActionGroup);
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Builds a new point at the given minute of the day with a fresh id: 90 minutes gives hour 1,
     * minute 30, second 0, and 1440 gives hour 24, minute 0, which updateScheduleEntry then
     * removes.
     */
    public JSONObject createPointWithMinute(int minutes, int actionID) {

        JSONObject object = new JSONObject();

        try {
            object.put("id", ++maxPointID);
            // Math.floor gets the already truncated integer quotient and stores the hour as a
            // double; timeToMinute reads it back with optInt.
            object.put("start", new JSONObject().put("hour", Math.floor(minutes / 60))
                    .put("minute", minutes % 60).put("second", 0));

            object.put("actionID", actionID);

        } catch (JSONException e) {

        }

        return object;
    }

    /**
     * Copies the IPSEvent's active flag, its groups with their points, and its actions into
     * eventData as JSON; a JSONException stops the copy and leaves the later keys missing.
     */
    private void fillEventData() {

        try {

            eventData.put("eventActive", eventObject.getEventActive());

            JSONArray groupsArray = new JSONArray();
            JSONArray actionsArray = new JSONArray();

            for (IPSEvent.IPSEventGroup group : eventObject.getScheduleGroups()) {

                JSONObject groupJSON = new JSONObject();
                JSONArray pointsArray = new JSONArray();

                for (IPSEvent.IPSEventPoint point : group.points) {

                    JSONObject pointJSON = new JSONObject();
                    pointJSON.put("id", point.id);
                    pointJSON.put("start", new JSONObject().put("hour", point.start.get("hour"))
                            .put("minute", point.start.get("minute"))
                            .put("second", point.start.get("second")));

                    pointJSON.put("actionID", point.actionID);

                    pointsArray.put(pointJSON);

                    maxPointID = Math.max(maxPointID, point.id);
                }

                groupJSON.put("id", group.id);
                groupJSON.put("days", group.days);
                groupJSON.put("points", pointsArray);

                groupsArray.put(groupJSON);
            }

            for (IPSEvent.IPSEventAction action : eventObject.getScheduleActions()) {
                JSONObject actionJSON = new JSONObject();
                actionJSON.put("id", action.id);
                actionJSON.put("name", action.name);
                actionJSON.put("color", action.color);

                actionsArray.put(actionJSON);
            }

            eventData.put("scheduleGroups", groupsArray);
            eventData.put("scheduleActions", actionsArray);
        } catch (JSONException e) {

        }
    }

    /**
     * Turns a touch on a group's bar into arguments for FragmentEventSchedulePoint. A drag, where
     * start and end differ, proposes a new span with the colour in effect before it; a tap selects
     * the existing span around the tapped minute and passes that span's point id, so the edit
     * moves that point.
     */
    public void openSchedulePointActivity(final FragmentEventSchedule.ScheduleListItem scheduleListItem, final int timeStart, final int timeEnd) {

        Bundle arguments = new Bundle();

        // The group is looked up again in eventData by id, so the points read here are the ones
        // updateScheduleEntry later edits.
        JSONObject group = JSONHelper.findObjectByValue(eventData.optJSONArray("scheduleGroups"), "id", scheduleListItem.object.optInt("id"),
                JSONHelper.Comparator.EQUAL, JSONHelper.Result.FIRST);

        // Get point before to check which color it had
        JSONObject findLastPoint = JSONHelper.last(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {
            @Override
            public boolean predicate(JSONObject value) {
                return timeToMinute(value.optJSONObject("start")) < timeStart;
            }
        }));

        int color = -1;

        // Simple mode with text
        if (timeStart != timeEnd) {

            // Reference color
            int firstColor = JSONHelper.first(eventData.optJSONArray("scheduleActions")).optInt("id");
            // Without a point before the drag start, the first action's id is used.
            color = findLastPoint != null ? findLastPoint.optInt("actionID") : firstColor;

            // Pass information to subfragment
            arguments.putInt("timeStart", timeStart);
            arguments.putInt("timeEnd", timeEnd);
            arguments.putInt("groupID", scheduleListItem.object.optInt("id"));
            arguments.putInt("actionID", color);
            // -1 tells updateScheduleEntry to insert a new span rather than move an existing
            // point.
            arguments.putInt("editedEntryID", -1);

            // Advanced mode with text and new color
        } else {

            JSONObject editedPoint = JSONHelper.last(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {

                @Override
                public boolean predicate(JSONObject value) {
                    return timeToMinute(value.optJSONObject("start")) <= timeStart;
                }
            }));

            JSONObject nextPoint = JSONHelper.first(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {

                @Override
                public boolean predicate(JSONObject value) {
                    // The >= test means a tap exactly on a point start gives endMinute equal to
                    // startMinute. That span is zero length, which updateScheduleEntry ignores
                    // unless it is at minute 0.
                    return timeToMinute(value.optJSONObject("start")) >= timeStart;
                }
            }));

            // Reference color
            int editedColor = JSONHelper.first(eventData.optJSONArray("scheduleActions")).optInt("id");
            // Without a point at or before the tap the span starts at midnight, and without a
            // later point it runs to 1440, the end of the day. Example: points at 0, 360 and 1080
            // and a tap at 600 give the span 360 to 1080 with the 360 point's action and id.
            int startMinute = 0;
            int endMinute = 1440;
            int editedID = -1;

            if (editedPoint != null) {
                editedID = editedPoint.optInt("id");
                startMinute = timeToMinute(editedPoint.optJSONObject("start"));
                editedColor = editedPoint.optInt("actionID");
            }

            if (nextPoint != null) {
                endMinute = timeToMinute(nextPoint.optJSONObject("start"));
            }

            // Pass information to subfragment
            arguments.putInt("timeStart", startMinute);
            arguments.putInt("timeEnd", endMinute);
            arguments.putInt("groupID", group.optInt("id"));
            arguments.putInt("actionID", editedColor);
            arguments.putInt("editedEntryID", editedID);
        }

        FragmentEventSchedulePoint fragmentEventSchedulePoint = new FragmentEventSchedulePoint();

        // This sub fragment is used to change the time and color of a time span in the schedule
        FragmentHelper.replaceFragment(contextFragment, fragmentEventSchedulePoint, arguments, Helper.daysToString(scheduleListItem.object.optInt("days"), contextActivity));
        // The sub fragment receives the group-independent action list as a JSON string.
        fragmentEventSchedulePoint.setResult(eventData.optJSONArray("scheduleActions").toString());
        fragmentEventSchedulePoint.setCallback(new FragmentCallbackInterface() {
            @Override
            public void onFragmentCallback(Bundle data) {
                // The result is only stored here; onResume applies it once this fragment is shown
                // again.
                bundleCallback = data;
            }
        });
    }

    /**
     * Applies an edited span from minuteStart to endTime to a group's points. Each point marks
     * where its action starts, lasting until the next point, so a span needs a point at its start
     * with the new action and one at its end with the colour that follows; points strictly inside
     * are removed. An editedEntryID above -1 moves an existing point, otherwise a new one is
     * inserted; cleanupGroup then sorts and dedupes.
     */
    public void updateScheduleEntry(final int minuteStart, final int minuteEnd, int groupID, int actionID, int editedEntryID) {

        // If there is no change do nothing
        if (minuteStart == minuteEnd && minuteStart != 0) {
            return;
        }

        // Equal bounds at 0 fall through to here: endTime becomes 1440, so the span covers the
        // whole day.
        try {

            // An end at midnight means the end of the day
            final int endTime = minuteEnd == 0 ? 1440 : minuteEnd;

            // Get group of currently changed schedule entry
            final JSONObject group = JSONHelper.findObjectByValue(eventData.optJSONArray("scheduleGroups"), "id",
                    groupID, JSONHelper.Comparator.EQUAL, JSONHelper.Result.FIRST);

            // Tap case: the point being edited starts the span, and the first point after its old
            // start becomes the span's end.
            if (editedEntryID > -1) {
                // Find the point which should be changed
                final JSONObject editedStartPoint = JSONHelper.findObjectByValue(group.optJSONArray("points"),
                        "id", editedEntryID, JSONHelper.Comparator.EQUAL, JSONHelper.Result.FIRST);

                JSONObject editedEndPoint = JSONHelper.first(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {

                    @Override
                    public boolean predicate(JSONObject value) {
                        return timeToMinute(value.optJSONObject("start")) > timeToMinute(editedStartPoint.optJSONObject("start"));
                    }
                }));

                // endColor is only used for the points this branch creates; an existing end point
                // keeps its own action.
                int startColor = editedStartPoint.optInt("actionID");
                int endColor = startColor;

                // Change the color after the timespan ends; with a single action there is no other, so
                // the end keeps it
                if (startColor == actionID) {
                    JSONObject colorAction = JSONHelper.findObjectByValue(eventData.optJSONArray("scheduleActions"), "id", startColor, JSONHelper.Comparator.NOTEQUAL,
                            JSONHelper.Result.FIRST);
                    endColor = colorAction != null ? colorAction.optInt("id") : endColor;
                }

                // Measured before the start is moved: if the edited point sat at midnight and now
                // moves later, nothing would cover the time from 0, so a midnight point is added
                // below.
                final boolean createFirstEntry = timeToMinute(editedStartPoint.optJSONObject("start")) == 0 && minuteStart != 0;

                // Change the start of the element to the correct time
                editedStartPoint.optJSONObject("start").put("hour", (int) Math.floor(minuteStart / 60));
                editedStartPoint.optJSONObject("start").put("minute", minuteStart % 60);

                editedStartPoint.put("actionID", actionID);

                // Make sure there is a point where the timespan ends
                if (editedEndPoint != null) {
                    // If there is an element where it the time span should end, change the time to the changed time
                    editedEndPoint.optJSONObject("start").put("hour", (int) Math.floor(endTime / 60));
                    editedEndPoint.optJSONObject("start").put("minute", endTime % 60);
                } else {
                    // If there is no element at the end of the timespan, create one
                    editedEndPoint = createPointWithMinute(endTime, endColor);
                    // The new end point carries endColor, so the colour changes after the span.
                    group.optJSONArray("points").put(editedEndPoint);
                }

                // Create additional start point if there is none on the midnight
                if (createFirstEntry) {
                    group.optJSONArray("points").put(createPointWithMinute(0, endColor));
                }

                // Check if there are already elements inside the timespan and in this case just remove them here
                JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {

                    @Override
                    public boolean predicate(JSONObject value) {
                        // The hour 24 test removes end points placed at 1440; the day ends there
                        // anyway, so such a point changes nothing.
                        return (timeToMinute(value.optJSONObject("start")) > minuteStart && timeToMinute(value.optJSONObject("start")) < endTime)
                                || value.optJSONObject("start").optInt("hour") == 24;
                    }
                });

                final JSONObject finalEditedEndPoint = editedEndPoint;

                // Check if there are more then one point where the timespan should end and just remove them here
                JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {

                    @Override
                    public boolean predicate(JSONObject value) {
                        // Only the other points at endTime are removed; the chosen end point
                        // stays.
                        return (timeToMinute(value.optJSONObject("start")) == endTime) && !value.equals(finalEditedEndPoint);
                    }
                });
            } else {
                // Get point on beginning of selected timespan
                final JSONObject startPointAtSamePosition = JSONHelper.first(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {
                    @Override
                    public boolean predicate(JSONObject value) {
                        return timeToMinute(value.optJSONObject("start")) == minuteStart;
                    }
                }));

                // Drag that starts exactly on an existing point: the last point up to endTime is
                // moved to endTime so the colour it carried resumes after the span, and the new
                // action takes over at the start. Example: points 0 A, 600 B and a drag from 0 to
                // 300 with B give 0 B, 300 A, 600 B.
                if (startPointAtSamePosition != null) {
                    // Get point on end of selected timespan
                    JSONObject endPoint = JSONHelper.last(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {

                        @Override
                        public boolean predicate(JSONObject value) {
                            return timeToMinute(value.optJSONObject("start")) <= endTime;
                        }
                    }));

                    // Change the time of the end point to the new defined time
                    endPoint.optJSONObject("start").put("hour", (int) Math.floor(endTime / 60));
                    endPoint.optJSONObject("start").put("minute", endTime % 60);

                    // Create a point for the new action on the beginning of the selected timespan
                    group.optJSONArray("points").put(createPointWithMinute(minuteStart, actionID));

                    // Check if there is already a element inside the selected timespan and just remove it
                    JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {

                        @Override
                        public boolean predicate(JSONObject value) {
                            return (timeToMinute(value.optJSONObject("start")) > minuteStart && timeToMinute(value.optJSONObject("start")) < endTime)
                                    || value.optJSONObject("start").optInt("hour") == 24;
                        }
                    });

                    // Check if there is more then one element at the end of the timespan and just remove them
                    JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {

                        @Override
                        public boolean predicate(JSONObject value) {
                            return (timeToMinute(value.optJSONObject("start")) == endTime) && !value.equals(endPoint);
                        }
                    });

                    // Removes the old point at the span start when it was not the one moved to the
                    // end. Example: 0 A, 120 C, 600 B and a drag from 0 to 300 with B move 120 C
                    // to 300 and drop 0 A, giving 0 B, 300 C, 600 B.
                    JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {

                        @Override
                        public boolean predicate(JSONObject value) {
                            return (timeToMinute(value.optJSONObject("start")) == minuteStart) && value.optInt("actionID") != actionID;
                        }
                    });
                } else {
                    // Create a point for the new action on the beginning of the selected timespan
                    group.optJSONArray("points").put(createPointWithMinute(minuteStart, actionID));

                    // Get the end point and change it's time
                    JSONObject endPoint = JSONHelper.last(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {

                        @Override
                        public boolean predicate(JSONObject value) {
                            // The new point is excluded by the strict lower bound, so this finds
                            // the last existing point inside the span; moved to endTime, its
                            // action resumes after the span.
                            return ((timeToMinute(value.optJSONObject("start")) <= endTime) && (timeToMinute(value.optJSONObject("start")) > minuteStart));
                        }
                    }));

                    if (endPoint != null) {
                        endPoint.optJSONObject("start").put("hour", (int) Math.floor(endTime / 60));
                        endPoint.optJSONObject("start").put("minute", endTime % 60);

                        JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {

                            @Override
                            public boolean predicate(JSONObject value) {
                                return (timeToMinute(value.optJSONObject("start")) == endTime) && !value.equals(endPoint);
                            }
                        });
                    } else {

                        // Use first color to revert time span
                        int firstColor = JSONHelper.first(eventData.optJSONArray("scheduleActions")).optInt("id");

                        // If there is less then two elements created
                        if (group.optJSONArray("points").length() == 1) {

                            // If there are more then one color defined
                            if (eventData.optJSONArray("scheduleActions").length() > 1) {

                                // The group held no points before, so the span's end and the rest
                                // of the day take the last action other than the chosen one; with
                                // a single action the first action stays.
                                firstColor = JSONHelper.findObjectByValue(eventData.optJSONArray("scheduleActions"),
                                        "id", actionID, JSONHelper.Comparator.NOTEQUAL, JSONHelper.Result.LAST).optInt("id");
                            }

                            // Create a second time span
                            if (minuteStart > 0) {
                                // A midnight point fills the time before a span that starts after
                                // 0.
                                JSONObject startJSONPoint = createPointWithMinute(0, firstColor);
                                group.optJSONArray("points").put(startJSONPoint);
                            }

                            JSONObject endJSONObject = createPointWithMinute(endTime, firstColor);
                            group.optJSONArray("points").put(endJSONObject);
                        } else {

                            // Create one point if there already one timespan available
                            final JSONObject pointBefore = JSONHelper.last(JSONHelper.filteredArray(group.optJSONArray("points"), new JSONHelper.Block() {

                                @Override
                                public boolean predicate(JSONObject value) {
                                    return timeToMinute(value.optJSONObject("start")) < minuteStart;
                                }
                            }));

                            // The span ends by returning to the colour that was in effect before
                            // minuteStart. pointBefore is null if no point lies before
                            // minuteStart; the first action is taken then, as for a new span.
                            JSONObject endJSONObject = createPointWithMinute(endTime, pointBefore != null ? pointBefore.optInt("actionID") : firstColor);
                            group.optJSONArray("points").put(endJSONObject);
                        }
                    }

                    // Check if there are already elements inside the timespan
                    JSONHelper.removeObjects(group, "points", new JSONHelper.Block() {

                        @Override
                        public boolean predicate(JSONObject value) {
                            // Runs for both cases above, after the end point exists, and also
                            // drops any end point that was placed at 1440.
                            return (timeToMinute(value.optJSONObject("start")) > minuteStart && timeToMinute(value.optJSONObject("start")) < endTime)
                                    || value.optJSONObject("start").optInt("hour") == 24;
                        }
                    });
                }
            }

            // Cleanup the coordinates of the timespans
            cleanupGroup(group);

            // Save data for changes
            eventChanges.put("scheduleGroups", eventData.get("scheduleGroups"));
            eventChanges.put("scheduleActions", eventData.get("scheduleActions"));
        } catch (JSONException e) {

        }
    }

    /**
     * Minutes since midnight from an hour and minute object, with seconds ignored: 13:45 gives
     * 825. A missing object counts as 0, so a point without a start sorts first.
     */
    public int timeToMinute(JSONObject time) {

        if (time == null) {
            return 0;
        } else {
            return time.optInt("hour") * 60 + time.optInt("minute");
        }
    }

    // endregion
}
