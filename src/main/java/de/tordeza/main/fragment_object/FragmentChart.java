/*
 * Shows a landscape chart of one variable, or of a media object that holds a chart description,
 * rendered by the server as SVG and displayed in a WebView. onCreate locks the orientation and
 * resolves the server time zone. onCreateView opens per-object preferences, and buildChartView
 * then works out which options the chart kind allows, restores saved choices and wires the
 * buttons. Every button or dialog change ends in manageChart, which refreshes the action bar title
 * from chartDate and the selected span before loadChart computes the window start and sends a
 * render request. The reply, or an error, goes through showInWebView, which localizes the markup,
 * adds version-specific CSS and loads it as an HTML page.
 */
package de.tordeza.main.fragment_object;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.main.fragment.FragmentExt;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Theme;
import de.tordeza.mobile.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FragmentChart extends FragmentExt {
    /**
     * Gradient stop colors filled by initGradient; entry m pairs with locations[m].
     */
    int[] colors;
    /**
     * Picks which widget a dialog row shows: a check box for options, a colored icon for legend
     * entries, a radio button for spans.
     */
    public enum AlertType {
        CHECKBOX,
        ICON,
        RADIOBUTTON,
    }

    /**
     * Tags each options-dialog row so the click handler can tell which setting to toggle, since
     * rows are added conditionally and their positions vary.
     */
    public enum OptionType {
        ISRAWDENSITY,
        ISHIGHDENSITY,
        ISDYNAMIC,
        SHOWEXTREMA,
        SHOWCONTINUOUS,
    }

    /**
     * Ordinal order matters: it is stored under selectedTimeSpan in preferences, used as the row
     * position in the span dialog and sent to the render call, so HOUR must stay 0 and DECADE 5.
     */
    public enum IPSTimeSpan {
        HOUR,
        DAY,
        WEEK,
        MONTH,
        YEAR,
        DECADE,
    }

    /**
     * The ordinal is sent as the density argument to the render call on proxies compatible with
     * 5.0: NORMAL 0, HIGH 1, RAW 2.
     */
    public enum DensityType {
        NORMAL,
        HIGH,
        RAW,
    }

    /**
     * For variables the proxy's chartType number indexes values() directly, so LINE is 0, BAR 1
     * and BOOLEAN 2; isLine and isBar compare against the same 0 and 1.
     */
    public enum ChartType {
        LINE,
        BAR,
        BOOLEAN,
    }

    private Activity contextActivity;
    /**
     * Zone used to split chartDate into fields and to build the window start; it is the device
     * zone when the connection reports none.
     */
    TimeZone tzServer;
    /**
     * Per-configurator, per-object store for the options and the span; opened in onCreateView
     * before buildChartView reads it.
     */
    SharedPreferences preferences;
    WebView webView;
    /**
     * Datasets from a media chart's description, each with title, fillColor, strokeColor and
     * optionally timeOffset; null for variable charts. The legend and the per-dataset CSS read it.
     */
    JSONArray datasets;
    /**
     * Non-null only when a media chart's description was parsed; it rules out extrema and makes
     * the legend button visible.
     */
    JSONObject chartMetaData;
    /**
     * Gradient stop positions parsed by initGradient, same length as colors.
     */
    float[] locations;
    /**
     * Builds the vertical theme gradient drawn behind each legend icon.
     */
    ShapeDrawable.ShaderFactory shaderBackground;
    /**
     * Last render request, kept so cancelRequest can cancel it before a new load and on destroy.
     */
    JsonRpcRequest request;

    /**
     * On proxies not compatible with 6.1 this alone decides which options are allowed and whether
     * the chart is forced to raw density; with 6.1 the has flags below take over.
     */
    ChartType chartType;
    IPSTimeSpan selectedTimeSpan;
    /**
     * The instant the chart is anchored to; prev and next move it by one span and the now button
     * resets it. Consumers copy it before rounding, so only its instant matters.
     */
    Calendar chartDate;
    /**
     * Gate what the options dialog offers and force the matching choice to false when disallowed;
     * set once in buildChartView.
     */
    boolean allowsRawDensity;
    boolean allowsHighDensity;
    boolean allowsExtrema;
    boolean allowsDynamic;
    /**
     * User choices restored from preferences in buildChartView and toggled in the options dialog;
     * each change is written back under a key of the same name.
     */
    boolean isRawDensity;
    boolean isHighDensity;
    boolean isDynamic;
    boolean showExtrema;
    boolean showContinuous;
    /**
     * Set only on proxies compatible with 6.1: whether any dataset, or the variable itself, is a
     * boolean, line or bar chart. A media chart with mixed datasets can set more than one.
     */
    boolean hasBool;
    boolean hasLine;
    boolean hasBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preference file name joins the configurator ID and object ID with a colon, so
        // configurator 7 and object 12345 give "7:12345" and each chart keeps its own settings. It
        // must be open before buildChartView reads saved options; contextActivity comes from
        // onCreate, which the fragment lifecycle runs first.
        preferences = contextActivity.getSharedPreferences(String.valueOf(this.object.getProxy().getConfigurator().getID()) + ":" + String.valueOf(this.object.getObjectID()), Context.MODE_PRIVATE);
        return buildChartView(inflater, container);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contextActivity = this.getActivity();
        // Charts are shown in landscape only; onDestroy restores the unspecified orientation, and
        // the layout listener in buildChartView waits for landscape before the first load.
        contextActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Starts at the current instant; the zone of this Calendar does not matter, because each
        // consumer copies only its instant.
        chartDate = Calendar.getInstance();
        // An empty server time zone means the device zone, as for the formatters.
        tzServer = this.object.getProxy().getConfigurator().getConnection().getServerTimeZone().equals("") ? TimeZone.getDefault() : TimeZone.getTimeZone(this.object.getProxy().getConfigurator().getConnection().getServerTimeZone());
    }

    /**
     * Derives the chart kind, either from a media object's Base64 JSON description in result or
     * from the proxy's chart type for a variable, then computes the allowed options, restores
     * saved choices, inflates the layout and wires the buttons. It does not load the chart; the
     * layout listener registered near the end does that.
     */
    public View buildChartView(LayoutInflater inflater, ViewGroup container) {
        if(this.object.getObjectType() == IPSObject.IPSObjectType.otMedia) {
            try {
                // The description is Base64 text of UTF-8 JSON. Any decoding or JSON error,
                // including a top-level value that is not an object, lands in the empty catch
                // below, leaving whatever fields were set before the failure.
                String chart = new String(Base64.decode(this.result, Base64.DEFAULT), "UTF-8");
                chartMetaData = (JSONObject)new JSONTokener(chart).nextValue();

                if(chartMetaData != null) {
                    datasets = chartMetaData.getJSONArray("datasets");

                    // Datasets are patched in place, so the legend and the CSS later see the
                    // filled-in titles and the mapped fill colors.
                    for(int i = 0; i < datasets.length(); i++) {
                        JSONObject dataset = datasets.getJSONObject(i);
                        // An unknown variable ID gives null here; the dataset then gets "N/A" as
                        // its title and adds nothing to the has flags.
                        IPSObject object = this.object.getProxy().getObject(dataset.getInt("variableID"));

                        if(!dataset.has("title")) {
                            if(object != null) {
                                dataset.put("title", Helper.objectName(this.contextActivity, object));
                            }
                            else {
                                dataset.put("title", "N/A");
                            }
                        }

                        // "clear" is renamed to "transparent", the value the legend adapter checks
                        // before parsing a fill color. A dataset without fillColor throws here and
                        // ends the loop through the catch.
                        if(dataset.getString("fillColor").equals("clear")) {
                            dataset.put("fillColor", "transparent");
                        }

                        // isLine and isBar both require a non-boolean variable, so each dataset
                        // sets at most one of the three flags; isBar is consulted only when isLine
                        // is false.
                        if(object != null && this.object.getProxy().isCompatibleVersion("6.1")) {
                            if(this.isBool(object)) {
                                hasBool = true;
                            }
                            if(this.isLine(object)) {
                                hasLine = true;
                            }
                            else if(this.isBar(object)) {
                                hasBar = true;
                            }
                        }
                    }

                    // Older proxies describe the whole media chart with one type: "bool" and "bar"
                    // map directly, and anything else becomes LINE.
                    if(!this.object.getProxy().isCompatibleVersion("6.1")) {
                        if (chartMetaData.getString("type").equals("bool")) {
                            chartType = ChartType.BOOLEAN;
                        }
                        else if(chartMetaData.getString("type").equals("bar")) {
                            chartType = ChartType.BAR;
                        }
                        else {
                            chartType = ChartType.LINE;
                        }
                    }
                }
            }
            catch (Exception ignored) {}
        }
        else if(this.object.getObjectType() == IPSObject.IPSObjectType.otVariable) {
            // For a variable the proxy reports the chart type as a number that indexes ChartType,
            // so 1 gives BAR.
            chartType = ChartType.values()[this.object.getProxy().chartType(this.object.getObjectID())];

            if(this.object.getProxy().isCompatibleVersion("6.1")) {
                // A boolean variable sets only hasBool; its reported chart type is not used for
                // hasLine or hasBar.
                hasBool = ((IPSVariable)this.object).getVariableType() == IPSVariable.IPSVariableType.vtBoolean;
                if(!hasBool) {
                    hasLine = (chartType == ChartType.LINE);
                    hasBar = (chartType == ChartType.BAR);
                }
            }
            else {
                // Older proxies override any reported type with BOOLEAN for boolean variables,
                // which getDensity later turns into raw density.
                if (((IPSVariable)this.object).getVariableType() == IPSVariable.IPSVariableType.vtBoolean) {
                    chartType = ChartType.BOOLEAN;
                }
            }
        }



        // Example with 6.1: a media chart with one line and one bool dataset gets raw and high
        // density and dynamic scaling, but no extrema, because extrema need chartMetaData to be
        // null, that is, a variable chart.
        if(this.object.getProxy().isCompatibleVersion("6.1")) {
            allowsHighDensity = hasLine;
            allowsRawDensity = allowsHighDensity;
            allowsExtrema = (chartMetaData == null) && (hasLine || hasBar);
            allowsDynamic = (hasLine || hasBar);
        }
        else {
            // Same rules for older proxies, keyed on the single chartType: density options only
            // for line charts, extrema only for variable line or bar charts.
            allowsHighDensity = chartType == ChartType.LINE;
            allowsRawDensity = allowsHighDensity;
            allowsExtrema = (chartMetaData == null) && (chartType == ChartType.LINE || chartType == ChartType.BAR);
            allowsDynamic = (chartType == ChartType.LINE || chartType == ChartType.BAR);
        }

        // Each option reads the saved value, falling back to the proxy's graph default, and is
        // ANDed with its allows flag, so a stored true for a disallowed option is ignored. The
        // default only matters until the option is first toggled.
        isRawDensity = allowsRawDensity && preferences.getBoolean("isRawDensity", (Boolean) this.object.getProxy().getGraph().get("rawDensity"));
        isHighDensity = allowsHighDensity && preferences.getBoolean("isHighDensity", (Boolean) this.object.getProxy().getGraph().get("highDensity"));
        showExtrema = allowsExtrema && preferences.getBoolean("showExtrema", (Boolean) this.object.getProxy().getGraph().get("showExtrema"));
        isDynamic = allowsDynamic && preferences.getBoolean("isDynamic", (Boolean) this.object.getProxy().getGraph().get("dynamicScaling"));
        // Continuous mode has no allows gate; it is offered for every chart.
        showContinuous = preferences.getBoolean("showContinuous", (Boolean) this.object.getProxy().getGraph().get("continuousSpan"));
        // The stored int is an IPSTimeSpan ordinal, so 2 restores WEEK.
        selectedTimeSpan = IPSTimeSpan.values()[preferences.getInt("selectedTimeSpan", (Integer) this.object.getProxy().getGraph().get("timeSpan"))];

        View rootView = LayoutInflater.from(contextActivity).inflate(R.layout.fragment_chart, container, false);

        webView = (WebView)rootView.findViewById(R.id.web_view);
        // Transparent so the theme behind the fragment shows through the chart.
        webView.setBackgroundColor(Color.TRANSPARENT);

        Button timespanButton = (Button)rootView.findViewById(R.id.chart_button_timespan);
        timespanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entries are added in IPSTimeSpan order, so a row's position equals the span's
                // ordinal; the click handler depends on that.
                final ArrayList<AlertEntry> timespans = new ArrayList<>();
                timespans.add(new AlertEntry(FragmentChart.this.contextActivity.getString(R.string.timespan_hour), selectedTimeSpan == IPSTimeSpan.HOUR, null));
                timespans.add(new AlertEntry(FragmentChart.this.contextActivity.getString(R.string.timespan_day), selectedTimeSpan == IPSTimeSpan.DAY, null));
                timespans.add(new AlertEntry(FragmentChart.this.contextActivity.getString(R.string.timespan_week), selectedTimeSpan == IPSTimeSpan.WEEK, null));
                timespans.add(new AlertEntry(FragmentChart.this.contextActivity.getString(R.string.timespan_month), selectedTimeSpan == IPSTimeSpan.MONTH, null));
                timespans.add(new AlertEntry(FragmentChart.this.contextActivity.getString(R.string.timespan_year), selectedTimeSpan == IPSTimeSpan.YEAR, null));
                timespans.add(new AlertEntry(FragmentChart.this.contextActivity.getString(R.string.timespan_decade), selectedTimeSpan == IPSTimeSpan.DECADE, null));

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(FragmentChart.this.contextActivity);
                ListView alertListView = new ListView(FragmentChart.this.contextActivity);
                alertListView.setAdapter(new AlertEntryAdapter(FragmentChart.this.contextActivity, timespans, AlertType.RADIOBUTTON));
                alertListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // This only scrolls to the current span; the radio state comes from each entry's
                // checked flag.
                alertListView.setSelection(selectedTimeSpan.ordinal());
                alertBuilder.setTitle(R.string.variable_chart_timespan);
                alertBuilder.setView(alertListView);
                // Cancel just closes the dialog; nothing is saved unless a row is tapped.
                alertBuilder.setNegativeButton(R.string.cancel, null);
                final AlertDialog alertDialog = alertBuilder.create();

                alertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Maps the tapped row back to its span by position, saves the ordinal,
                        // then re-titles and reloads before closing the dialog.
                        FragmentChart.this.selectedTimeSpan = IPSTimeSpan.values()[position];
                        FragmentChart.this.preferences.edit().putInt("selectedTimeSpan", FragmentChart.this.selectedTimeSpan.ordinal()).apply();

                        FragmentChart.this.manageChart();

                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });

        Button optionsButton = (Button)rootView.findViewById(R.id.chart_button_options);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are added conditionally, so positions do not map to options; each entry
                // carries its OptionType instead. Raw density is offered only when the proxy is
                // compatible with 5.0, and high density and extrema are hidden while raw density
                // is on.
                final ArrayList<AlertEntry> itemList = new ArrayList<>();

                if (allowsRawDensity && FragmentChart.this.object.getProxy().isCompatibleVersion("5.0")) {
                    itemList.add(new AlertEntry(FragmentChart.this.contextActivity.getString(R.string.variable_chart_raw_density), isRawDensity, OptionType.ISRAWDENSITY));
                }
                if(allowsHighDensity && !isRawDensity) {
                    itemList.add(new AlertEntry(FragmentChart.this.contextActivity.getString(R.string.variable_chart_high_density), isHighDensity, OptionType.ISHIGHDENSITY));
                }
                if (allowsExtrema && !isRawDensity) {
                    itemList.add(new AlertEntry(FragmentChart.this.contextActivity.getString(R.string.variable_chart_extrema), showExtrema, OptionType.SHOWEXTREMA));
                }
                if(allowsDynamic) {
                    itemList.add(new AlertEntry(FragmentChart.this.contextActivity.getString(R.string.variable_chart_dynamic_scaling), isDynamic, OptionType.ISDYNAMIC));
                }
                // Continuous mode is always the last row.
                itemList.add(new AlertEntry(FragmentChart.this.contextActivity.getString(R.string.variable_chart_continuous), showContinuous, OptionType.SHOWCONTINUOUS));

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(FragmentChart.this.contextActivity);
                ListView alertListView = new ListView(FragmentChart.this.contextActivity);
                alertListView.setAdapter(new AlertEntryAdapter(FragmentChart.this.contextActivity, itemList, AlertType.CHECKBOX));
                alertListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                alertBuilder.setTitle(R.string.variable_chart_options);
                alertBuilder.setView(alertListView);
                alertBuilder.setNegativeButton(R.string.cancel, null);
                final AlertDialog alertDialog = alertBuilder.create();

                alertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // One tap toggles exactly one setting, saves it and reloads. The dialog
                        // then closes, so changing several options means reopening it.
                        switch(itemList.get(position).optionType) {
                            case ISRAWDENSITY:
                                FragmentChart.this.isRawDensity = !FragmentChart.this.isRawDensity;

                                // Turning raw density on clears and saves high density and
                                // extrema, matching the rows hidden while raw is on; turning it
                                // off does not bring them back.
                                if(FragmentChart.this.isRawDensity) {
                                    FragmentChart.this.isHighDensity = false;
                                    FragmentChart.this.preferences.edit().putBoolean("isHighDensity", FragmentChart.this.isHighDensity).apply();
                                    FragmentChart.this.showExtrema = false;
                                    FragmentChart.this.preferences.edit().putBoolean("showExtrema", FragmentChart.this.showExtrema).apply();
                                }
                                FragmentChart.this.preferences.edit().putBoolean("isRawDensity", FragmentChart.this.isRawDensity).apply();
                                break;
                            case ISHIGHDENSITY:
                                FragmentChart.this.isHighDensity = !FragmentChart.this.isHighDensity;
                                FragmentChart.this.preferences.edit().putBoolean("isHighDensity", FragmentChart.this.isHighDensity).apply();
                                break;
                            case SHOWEXTREMA:
                                FragmentChart.this.showExtrema = !FragmentChart.this.showExtrema;
                                FragmentChart.this.preferences.edit().putBoolean("showExtrema", FragmentChart.this.showExtrema).apply();
                                break;
                            case ISDYNAMIC:
                                FragmentChart.this.isDynamic = !FragmentChart.this.isDynamic;
                                FragmentChart.this.preferences.edit().putBoolean("isDynamic", FragmentChart.this.isDynamic).apply();
                                break;
                            case SHOWCONTINUOUS:
                                FragmentChart.this.showContinuous = !FragmentChart.this.showContinuous;
                                FragmentChart.this.preferences.edit().putBoolean("showContinuous", FragmentChart.this.showContinuous).apply();
                                break;
                        }

                        FragmentChart.this.manageChart();

                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });

        // Only media charts get a legend; for variables this button is never made visible here.
        if(chartMetaData != null) {
            Button legendButton = (Button)rootView.findViewById(R.id.chart_button_legend);
            legendButton.setVisibility(View.VISIBLE);
            legendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ArrayList<AlertEntry> legendEntries = new ArrayList<>();
                    if(FragmentChart.this.datasets != null) {
                        try {
                            // If any dataset has a nonzero timeOffset, every legend title gets a
                            // date line first, so datasets can be told apart by period. optInt
                            // yields 0 for a missing key.
                            boolean hasOffset = false;

                            for(int i = 0; i < FragmentChart.this.datasets.length(); i++) {
                                JSONObject dataset = FragmentChart.this.datasets.getJSONObject(i);
                                if(dataset.optInt("timeOffset") != 0) {
                                    hasOffset = true;
                                    break;
                                }
                            }

                            for(int i = 0; i < FragmentChart.this.datasets.length(); i++) {
                                JSONObject dataset = FragmentChart.this.datasets.getJSONObject(i);
                                String title = "";

                                if(hasOffset) {
                                    // The offset counts whole spans: with DAY and an offset of -1
                                    // the line shows the day before chartDate, followed by a
                                    // newline and the dataset title.
                                    title += FragmentChart.this.getTitleForDateWithOffset(FragmentChart.this.chartDate, dataset.optInt("timeOffset")) + "\n";
                                }
                                title += dataset.getString("title");

                                // Legend entries use the color constructor; checked stays false
                                // and optionType null.
                                legendEntries.add(new AlertEntry(title, dataset.getString("fillColor"), dataset.getString("strokeColor")));
                            }
                        }
                        catch (Exception e) {
                        }
                    }

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(FragmentChart.this.contextActivity);
                    ListView alertListView = new ListView(FragmentChart.this.contextActivity);
                    alertListView.setAdapter(new AlertEntryAdapter(FragmentChart.this.contextActivity, legendEntries, AlertType.ICON));
                    alertListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    alertBuilder.setTitle(R.string.legend);
                    alertBuilder.setView(alertListView);
                    alertBuilder.setNegativeButton(R.string.cancel, null);
                    final AlertDialog alertDialog = alertBuilder.create();

                    // Tapping a legend row only closes the dialog.
                    alertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();
                }
            });
        }
        // Prev and next shift chartDate in place by one whole span (an hour, day, week, month,
        // year or ten years) and reload. When the resulting window starts after the current
        // instant, loadChart shows the no-records message instead of requesting.
        Button prevButton = (Button)rootView.findViewById(R.id.chart_button_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentChart.this.updateChartDateWithOffset(FragmentChart.this.chartDate, -1);
                FragmentChart.this.manageChart();
            }
        });

        // Resets to the current instant rather than stepping.
        Button nowButton = (Button)rootView.findViewById(R.id.chart_button_now);
        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentChart.this.chartDate = Calendar.getInstance();
                FragmentChart.this.manageChart();
            }
        });

        Button nextButton = (Button)rootView.findViewById(R.id.chart_button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentChart.this.updateChartDateWithOffset(FragmentChart.this.chartDate, 1);
                FragmentChart.this.manageChart();
            }
        });

        // The first load waits for a layout pass in landscape, because loadChart sends the
        // WebView's current size to the server. After that load the listener removes itself, so
        // later layout passes do not trigger reloads.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(FragmentChart.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    FragmentChart.this.manageChart();

                    FragmentChart.this.webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Must run before any legend row is drawn, since ICON rows use shaderBackground.
        initGradient();

        return rootView;
    }

    /**
     * Reads a theme string of space-separated color and position pairs, so "#000000 0 #FFFFFF 1"
     * gives colors {black, white} at positions {0, 1}. Integer division drops a trailing unpaired
     * term, and a malformed color or number throws from the parse calls.
     */
    public void initGradient() {
        String locationsStr = Theme.getString(contextActivity, R.attr.background_gradient_colors_locations);
        String[] gradientTerms = locationsStr.split(" ");
        locations = new float[gradientTerms.length/2];
        colors = new int[gradientTerms.length/2];
        for(int m = 0; m < gradientTerms.length/2; m++) {
            locations[m] = Float.parseFloat(gradientTerms[m * 2 + 1]);
            colors[m] = Color.parseColor(gradientTerms[m * 2]);
        }

        shaderBackground = (new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The gradient runs from top to bottom over the shape's height; CLAMP extends the
                // end colors beyond the outer stops.
                return new LinearGradient(0, 0, 0, height, colors, locations, Shader.TileMode.CLAMP);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the title with the current date range whenever the fragment resumes, and clears the
        // action bar icon.
        updateChartTitle();
        actionBarHelper.setIcon(0);
    }

    @Override
    public void onDestroy() {
        // Releases the landscape lock set in onCreate and cancels any pending render request
        // before the fragment goes away.
        contextActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        cancelRequest();
        super.onDestroy();
    }

    public void ActionBarClickListener(View view) {

    }

    /**
     * The fragment title followed by the current range in parentheses, built from chartDate with
     * no offset.
     */
    public void updateChartTitle() {
        actionBarHelper.setTitle(this.title + " (" + getTitleForDateWithOffset(chartDate, 0) + ")");
    }

    /**
     * Backs all three dialogs. Every row uses one cell layout, and alertType decides which of its
     * widgets is filled and made visible.
     */
    private class AlertEntryAdapter extends ArrayAdapter<AlertEntry> {
        private Context context;
        private AlertType alertType;
        private ArrayList<AlertEntry> items;
        private LayoutInflater layoutInflater;

        private AlertEntryAdapter(Context context, ArrayList<AlertEntry> items, AlertType alertType) {
            super(context, 0, items);
            this.alertType = alertType;
            this.context = context;
            this.items = items;
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, so no state carries over from a recycled
            // view.
            View v = layoutInflater.inflate(R.layout.fragment_chart_cell_alert, null);

            // Rows react only to taps, which the list's item click listener handles.
            v.setOnLongClickListener(null);
            v.setLongClickable(false);

            TextView alertTitle = (TextView)v.findViewById(R.id.alert_title);
            alertTitle.setText(this.items.get(position).title);

            switch(this.alertType) {
                case CHECKBOX: {
                    CheckBox alertCheckbox = (CheckBox)v.findViewById(R.id.alert_checkbox);
                    alertCheckbox.setChecked(this.items.get(position).checked);
                    alertCheckbox.setVisibility(View.VISIBLE);
                    break;
                }
                case ICON: {
                    PaintDrawable paintDrawable = new PaintDrawable();
                    paintDrawable.setShape(new RectShape());
                    paintDrawable.setShaderFactory(shaderBackground);

                    GradientDrawable alertGradient = new GradientDrawable();
                    alertGradient.setShape(GradientDrawable.RECTANGLE);

                    // For any title with a character other than a newline, split yields at least
                    // one piece, so legend rows use the small text style.
                    if (this.items.get(position).title.split("\n").length > 0) {
                        alertTitle.setTextAppearance(this.context, android.R.style.TextAppearance_DeviceDefault_Small);
                    }
                    // A transparent fill leaves the icon without a fill color, so only the stroke
                    // and the gradient background show.
                    if (!this.items.get(position).fillColor.equals("transparent")) {
                        // Inserting 80 after the # turns a six-digit #RRGGBB into #AARRGGBB at
                        // about half opacity, so "#FF0000" becomes "#80FF0000".
                        alertGradient.setColor(Color.parseColor(this.items.get(position).fillColor.replace("#", "#80")));
                    }
                    // The stroke is 3 pixels wide in the dataset's stroke color.
                    alertGradient.setStroke(3, Color.parseColor(this.items.get(position).strokeColor));

                    ImageView alertIcon = (ImageView)v.findViewById(R.id.alert_icon);
                    // The theme gradient sits behind the color swatch and shows through a
                    // half-transparent or missing fill.
                    alertIcon.setBackground(paintDrawable);
                    alertIcon.setImageDrawable(alertGradient);
                    alertIcon.setVisibility(View.VISIBLE);
                    break;
                }
                case RADIOBUTTON: {
                    RadioButton alertRadioButton = (RadioButton)v.findViewById(R.id.alert_radiobutton);
                    alertRadioButton.setChecked(this.items.get(position).checked);
                    alertRadioButton.setVisibility(View.VISIBLE);
                    break;
                }
            }

            return v;
        }
    }

    /**
     * Row model with two shapes: option and span rows use title, checked and optionType (null for
     * spans), and legend rows use title and the two colors. Fields a constructor does not set keep
     * their defaults.
     */
    private class AlertEntry {
        boolean checked;
        OptionType optionType;
        String title;
        String fillColor;
        String strokeColor;

        private AlertEntry(String title, boolean checked, OptionType optionType) {
            this.title = title;
            this.checked = checked;
            this.optionType = optionType;
        }
        private AlertEntry(String title, String fillColor, String strokeColor) {
            this.title = title;
            this.fillColor = fillColor;
            this.strokeColor = strokeColor;
        }
    }

    /**
     * Date part of a continuous-mode title. Coarser spans show fewer fields unless high density is
     * on, so YEAR gives "MMMM y" normally and "d. MMMM y" with high density. Like the other
     * formatters it uses the server zone when the connection names one and the device zone
     * otherwise, matching tzServer.
     */
    SimpleDateFormat getContinuousDateFormatter() {
        String formatterString = "";

        switch (selectedTimeSpan) {
            case HOUR:
            case DAY:
            case WEEK:
            case MONTH:
                formatterString = "d. MMMM y";
                break;
            case YEAR:
                formatterString = isHighDensity ? "d. MMMM y" : "MMMM y";
                break;
            case DECADE:
                formatterString = isHighDensity ? "MMMM y" : "y";
                break;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(formatterString, Locale.getDefault());
        if(!this.object.getProxy().getConfigurator().getConnection().getServerTimeZone().equals("")) {
            formatter.setTimeZone(TimeZone.getTimeZone(this.object.getProxy().getConfigurator().getConnection().getServerTimeZone()));
        }


        return formatter;
    }

    /**
     * Time part of a continuous title: always "H:mm" for HOUR and DAY, only with high density for
     * WEEK and MONTH, and an empty pattern for YEAR and DECADE, which callers detect through
     * toPattern() and then leave the time out.
     */
    SimpleDateFormat getContinuousTimeFormatter() {
        String formatterString = "";

        switch (selectedTimeSpan) {
            case HOUR:
            case DAY:
                formatterString = "H:mm";
                break;
            case WEEK:
            case MONTH:
                formatterString = isHighDensity ? "H:mm" : "";
                break;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(formatterString, Locale.getDefault());
        if(!this.object.getProxy().getConfigurator().getConnection().getServerTimeZone().equals("")) {
            formatter.setTimeZone(TimeZone.getTimeZone(this.object.getProxy().getConfigurator().getConnection().getServerTimeZone()));
        }

        return formatter;
    }

    /**
     * Date part of a fixed-period title: a full day for HOUR, DAY and WEEK, month and year for
     * MONTH, and the year only for YEAR and DECADE.
     */
    SimpleDateFormat getDateFormatter() {
        String formatterString = "";

        switch (selectedTimeSpan) {
            case HOUR:
            case DAY:
            case WEEK:
                formatterString = "d. MMMM y";
                break;
            case MONTH:
                formatterString = "MMMM y";
                break;
            case YEAR:
            case DECADE:
                formatterString = "y";
                break;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(formatterString, Locale.getDefault());
        if(!this.object.getProxy().getConfigurator().getConnection().getServerTimeZone().equals("")) {
            formatter.setTimeZone(TimeZone.getTimeZone(this.object.getProxy().getConfigurator().getConnection().getServerTimeZone()));
        }

        return formatter;
    }

    /**
     * Gives a time only for HOUR; every other span gets an empty pattern, so fixed-period titles
     * beyond HOUR show dates only.
     */
    SimpleDateFormat getTimeFormatter() {
        String formatterString = "";

        switch (selectedTimeSpan) {
            case HOUR:
                formatterString = "H:mm";
                break;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(formatterString, Locale.getDefault());
        if(!this.object.getProxy().getConfigurator().getConnection().getServerTimeZone().equals("")) {
            formatter.setTimeZone(TimeZone.getTimeZone(this.object.getProxy().getConfigurator().getConnection().getServerTimeZone()));
        }

        return formatter;
    }

    /**
     * Works on a copy, because both title methods round and shift the Calendar they receive;
     * chartDate itself stays untouched. A nonzero offset first moves the copy by that many spans.
     */
    String getTitleForDateWithOffset(Calendar chartDate, int offset) {
        Calendar chartDateWithOffset = Calendar.getInstance();
        chartDateWithOffset.setTime(chartDate.getTime());
        if(offset != 0) {
            updateChartDateWithOffset(chartDateWithOffset, offset);
        }

        if(showContinuous) {
            return getTitleForContinuousDate(chartDateWithOffset);
        }
        else {
            return getTitleForDate(chartDateWithOffset);
        }
    }

    /**
     * Rounds the end of the continuous window before formatting. With HOUR and no high density,
     * minute 37 becomes 35: 37/5 is 7, times 5 is 35, so the add is -37+35 = -2. DAY rounds to 5
     * minutes with high density and to the full hour without; WEEK and MONTH round to the hour
     * only with high density.
     */
    String getTitleForContinuousDate(Calendar chartDate) {
        int min = chartDate.get(Calendar.MINUTE);

        if(selectedTimeSpan == IPSTimeSpan.HOUR && !isHighDensity) {
            chartDate.add(Calendar.MINUTE, -min + (int) Math.floor(min / 5) * 5);
        }
        if(selectedTimeSpan == IPSTimeSpan.DAY) {
            if(isHighDensity) {
                chartDate.add(Calendar.MINUTE, -min + (int) Math.floor(min / 5) * 5);
            }
            else {
                chartDate.add(Calendar.MINUTE, -min);
            }
        }
        if((selectedTimeSpan == IPSTimeSpan.WEEK || selectedTimeSpan == IPSTimeSpan.MONTH)) {
            if(isHighDensity) {
                chartDate.add(Calendar.MINUTE, -min);
            }
        }

        SimpleDateFormat dateFormatter = getContinuousDateFormatter();
        SimpleDateFormat timeFormatter = getContinuousTimeFormatter();

        // The title reads as the localized "until" text, the date and, when the pattern is not
        // empty, the time.
        String title = getString(R.string.variable_chart_until) + " " + dateFormatter.format(chartDate.getTime());
        if(!timeFormatter.toPattern().equals("")) {
            title += " " + timeFormatter.format(chartDate.getTime());
        }

        return title;
    }

    /**
     * Moves the copy to the start of the fixed period and formats it, then for WEEK and DECADE
     * appends the end of the range. Minute and year are read before any change to the Calendar.
     */
    String getTitleForDate(Calendar chartDate) {
        int min = chartDate.get(Calendar.MINUTE);
        int year = chartDate.get(Calendar.YEAR);

        // HOUR drops the minutes, so 14:37 becomes 14:00 and is shown with its "H:mm" time. DAY
        // and MONTH need no rounding, since their patterns omit the smaller fields.
        if(selectedTimeSpan == IPSTimeSpan.HOUR) {
            chartDate.add(Calendar.MINUTE, -min);
        }
        if(selectedTimeSpan == IPSTimeSpan.WEEK) {
            chartDate.add(Calendar.MINUTE, -min);
            // DAY_OF_WEEK counts Sunday = 1 and Monday = 2. For a Wednesday (4) this adds -2 days,
            // for a Sunday -6, landing on Monday.
            chartDate.add(Calendar.DAY_OF_YEAR, -((chartDate.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        }
        if(selectedTimeSpan == IPSTimeSpan.DECADE) {
            // DECADE moves back to the start of its decade: for a year ending in 7, integer
            // division and multiplication drop the 7, so the add is -7.
            chartDate.add(Calendar.YEAR, -year + (int) Math.floor(year / 10) * 10);
        }

        SimpleDateFormat dateFormatter = getDateFormatter();
        SimpleDateFormat timeFormatter = getTimeFormatter();

        String title = dateFormatter.format(chartDate.getTime());
        if(!timeFormatter.toPattern().equals("")) {
            title += " " + timeFormatter.format(chartDate.getTime());
        }

        // WEEK appends the day six days after the Monday start, separated by a space; DECADE
        // appends the ninth year after the start with " - ", giving a ten-year range.
        if(selectedTimeSpan == IPSTimeSpan.WEEK) {
            chartDate.add(Calendar.DAY_OF_YEAR, 6);
            title += " " + dateFormatter.format(chartDate.getTime());
        }
        if(selectedTimeSpan == IPSTimeSpan.DECADE) {
            chartDate.add(Calendar.YEAR, 9);
            title += " - " + dateFormatter.format(chartDate.getTime());
        }

        return title;
    }

    /**
     * Shifts the given Calendar in place by offset whole spans. Calendar.add keeps the result
     * valid, so moving one month back from the 31st lands on the last day of the shorter month.
     */
    void updateChartDateWithOffset(Calendar chartDate, int offset) {
        switch (selectedTimeSpan) {
            case HOUR:
                chartDate.add(Calendar.HOUR, offset);
                break;
            case DAY:
                chartDate.add(Calendar.DAY_OF_YEAR, offset);
                break;
            case WEEK:
                chartDate.add(Calendar.DAY_OF_YEAR, offset * 7);
                break;
            case MONTH:
                chartDate.add(Calendar.MONTH, offset);
                break;
            case YEAR:
                chartDate.add(Calendar.YEAR, offset);
                break;
            case DECADE:
                chartDate.add(Calendar.YEAR, offset * 10);
                break;
        }
    }

    /**
     * These helpers expect a non-null object. buildChartView calls them only for a variable ID
     * that resolves to an object.
     */
    private boolean isBool(IPSObject object) {
        return (object.getObjectType() == IPSObject.IPSObjectType.otVariable && ((IPSVariable)object).getVariableType() == IPSVariable.IPSVariableType.vtBoolean);
    }

    private boolean isLine(IPSObject object) {
        return (object.getObjectType() == IPSObject.IPSObjectType.otVariable && ((IPSVariable)object).getVariableType() != IPSVariable.IPSVariableType.vtBoolean && this.object.getProxy().chartType(object.getObjectID()) == 0);
    }

    private boolean isBar(IPSObject object) {
        return (object.getObjectType() == IPSObject.IPSObjectType.otVariable && ((IPSVariable)object).getVariableType() != IPSVariable.IPSVariableType.vtBoolean && this.object.getProxy().chartType(object.getObjectID()) == 1);
    }

    /**
     * Title first, then the render request, both from the same chartDate and span.
     */
    private void manageChart() {
        updateChartTitle();
        loadChart();
    }

    /**
     * Raw wins when chosen, and boolean charts on proxies not compatible with 6.1 are always raw;
     * otherwise high density if chosen, else normal.
     */
    private DensityType getDensity() {
        if(isRawDensity || (!this.object.getProxy().isCompatibleVersion("6.1") && chartType == ChartType.BOOLEAN)) {
            return DensityType.RAW;
        }
        else {
            if(isHighDensity) {
                return DensityType.HIGH;
            }
            else {
                return DensityType.NORMAL;
            }
        }
    }

    /**
     * Computes the window start in the server zone from chartDate, skips the request when that
     * start lies after the current instant, and otherwise sends a render request whose reply is
     * shown in the WebView.
     */
    private void loadChart() {
        final Calendar chartBeginCalendar = new GregorianCalendar();
        chartBeginCalendar.setTimeZone(this.tzServer);
        // Cloned before begin is set, so end keeps the current instant and serves as the bound for
        // the future-window check.
        final Calendar chartEndCalendar = (Calendar)chartBeginCalendar.clone();

        final Calendar chartDateCalendar = (Calendar)chartDate.clone();
        // Fields below are read in the server zone, so the window aligns to the server's hours and
        // days.
        chartDateCalendar.setTimeZone(this.tzServer);

        int year = chartDateCalendar.get(Calendar.YEAR);
        int month = chartDateCalendar.get(Calendar.MONTH);
        int day = chartDateCalendar.get(Calendar.DAY_OF_MONTH);
        int weekDay = chartDateCalendar.get(Calendar.DAY_OF_WEEK);
        int hour = chartDateCalendar.get(Calendar.HOUR_OF_DAY);
        int min = chartDateCalendar.get(Calendar.MINUTE);
        // Only the older MONTH branch of continuous mode uses the month length.
        int daysInMonth = chartDateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Continuous windows end at chartDate and reach one span back. Calendar.set is lenient, so
        // out-of-range fields roll over; day - 1 on the first becomes the last day of the previous
        // month.
        if(showContinuous) {
            switch (selectedTimeSpan) {
                case HOUR:
                    // Example at 14:37: hour 13 and minute 5 + 35 = 40, so the hour starts at
                    // 13:40. At minute 57 the minute becomes 60 and rolls over, giving 14:00.
                    chartBeginCalendar.set(year, month, day, hour - 1, 5 + (int) Math.floor(min / 5) * 5, 0);
                    break;
                case DAY:
                    // Starts at the next full hour of the previous day, so 14:37 starts yesterday
                    // at 15:00; at 23:xx hour 24 rolls over to today at midnight.
                    chartBeginCalendar.set(year, month, day - 1, hour + 1, 0, 0);
                    break;
                case WEEK:
                    // Six days back at midnight, so the window holds today plus the six days
                    // before it.
                    chartBeginCalendar.set(year, month, day + 1 - 7, 0, 0, 0);
                    break;
                case MONTH:
                    // Proxies compatible with 5.6 start on the following day of the previous
                    // month. Older ones step back the month's length and one day ahead: in a
                    // 30-day month on day 15 that is day -14, which rolls back into the previous
                    // month.
                    if (this.object.getProxy().isCompatibleVersion("5.6")) {
                        chartBeginCalendar.set(year, month - 1, day + 1, 0, 0, 0);
                    }
                    else {
                        chartBeginCalendar.set(year, month, day + 1 - daysInMonth, 0, 0, 0);
                    }
                    break;
                case YEAR:
                    // Starts on the first of the next month a year back; in December, month 11 + 1
                    // = 12 rolls over to January of the current year.
                    chartBeginCalendar.set(year - 1, month + 1, 1, 0, 0, 0);
                    break;
                case DECADE:
                    // Nine years back on January 1, covering ten calendar years including the
                    // current one.
                    chartBeginCalendar.set(year - 9, 0, 1, 0, 0, 0);
                    break;
            }
        }
        else {
            // Fixed windows start at the beginning of the period that contains chartDate.
            switch (selectedTimeSpan) {
                case HOUR:
                    chartBeginCalendar.set(year, month, day, hour, 0, 0);
                    break;
                case DAY:
                    chartBeginCalendar.set(year, month, day, 0, 0, 0);
                    break;
                case WEEK:
                    // This lands on Monday. For a Wednesday (4) the start is two days back, for a
                    // Sunday (1) six.
                    chartBeginCalendar.set(year, month, day - (weekDay + 5) % 7, 0, 0, 0);
                    break;
                case MONTH:
                    chartBeginCalendar.set(year, month, 1, 0, 0, 0);
                    break;
                case YEAR:
                    chartBeginCalendar.set(year, 0, 1, 0, 0, 0);
                    break;
                case DECADE:
                    // Decade start by integer division, so a year ending in 3 drops 3 years.
                    chartBeginCalendar.set((int)Math.floor(year / 10) * 10, 0, 1, 0, 0, 0);
                    break;
            }
        }

        // The size is sent in density-independent pixels: a WebView 1920 pixels wide at density 3
        // is sent as 640.
        int width = Math.round(webView.getWidth()/getResources().getDisplayMetrics().density);
        int height = Math.round(webView.getHeight()/getResources().getDisplayMetrics().density);

        // Any earlier request is cancelled first, even when the window check below ends the load
        // early.
        cancelRequest();

        // A window starting after the current instant, reached by stepping forward past now, shows
        // the localized no-records message without asking the server.
        if(chartBeginCalendar.after(chartEndCalendar)) {
            String chartContent = "<div class=\"error\">" + getString(R.string.variable_chart_no_records_available) + "</div>";
            showInWebView(webView, chartContent);
            return;
        }

        this.request = new JsonRpcRequest(this.object.getProxy().getConfigurator(), new JsonRpcResponse() {
            @Override
            public void requestDidSucceed(JsonRpcRequest request, Object result) {
                // A successful reply is the chart markup as a string.
                String chartContent = (String)result;
                showInWebView(webView, chartContent);
            }
            @Override
            public void requestDidFail(JsonRpcRequest request, int ErrorCode, String ErrorMessage) {
                // An empty message falls back to the string resource whose ID is the error code.
                if(ErrorMessage.equals("")) {
                    ErrorMessage = getString(ErrorCode);
                }

                // One specific server message is swapped for a localized text whose newlines
                // become HTML line breaks.
                if (ErrorMessage.equals("Too many values for a bool graph")) {
                    ErrorMessage = getString(R.string.variable_chart_too_many_records).replace("\n", "<br/>");
                }
                String chartContent = "<div class=\"error\">" + ErrorMessage + "</div>";

                showInWebView(webView, chartContent);
            }
            @Override
            public void requestReady(JsonRpcRequest request) {
                if (FragmentChart.this.object.getProxy().isCompatibleVersion("5.0")){
                    // The start is sent in whole Unix seconds along with the span ordinal. Proxies
                    // compatible with 5.0 get the DensityType ordinal, older ones the high-density
                    // flag instead; width and height are the dp values computed above.
                    request.execute("WFC_RenderChart", FragmentChart.this.object.getProxy().getConfigurator().getID(), FragmentChart.this.object.getObjectID(), chartBeginCalendar.getTimeInMillis() / 1000, selectedTimeSpan.ordinal(), getDensity().ordinal(), showExtrema, isDynamic, width, height);
                }
                else {
                    request.execute("WFC_RenderChart", FragmentChart.this.object.getProxy().getConfigurator().getID(), FragmentChart.this.object.getObjectID(), chartBeginCalendar.getTimeInMillis() / 1000, selectedTimeSpan.ordinal(), isHighDensity, showExtrema, isDynamic, width, height);
                }
            }
        }, this.object.getObjectID());


    }

    private void cancelRequest() {
        // Does nothing before the first request.
        if(this.request != null) {
            this.request.cancel(true);
        }
    }

    /**
     * Replaces English short weekday and month names with the default locale's short names.
     * getShortWeekdays is indexed 1 for Sunday through 7 for Saturday, getShortMonths 0 through
     * 11. Each replacement is a plain substring match across the whole markup.
     */
    private String localizeChartStrings(String svg) {
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] weekdays = symbols.getShortWeekdays();

        svg = svg.replace("Sun", weekdays[1]);
        svg = svg.replace("Mon", weekdays[2]);
        svg = svg.replace("Tue", weekdays[3]);
        svg = svg.replace("Wed", weekdays[4]);
        svg = svg.replace("Thu", weekdays[5]);
        svg = svg.replace("Fri", weekdays[6]);
        svg = svg.replace("Sat", weekdays[7]);

        String[] months = symbols.getShortMonths();

        svg = svg.replace("Jan", months[0]);
        svg = svg.replace("Feb", months[1]);
        svg = svg.replace("Mar", months[2]);
        svg = svg.replace("Apr", months[3]);
        svg = svg.replace("May", months[4]);
        svg = svg.replace("Jun", months[5]);
        svg = svg.replace("Jul", months[6]);
        svg = svg.replace("Aug", months[7]);
        svg = svg.replace("Sep", months[8]);
        svg = svg.replace("Oct", months[9]);
        svg = svg.replace("Nov", months[10]);
        svg = svg.replace("Dec", months[11]);

        return svg;
    }

    public String fixupForeignObjectsForOldAndroid(String svg) {
        // Runs only on Android API level 17 and below. Foreign objects holding a div are removed;
        // each one holding only a span becomes an absolutely positioned span. The four numbers in
        // the tag, in order, become left, top, height and width, with left moved by -10 and top by
        // -5, so 100 and 20 become 90.00 and 15.00.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            svg = svg.replaceAll("<foreignobject><div.*</div></foreignobject>", ""); // remove foreignobjects with html content

            StringBuffer sb = new StringBuffer();
            Pattern p = Pattern.compile("<foreignobject[^0-9]+([0-9\\.]+)[^0-9]+([0-9\\.]+)[^0-9]+([0-9\\.]+)[^0-9]+([0-9\\.]+)[^>]+><span>([^<]+)</span></foreignobject>");
            Matcher m = p.matcher(svg);
            while(m.find()) {
                double left = Float.parseFloat(m.group(1)) - 10.0;
                double top = Float.parseFloat(m.group(2)) - 5.0;
                String height = m.group(3);
                String width = m.group(4);
                String content = m.group(5);
                m.appendReplacement(sb, String.format("<foreignobject><span style=\"position:absolute;left:%1.2f;top:%2.2f;height:%s;width:%s;text-align:right;overflow:visible;\">%s</span></foreignobject>", left, top, height, width, content));
            }
            // appendTail copies the text after the last match, so markup outside the replaced tags
            // is kept.
            m.appendTail(sb);
            svg = sb.toString();
        }
        return svg;
    }

    /**
     * Stylesheet for markup that does not start with the marker attribute checked in
     * showInWebView: the theme's error color plus fixed white outlines, translucent fills and
     * dashed grid lines.
     */
    public String generateCSSForChartObsolete() {
        String css = String.format(".error { color: %s }", Theme.getString(contextActivity, R.attr.chart_css_error));

        css += "svg { background:none!important; color:white; font-family:Arial; margin:-5px 0 0 -10px; padding:0; } " +
                "g.bool path.outline, g.bar path.outline, g.line path.outline { stroke:white!important; stroke-width:3px; fill:none; }" +
                "g.bool path.background, g.bar path.background, g.line path.background { stroke:none; fill:white!important; opacity:0.7; }" +
                "g.line line { stroke:white!important; stroke-width:10px; stroke-linecap:round; }" +
                "g.grid line { stroke-dasharray:10,10; }" +
                "g.grid line.firstLine{ stroke-dasharray:none!important; }" +
                "svg g.labels span { font-size:12px!important; }";

        return css;
    }

    /**
     * Stylesheet for markup that starts with the marker, built in layers: base grid, outline, fill
     * and axis rules, then version-specific class schemes, per-dataset colors and theme overrides.
     * With 6.1 the graph groups carry the chart class (g.line, g.bar, g.bool), while older proxies
     * put it on the svg root, so several rules come in two forms.
     */
    public String generateCSSForChart() {
        String css = "";

        css += "svg { font-family:Arial; }";

        // Follows the base .error rule in showInWebView, so at equal specificity this theme color
        // wins.
        css += String.format(".error { color: %s; }", Theme.getString(contextActivity, R.attr.chart_css_error));

        css += "svg > g.grid > line.gridLine { stroke-width:1px; stroke:lightgrey; stroke-opacity:0.2; stroke-dasharray:5,5; }";

        css += "svg > g.grid > line.gridLine.firstLine { stroke-opacity:initial; stroke-dasharray:initial; }";

        css += "svg > g.graphs > g.outline > g > path { stroke:white; fill:none; }";
        if (this.object.getProxy().isCompatibleVersion("6.1")) {
            css += "svg > g.graphs > g.outline > g.line > path { stroke-width:3px; }" +
                    "svg > g.graphs > g.outline > g.bar > path { stroke-width:2px; }" +
                    "svg > g.graphs > g.outline > g.bool > path { stroke-width:1px; }";
        }
        else {
            css += "svg.line > g.graphs > g.outline > g > path { stroke-width:3px; }" +
                    "svg.bar > g.graphs > g.outline > g > path { stroke-width:2px; }" +
                    "svg.bool > g.graphs > g.outline > g > path { stroke-width:1px; }";
        }

        css += "svg > g.graphs > g.background > g > path { stroke:none; fill:white; opacity:0.2; }";

        if (this.object.getProxy().isCompatibleVersion("6.1")) {
            css += "svg > g.graphs > g.point > g.line > circle { r:4px; fill:white; stroke:black; stroke-width:2px }" +
                   "svg > g.graphs > g.outline > g.line > path { stroke-width: 2px }";
        }
        else {
            css += "svg.line > g.graphs > g.point > g > circle { r:4px; fill:white; stroke:black; stroke-width:2px }" +
                    "svg.line > g.graphs > g.outline > g > path { stroke-width: 2px }";
        }

        // With 6.3, point markers on high-density and raw line groups are made invisible.
        if(this.object.getProxy().isCompatibleVersion("6.3")) {
            css += "svg > g.graphs > g.point > g.line.hd, svg > g.graphs > g.point > g.line.raw { opacity: 0; }";
        }

        css += "svg > g.axis.x > g.labels > text { text-anchor:middle; }";

        css += "svg > g.axis.y > g.labels.left > text { text-anchor:end; }";

        css += "svg > g.axis.y > g.labels.right > text { text-anchor:start; }";

        css += "svg > g.axis > g.labels > text { fill:white; font-size:12px; }";

        // Min and max series get their own stroke and fill colors and hide their point markers.
        // Boolean background rectangles are hidden except in multi charts, and boolean charts
        // lacking either the line or the bar class hide their x grid lines except the first.
        if(this.object.getProxy().isCompatibleVersion("6.1")) {
            css += "svg > g.graphs > g.point > g.line.min > circle { display: none; }";
            css += "svg > g.graphs > g.outline > g.line.min > path, svg > g.graphs > g.outline > g.bar.min > path { stroke: #157CD6; }";
            css += "svg > g.graphs > g.background > g.line.min > path { fill: none; }";
            css += "svg > g.graphs > g.background > g.bar.min > path { fill: #157CD6; opacity: 0.5; }";

            css += "svg > g.graphs > g.point > g.line.max > circle { display: none; }";
            css += "svg > g.graphs > g.outline > g.line.max > path, svg > g.graphs > g.outline > g.bar.max > path { stroke: #D11111; }";
            css += "svg > g.graphs > g.background > g.line.max > path { fill: #D11111; opacity: 0.5; }";
            css += "svg > g.graphs > g.background > g.bar.max > path { fill: #D11111; opacity: 0.5; }";

            css += "svg > g.graphs > g.background > g.line.avg > path { fill: #157CD6; opacity: 0.5; }";

            css += "svg > g.graphs > g.background > g.bool > rect { opacity:0; }";
            css += "svg.multi > g.graphs > g.background > g.bool > rect { fill:white; opacity:0.1; stroke:white; }";

            css += "svg.bool:not(.line) > g.grid > line.gridLine.x, svg.bool:not(.bar) > g.grid > line.gridLine.x { display: none; }";
            css += "svg.bool > g.grid > line.gridLine.x.firstLine { display:block; }";
        }
        else {
            css += "svg.line > g.graphs > g.point > g.min > circle { display: none; }";
            css += "svg.line > g.graphs > g.outline > g.min > path, svg > g.graphs.bar > g.outline > g.min > path { stroke: #157CD6; }";
            css += "svg.line > g.graphs > g.background > g.min > path { fill: none; }";
            css += "svg.bar > g.graphs > g.background > g.min > path { fill: #157CD6; opacity: 0.5; }";

            css += "svg.line > g.graphs > g.point > g.max > circle { display: none; }";
            css += "svg.line > g.graphs > g.outline > g.max > path, svg > g.graphs.bar > g.outline > g.max > path { stroke: #D11111; }";
            css += "svg.line > g.graphs > g.background > g.max > path { fill: #D11111; opacity: 0.5; }";
            css += "svg.bar > g.graphs > g.background > g.max > path { fill: #D11111; opacity: 0.5; }";

            css += "svg.line > g.graphs > g.background > g.avg > path { fill: #157CD6; opacity: 0.5; }";

            css += "svg.bool > g.graphs > g.background > g > rect { opacity:0; }";
            css += "svg.multi.bool > g.graphs > g.background > g > rect { fill:white; opacity:0.1; stroke:white; }";

            css += "svg.bool > g.grid > line.gridLine.x { display:none; }";

            css += "svg.bool > g.grid > line.gridLine.x.firstLine { display:block; }";
            css += "svg.bool.line > g.grid > line.gridLine.x { display: inherit; }";
        }

        // Dataset i is styled through nth-of-type(i + 1), so the JSON order must match the order
        // of graph groups in the markup; the second dataset styles the second group, with its fill
        // at half opacity.
        if (datasets != null) {
            try {
                for(int i = 0; i < datasets.length(); i++) {
                    JSONObject dataset = datasets.getJSONObject(i);

                    css += "svg > g.graphs > g.background > g:nth-of-type(" + (i+1) + ") path { fill:" + dataset.getString("fillColor") + "; opacity:0.5; }";
                    css += "svg > g.graphs > g.outline > g:nth-of-type(" + (i+1) + ") path { stroke:" + dataset.getString("strokeColor") + "; }";
                }
            }
            catch (Exception e) {
            }
        }

        // Each theme attribute adds a rule only when it is not empty. The per-dataset selectors
        // carry an extra :nth-of-type pseudo-class, so by CSS specificity they still outrank these
        // later theme rules for the same paths.
        if (!Theme.getString(contextActivity, R.attr.chart_css_graph_background).equals("")) {
            css += String.format("svg > g.graphs > g.background > g > path { fill: %s; }", Theme.getString(contextActivity, R.attr.chart_css_graph_background));
        }
        if (!Theme.getString(contextActivity, R.attr.chart_css_grid).equals("")) {
            css += String.format("svg > g.grid > line.gridLine { stroke: %s; }", Theme.getString(contextActivity, R.attr.chart_css_grid));
        }
        if (!Theme.getString(contextActivity, R.attr.chart_css_label_text).equals("")) {
            css += String.format("svg > g.axis > g.labels > text { fill: %s; }", Theme.getString(contextActivity, R.attr.chart_css_label_text));
        }
        if (!Theme.getString(contextActivity, R.attr.chart_css_graph_line).equals("")) {
            css += String.format("svg > g.graphs > g.outline > g > path { stroke: %s; }", Theme.getString(contextActivity, R.attr.chart_css_graph_line));
        }

        return css;
    }

    /**
     * Wraps the chart markup or error div in an HTML page and loads it; blank content loads
     * nothing, so the previous page stays.
     */
    private void showInWebView(WebView webView, String chartContent) {
        int width = Math.round(webView.getWidth()/getResources().getDisplayMetrics().density);
        int height = Math.round(webView.getHeight()/getResources().getDisplayMetrics().density);

        String trimmedContent = chartContent.trim();
        String regularFont = "";
        String css = "";
        if(!trimmedContent.equals("")) {
            // On narrow screens every second x label is hidden, for MONTH up to 500 dp and for DAY
            // up to 450 dp; at 480 dp the labels are thinned for MONTH but not for DAY.
            boolean monthRegularFont = (width <= 500 && selectedTimeSpan == IPSTimeSpan.MONTH);
            boolean dayRegularFont = (width <= 450 && selectedTimeSpan == IPSTimeSpan.DAY);
            if (monthRegularFont || dayRegularFont) {
                regularFont += "svg > g.labels.x :nth-child(2n+0) { display:none; }";
            }

            chartContent = localizeChartStrings(chartContent);
            // Markup that starts with the marker attribute gets the current stylesheet; anything
            // else, including error divs, gets the older stylesheet and the foreign-object
            // rewrite.
            if(chartContent.startsWith("<svg symcon=\"1\"")) {
                css = generateCSSForChart();
            }
            else {
                css = generateCSSForChartObsolete();
                chartContent = fixupForeignObjectsForOldAndroid(chartContent);
            }

            webView.setVisibility(View.VISIBLE);
            // The viewport matches the dp size sent to the server, at scale 1. The base .error
            // rule centers the message vertically and comes first, so the generated CSS can
            // override its color.
            webView.loadDataWithBaseURL(null, "<html><head>\n<title>" + contextActivity.getTitle() + "</title>\n" +
                    "<meta charset=\"utf-8\">\n" +
                    "<meta name=\"viewport\" content=\"width=" + width + ", height=" + height + ", initial-scale=1\">\n" +
                    "<style> .error { position:absolute; width:100%; top:50%; margin-top:-10px; color:white; font-family:Arial; text-align:center;}" +
                    css + regularFont + "</style>\n" +
                    "</head>\n<body style=\"margin: 0; padding: 0;\">" + chartContent + "</body></html>", "text/html", "UTF-8", null);
        }

        // Applied even when nothing was loaded.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
    }
}
