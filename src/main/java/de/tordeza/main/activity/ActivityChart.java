/*
 * Shows a chart for one server-side object in a landscape WebView, where the server renders the
 * chart markup through the WFC_RenderChart call and this activity wraps it in a page with
 * generated CSS. onCreate reads the object from DBIntentHelper. For media objects it also reads
 * base64 JSON chart metadata with datasets. It then restores per-object options from
 * SharedPreferences and wires the time-span, options, legend and prev/now/next buttons. Each
 * button and dialog choice changes shared fields (chartDate, selectedTimeSpan, the density and
 * display flags) and then calls manageChart, which retitles the activity and starts a new request
 * through loadChart. The first global layout starts the first load because the request carries the
 * WebView's size, and the reply or an error text is shown through showInWebView.
 */
package de.tordeza.main.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.main.helper.DBIntentHelper;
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

/**
 * Chart state lives in fields shared by the click listeners, the title builders and loadChart.
 * loadChart reads chartDate's fields in the server zone, while the title builders format in the
 * server zone when one is configured.
 */
public class ActivityChart extends BroadcastActivity {

  /**
   * Self-reference used by the anonymous listeners and dialogs that need a Context or this
   * activity's methods.
   */
  ActivityChart context;
  /**
   * Per-object store named from the configurator ID and object ID, so each object keeps its own
   * time span and option flags. For example, configurator ID 3 and object 12345 give the name
   * 3:12345.
   */
  SharedPreferences preferences;
  IPSObject object;
  /**
   * Zone in which loadChart reads chartDate's fields and builds the request start.
   */
  TimeZone tzServer;
  /**
   * The moment the chart is anchored on. It starts at now, prev and next step it in place by one
   * selected span, and the now button replaces it. loadChart and the title builders work only on
   * copies.
   */
  Calendar chartDate;
  /**
   * Its ordinal is stored under selectedTimeSpan, sent to the server, and equals the row position
   * in the time-span dialog.
   */
  IPSTimeSpan selectedTimeSpan;
  ChartType chartType;
  /**
   * Current option state. Each flag is saved under a preference key of the same name whenever it
   * is toggled.
   */
  boolean isRawDensity, isHighDensity, isDynamic, showExtrema, showContinuous;
  /**
   * Computed once in onCreate from the chart type and whether metadata exists. They gate both the
   * stored flags and which rows the options dialog offers.
   */
  boolean allowsRawDensity, allowsHighDensity, allowsDynamic, allowsExtrema;
  WebView webView;
  /**
   * The latest chart request, kept so loadChart can cancel it before starting another.
   */
  JsonRpcRequest request;
  JSONObject chartMetaData;
  /**
   * The metadata's dataset list, null for variables. Its order gives the legend order and the
   * nth-of-type index in the chart CSS.
   */
  JSONArray datasets;
  /**
   * Set after the first global layout, so only that layout starts a load.
   */
  boolean layoutComplete;
  /**
   * Builds the vertical theme gradient drawn behind legend icons; initGradient sets it up.
   */
  ShapeDrawable.ShaderFactory shaderBackground;
  /**
   * Parallel gradient stops parsed from the theme: index i gives a color and its position.
   */
  float locations[];
  int colors[];

  /**
   * Order matters. Ordinals are stored in preferences, sent to WFC_RenderChart, and matched to the
   * time-span dialog rows, which are added in this order.
   */
  public enum IPSTimeSpan {
    HOUR, DAY, WEEK, MONTH,YEAR, DECADE;
  }

  /**
   * For variables this comes from an ordinal returned by the proxy, so the order must stay aligned
   * with it.
   */
  public enum ChartType {
    LINE, BAR, BOOLEAN;
  }

  /**
   * Sent by ordinal to servers compatible with version 5.0, so the order is part of the request.
   */
  public enum DensityType {
    NORMAL, HIGH, RAW;
  }

  /**
   * Marks which flag an options-dialog row toggles, because the set of rows shown varies.
   */
  public enum OptionType {
    ISRAWDENSITY, ISHIGHDENSITY, ISDYNAMIC, SHOWEXTREMA, SHOWCONTINUOUS;
  }

  /**
   * Chooses which widget AlertEntryAdapter shows in each row.
   */
  public enum AlertType {
    CHECKBOX, ICON, RADIOBUTTON;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Landscape is forced here and released again in onDestroy.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    CustomTrustManager.checkForInit(this);

    getActionBar().setDisplayShowHomeEnabled(false);

    context = this;
    chartDate = Calendar.getInstance();

    Bundle extras = getIntent().getExtras();
    // The object arrives as a key into DBIntentHelper's store rather than in the Intent itself.
    // onDestroy removes that entry when the activity finishes.
    object = (IPSObject)DBIntentHelper.readObject(context, extras.getString("transferObject"));
    // An empty server time zone means the device zone, as for the formatters.
    tzServer = object.getProxy().getConfigurator().getConnection().getServerTimeZone().equals("") ? TimeZone.getDefault() : TimeZone.getTimeZone(object.getProxy().getConfigurator().getConnection().getServerTimeZone());
    preferences = context.getSharedPreferences(object.getProxy().getConfigurator().getID() + ":" + object.getObjectID(), Context.MODE_PRIVATE);

    // Media objects carry their chart description as base64-encoded UTF-8 JSON stored under a
    // second DBIntentHelper key.
    if(object.getObjectType() == IPSObject.IPSObjectType.otMedia) {
      try {
        String metaDataEncoded = DBIntentHelper.readString(context, getIntent().getExtras().getString("transferMetaData"));
        String metaDataString = new String(Base64.decode(metaDataEncoded, Base64.DEFAULT), "UTF-8");
        // The cast throws if the text is not a JSON object; the catch below then leaves
        // chartMetaData null, so the legend button and the metadata rules stay off.
        chartMetaData = (JSONObject)new JSONTokener(metaDataString).nextValue();

        if(chartMetaData != null) {
          datasets = chartMetaData.getJSONArray("datasets");
          for(int i = 0; i < datasets.length(); i++) {
            JSONObject dataset = datasets.getJSONObject(i);
            // A dataset without a title gets the display name of the variable it references, or
            // N/A when the proxy has no object with that ID.
            if(!dataset.has("title")) {
              IPSObject variable = object.getProxy().getObject(dataset.getInt("variableID"));
              if(variable != null) {
                dataset.put("title", Helper.objectName(context, variable));
              }
              else {
                dataset.put("title", "N/A");
              }
            }

            // The value clear becomes the CSS keyword transparent, which the legend adapter also
            // checks so it can skip the fill.
            if(dataset.getString("fillColor").equals("clear")) {
              dataset.put("fillColor", "transparent");
            }
          }

          // Only the type strings bool and bar are matched; any other type string falls back to a
          // line chart.
          if(chartMetaData.getString("type").equals("bool")) {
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
      catch (Exception e) {
      }
    }

    if(object.getObjectType() == IPSObject.IPSObjectType.otVariable) {
      // The proxy returns an index into ChartType. A boolean variable is then forced to BOOLEAN
      // whatever that index was.
      chartType = ChartType.values()[object.getProxy().chartType(object.getObjectID())];

      if(((IPSVariable)object).getVariableType() == IPSVariable.IPSVariableType.vtBoolean) {
        chartType = ChartType.BOOLEAN;
      }
    }

    // Density choices apply only to line charts, extrema only to line or bar charts without
    // metadata, and dynamic scaling to line or bar charts.
    allowsHighDensity = chartType == ChartType.LINE;
    allowsRawDensity = allowsHighDensity;
    allowsExtrema = (chartMetaData == null && (chartType == ChartType.LINE || chartType == ChartType.BAR));
    allowsDynamic = chartType == ChartType.LINE || chartType == ChartType.BAR;
    // A stored true is ignored when the chart type does not allow the option, so a flag saved
    // earlier cannot switch on an unsupported mode. Continuous display defaults to on, and the
    // span defaults to DAY.
    isRawDensity = allowsRawDensity && preferences.getBoolean("isRawDensity", false);
    isHighDensity = allowsHighDensity && preferences.getBoolean("isHighDensity", false);
    showExtrema = allowsExtrema && preferences.getBoolean("showExtrema", false);
    isDynamic = allowsDynamic && preferences.getBoolean("isDynamic", false);
    showContinuous = preferences.getBoolean("showContinuous", true);
    selectedTimeSpan = IPSTimeSpan.values()[preferences.getInt("selectedTimeSpan", IPSTimeSpan.DAY.ordinal())];

    LayoutInflater layoutInflater = LayoutInflater.from(context);
    View view = layoutInflater.inflate(R.layout.activity_chart, null);

    webView = (WebView)view.findViewById(R.id.web_view);
    // A transparent WebView lets whatever lies behind it in the layout show through around the
    // chart.
    webView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

    setContentView(view);

    Button buttonTimespan = (Button)view.findViewById(R.id.chart_button_timespan);
    // Time-span picker: six radio rows in enum order with the current span checked. Picking one
    // saves its ordinal, reloads the chart and closes the dialog.
    buttonTimespan.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ArrayList<AlertEntry> alertEntries = new ArrayList<AlertEntry>();
        alertEntries.add(new AlertEntry(context.getString(R.string.timespan_hour), selectedTimeSpan == IPSTimeSpan.HOUR, null));
        alertEntries.add(new AlertEntry(context.getString(R.string.timespan_day), selectedTimeSpan == IPSTimeSpan.DAY, null));
        alertEntries.add(new AlertEntry(context.getString(R.string.timespan_week), selectedTimeSpan == IPSTimeSpan.WEEK, null));
        alertEntries.add(new AlertEntry(context.getString(R.string.timespan_month), selectedTimeSpan == IPSTimeSpan.MONTH, null));
        alertEntries.add(new AlertEntry(context.getString(R.string.timespan_year), selectedTimeSpan == IPSTimeSpan.YEAR, null));
        alertEntries.add(new AlertEntry(context.getString(R.string.timespan_decade), selectedTimeSpan == IPSTimeSpan.DECADE, null));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        ListView listView = new ListView(context);
        listView.setAdapter(new AlertEntryAdapter(context, alertEntries, AlertType.RADIOBUTTON));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // setSelection only scrolls the list to the current row; each entry's checked flag decides
        // which radio button appears checked.
        listView.setSelection(selectedTimeSpan.ordinal());

        alertDialog.setTitle(R.string.variable_chart_timespan);
        alertDialog.setView(listView);
        alertDialog.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = alertDialog.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The position maps straight to the enum because the rows were added in ordinal order.
            selectedTimeSpan = IPSTimeSpan.values()[position];
            preferences.edit().putInt("selectedTimeSpan", selectedTimeSpan.ordinal()).apply();
            manageChart();
            dialog.dismiss();
          }
        });
        dialog.show();
      }
    });

    Button buttonOptions = (Button)view.findViewById(R.id.chart_button_options);
    buttonOptions.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Rebuilt on every click and final so the item-click handler can map a row position back
        // to its OptionType. The rows present vary with chart type, server version and raw
        // density.
        final ArrayList<AlertEntry> alertEntries = new ArrayList<AlertEntry>();

        // Raw density is offered only for line charts and only on servers compatible with 5.0.
        if(allowsRawDensity && object.getProxy().isCompatibleVersion("5.0")) {
          alertEntries.add(new AlertEntry(context.getString(R.string.variable_chart_raw_density), isRawDensity, OptionType.ISRAWDENSITY));
        }

        // While raw density is on, the high-density and extrema rows are hidden, because turning
        // raw on forces both off.
        if(allowsHighDensity && !isRawDensity) {
          alertEntries.add(new AlertEntry(context.getString(R.string.variable_chart_high_density), isHighDensity, OptionType.ISHIGHDENSITY));
        }

        if(allowsExtrema && !isRawDensity) {
          alertEntries.add(new AlertEntry(context.getString(R.string.variable_chart_extrema), showExtrema, OptionType.SHOWEXTREMA));
        }

        if(allowsDynamic) {
          alertEntries.add(new AlertEntry(context.getString(R.string.variable_chart_dynamic_scaling), isDynamic, OptionType.ISDYNAMIC));
        }

        alertEntries.add(new AlertEntry(context.getString(R.string.variable_chart_continuous), showContinuous, OptionType.SHOWCONTINUOUS));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        ListView listView = new ListView(context);
        listView.setAdapter(new AlertEntryAdapter(context, alertEntries, AlertType.CHECKBOX));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        alertDialog.setTitle(R.string.variable_chart_options);
        alertDialog.setView(listView);
        alertDialog.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = alertDialog.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Each click toggles exactly one flag and saves it at once; the dialog then reloads
            // the chart and closes, so only one change is made per opening.
            switch (alertEntries.get(position).optionType) {
              case ISRAWDENSITY:
                isRawDensity = !isRawDensity;

                // Turning raw density on clears and saves high density and extrema, which keeps
                // the three exclusive. Turning raw off does not bring the other two back.
                if(isRawDensity) {
                  isHighDensity = false;
                  preferences.edit().putBoolean("isHighDensity", isHighDensity).apply();

                  showExtrema = false;
                  preferences.edit().putBoolean("showExtrema", showExtrema).apply();
                }

                preferences.edit().putBoolean("isRawDensity", isRawDensity).apply();
                break;
              case ISHIGHDENSITY:
                isHighDensity = !isHighDensity;
                preferences.edit().putBoolean("isHighDensity", isHighDensity).apply();
                break;
              case SHOWEXTREMA:
                showExtrema = !showExtrema;
                preferences.edit().putBoolean("showExtrema", showExtrema).apply();
                break;
              case ISDYNAMIC:
                isDynamic = !isDynamic;
                preferences.edit().putBoolean("isDynamic", isDynamic).apply();
                break;
              case SHOWCONTINUOUS:
                showContinuous = !showContinuous;
                preferences.edit().putBoolean("showContinuous", showContinuous).apply();
                break;
            }
            manageChart();
            dialog.dismiss();
          }
        });
        dialog.show();
      }
    });

    // The legend exists only for metadata charts. Each row shows a dataset's title beside a swatch
    // of its fill and stroke colors.
    if(chartMetaData != null) {
      Button buttonLegend = (Button) view.findViewById(R.id.chart_button_legend);
      buttonLegend.setVisibility(View.VISIBLE);
      buttonLegend.setOnClickListener(new Button.OnClickListener() {
        @Override
        public void onClick(View view) {
          ArrayList<AlertEntry> alertEntries = new ArrayList<AlertEntry>();

          if(datasets != null) {
            try {
              // If any dataset has a non-zero timeOffset, every title gets a first line with the
              // period title shifted by that many spans. For example, span WEEK with timeOffset -1
              // shows the week before chartDate.
              boolean multiDate = false;
              for (int i = 0; i < datasets.length(); i++) {
                JSONObject dataset = datasets.getJSONObject(i);
                if (dataset.optInt("timeOffset") != 0) {
                  multiDate = true;
                  break;
                }
              }

              for (int i = 0; i < datasets.length(); i++) {
                JSONObject dataset = datasets.getJSONObject(i);
                String title = (multiDate ? "" + getTitleForDateWithOffset(chartDate, dataset.optInt("timeOffset")) + "\n" : "") + dataset.getString("title");

                alertEntries.add(new AlertEntry(title, dataset.getString("fillColor"), dataset.getString("strokeColor")));
              }
            }
            catch(Exception e) {}
          }

          AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
          ListView listView = new ListView(context);
          listView.setAdapter(new AlertEntryAdapter(context, alertEntries, AlertType.ICON));
          listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

          alertDialog.setTitle(R.string.legend);
          alertDialog.setView(listView);
          alertDialog.setNegativeButton(R.string.cancel, null);

          final AlertDialog dialog = alertDialog.create();

          // Legend rows are only for display; tapping any row just closes the dialog.
          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
              dialog.dismiss();
            }
          });

          dialog.show();
        }
      });
    }

    Button buttonPrev = (Button)view.findViewById(R.id.chart_button_prev);
    buttonPrev.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Steps the shared chartDate in place by one selected span (hour, day, seven days, month,
        // year or ten years).
        updateChartDateWithOffset(chartDate, -1);
        manageChart();
      }
    });

    Button buttonNow = (Button)view.findViewById(R.id.chart_button_now);
    buttonNow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Replaces chartDate with the current moment rather than shifting it.
        chartDate = Calendar.getInstance();
        manageChart();
      }
    });

    Button buttonNext = (Button)view.findViewById(R.id.chart_button_next);
    buttonNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateChartDateWithOffset(chartDate, 1);
        manageChart();
      }
    });

    // The request carries the WebView size in dp, which is still zero before layout, so the first
    // load waits for the first global layout. Later layouts do nothing because layoutComplete is
    // then true.
    webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if(!layoutComplete) {
          manageChart();
          layoutComplete = true;
        }
      }
    });

    // create background gradient
    initGradient();
  }

  /**
   * Parses the theme attribute as space-separated color and position pairs. For example, "#000000
   * 0 #FFFFFF 1" gives black at 0 and white at 1, and an odd trailing token is dropped by the
   * integer halving. The factory builds a fresh top-to-bottom gradient for each size and clamps
   * colors past both ends. onCreate runs this before any legend row can be drawn.
   */
  public void initGradient() {
    String[] stops = de.tordeza.main.helper.Theme.getString(context, R.attr.background_gradient_colors_locations).split(" ");

    locations = new float[stops.length / 2];
    colors = new int[stops.length / 2];

    for(int i = 0; i < stops.length / 2; i++) {
      locations[i] = Float.parseFloat(stops[i * 2 + 1]);
      colors[i] = Color.parseColor(stops[i * 2]);
    }

    // create background from loaded colors
    shaderBackground = new ShapeDrawable.ShaderFactory() {
      @Override
      public Shader resize(int width, int height) {
        return new LinearGradient(0, 0, 0, height, colors, locations, Shader.TileMode.CLAMP);
      }
    };
  }

  /**
   * The transfer entries are removed only when the activity is finishing. On a recreation,
   * onCreate reads the same keys again, so removing them earlier would lose the object.
   */
  @Override
  protected void onDestroy() {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    super.onDestroy();

    if(isFinishing()) {
      Bundle extras = getIntent().getExtras();
      DBIntentHelper.remove(this, extras.getString("transferObject"));

      if(object.getObjectType() == IPSObject.IPSObjectType.otMedia) {
        DBIntentHelper.remove(this, getIntent().getExtras().getString("transferMetaData"));
      }
    }
  }

  /**
   * Builds "title extra (period title)" from the unshifted chartDate, using continuous or fixed
   * wording as showContinuous says.
   */
  public void updateChartTitle() {
    Bundle extras = getIntent().getExtras();
    String title = extras.getString("title").concat(" (" + getTitleForDateWithOffset(chartDate, 0) + ")");
    setTitle(title);
  }

  /**
   * Date part of the "until" title in continuous mode. Year and decade spans show a finer date
   * with high density. With no server zone configured, the formatter keeps the device default
   * zone.
   */
  SimpleDateFormat getContinuousDateFormatter() {
    String format = "";

    switch(selectedTimeSpan) {
      case HOUR:
        format = "d. MMMM y";
        break;
      case DAY:
        format = "d. MMMM y";
        break;
      case WEEK:
        format = "d. MMMM y";
        break;
      case MONTH:
        format = "d. MMMM y";
        break;
      case YEAR:
        format = (isHighDensity ? "d. MMMM y" : "MMMM y");
        break;
      case DECADE:
        format = (isHighDensity ? "MMMM y" : "y");
        break;
    }

    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

    if(!object.getProxy().getConfigurator().getConnection().getServerTimeZone().equals("")) {
      sdf.setTimeZone(TimeZone.getTimeZone(object.getProxy().getConfigurator().getConnection().getServerTimeZone()));
    }

    return sdf;
  }

  /**
   * Time part for continuous mode. YEAR and DECADE, and WEEK or MONTH without high density, leave
   * an empty pattern, which the title builders read as "no time part".
   */
  SimpleDateFormat getContinuousTimeFormatter() {
    String format = "";

    switch(selectedTimeSpan) {
      case HOUR:
        format = "H:mm";
        break;
      case DAY:
        format = "H:mm";
        break;
      case WEEK:
        format = (isHighDensity ? "H:mm" : "");
        break;
      case MONTH:
        format = (isHighDensity ? "H:mm" : "");
        break;
    }

    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

    if(!object.getProxy().getConfigurator().getConnection().getServerTimeZone().equals("")) {
      sdf.setTimeZone(TimeZone.getTimeZone(object.getProxy().getConfigurator().getConnection().getServerTimeZone()));
    }

    return sdf;
  }

  /**
   * Date part for fixed-period titles; WEEK uses it for both the first and last day of the week.
   */
  SimpleDateFormat getDateFormatter() {
    String format = "";

    switch(selectedTimeSpan) {
      case HOUR:
        format = "d. MMMM y";
        break;
      case DAY:
        format = "d. MMMM y";
        break;
      case WEEK:
        format = "d. MMMM y";
        break;
      case MONTH:
        format = "MMMM y";
        break;
      case YEAR:
        format = "y";
        break;
      case DECADE:
        format = "y";
        break;
    }

    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

    if(!object.getProxy().getConfigurator().getConnection().getServerTimeZone().equals("")) {
      sdf.setTimeZone(TimeZone.getTimeZone(object.getProxy().getConfigurator().getConnection().getServerTimeZone()));
    }

    return sdf;
  }

  /**
   * Only HOUR gets a time part in fixed-period titles; every other span yields the empty pattern,
   * so no time is added.
   */
  SimpleDateFormat getTimeFormatter() {
    String format = "";

    switch(selectedTimeSpan) {
      case HOUR:
        format = "H:mm";
        break;
      case DAY:
        format = "";
        break;
      case WEEK:
        format = "";
        break;
      case MONTH:
        format = "";
        break;
    }

    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

    if(!object.getProxy().getConfigurator().getConnection().getServerTimeZone().equals("")) {
      sdf.setTimeZone(TimeZone.getTimeZone(object.getProxy().getConfigurator().getConnection().getServerTimeZone()));
    }

    return sdf;
  }

  /**
   * Works on a copy so the caller's calendar stays put. The offset counts selected spans, exactly
   * as in updateChartDateWithOffset.
   */
  String getTitleForDateWithOffset(Calendar chartDate, int offset) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(chartDate.getTime());

    if(offset != 0) {
      updateChartDateWithOffset(calendar, offset);
    }

    return (showContinuous ? getTitleForContinuousDate(calendar) : getTitleForDate(calendar));
  }

  /**
   * Labels the end of the continuous window by rounding the minutes down to suit the span and
   * density. HOUR at normal density and DAY at high density round to five minutes. DAY at normal
   * density and WEEK or MONTH at high density round to the full hour. The calendar passed in is
   * changed.
   */
  String getTitleForContinuousDate(Calendar calendar) {
    int minute = calendar.get(Calendar.MINUTE);

    if(selectedTimeSpan == IPSTimeSpan.HOUR && !isHighDensity) {
      // minute / 5 is already integer division, so Math.floor changes nothing. For example, minute
      // 37 gives 7 * 5 = 35, so the calendar moves back 2 minutes to 14:35 from 14:37.
      calendar.add(Calendar.MINUTE, (-minute + (int)Math.floor(minute / 5) * 5));
    }

    if(selectedTimeSpan == IPSTimeSpan.DAY) {
      if(isHighDensity) {
        calendar.add(Calendar.MINUTE, (-minute + (int)Math.floor(minute / 5) * 5));
      }
      else {
        calendar.add(Calendar.MINUTE, -minute);
      }
    }

    if((selectedTimeSpan == IPSTimeSpan.WEEK || selectedTimeSpan == IPSTimeSpan.MONTH) && isHighDensity) {
      calendar.add(Calendar.MINUTE, -minute);
    }

    SimpleDateFormat sdfDate = getContinuousDateFormatter();
    SimpleDateFormat sdfTime = getContinuousTimeFormatter();

    String title = getString(R.string.variable_chart_until) + " " + sdfDate.format(calendar.getTime());

    if(!sdfTime.toPattern().equals("")) {
      title += " " + sdfTime.format(calendar.getTime());
    }

    return title;
  }

  /**
   * Labels the fixed period that contains the calendar. HOUR clears the minutes, WEEK clears the
   * minutes and moves to Monday, and DECADE moves back to the year ending in 0. The calendar
   * passed in is changed.
   */
  String getTitleForDate(Calendar calendar) {
    int minute = calendar.get(Calendar.MINUTE);
    int year = calendar.get(Calendar.YEAR);

    if(selectedTimeSpan == IPSTimeSpan.HOUR) {
      calendar.add(Calendar.MINUTE, -minute);
    }

    if(selectedTimeSpan == IPSTimeSpan.WEEK) {
      calendar.add(Calendar.MINUTE, -minute);
      // The calendar moves back to Monday (Sunday is DAY_OF_WEEK 1, so it goes six days back),
      // and the title then adds six days to get the week's end.
      calendar.add(Calendar.DAY_OF_YEAR, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
    }

    if(selectedTimeSpan == IPSTimeSpan.DECADE) {
      // This adds -(year mod 10) years for positive years. For example, a year ending in 7 moves
      // back 7 years, and the title below reads "start - start plus 9".
      calendar.add(Calendar.YEAR, (-year + (int)Math.floor(year / 10) * 10));
    }

    SimpleDateFormat sdfDate = getDateFormatter();
    SimpleDateFormat sdfTime = getTimeFormatter();

    String title = sdfDate.format(calendar.getTime());

    if(!sdfTime.toPattern().equals("")) {
      title += " " + sdfTime.format(calendar.getTime());
    }

    if(selectedTimeSpan == IPSTimeSpan.WEEK) {
      calendar.add(Calendar.DAY_OF_YEAR, 6);
      title += " " + sdfDate.format(calendar.getTime());
    }

    if(selectedTimeSpan == IPSTimeSpan.DECADE) {
      calendar.add(Calendar.YEAR, 9);
      title += " - " + sdfDate.format(calendar.getTime());
    }

    return title;
  }


  /**
   * Moves the given calendar in place by offset spans; negative offsets go back. Calendar.add
   * carries into larger fields and pins the day, so MONTH +1 from a 31st lands on the last day of
   * a 30-day month.
   */
  void updateChartDateWithOffset(Calendar chartDate, int offset) {
    switch(selectedTimeSpan) {
      case HOUR:
        chartDate.add(Calendar.HOUR, offset);
        break;
      case DAY:
        chartDate.add(Calendar.DATE, offset);
        break;
      case WEEK:
        chartDate.add(Calendar.DATE, offset * 7);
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
   * Every state change goes through here, so the title shows the new period before the request for
   * it is sent.
   */
  private void manageChart() {
    updateChartTitle();
    loadChart();
  }

  /**
   * Boolean charts always request raw data. Otherwise raw takes precedence over high density, and
   * NORMAL is the fallback.
   */
  private DensityType getDensity() {
    if(isRawDensity || chartType == ChartType.BOOLEAN) {
      return DensityType.RAW;
    }
    else if(isHighDensity) {
      return DensityType.HIGH;
    }
    else {
      return DensityType.NORMAL;
    }
  }

  /**
   * Computes the window start in the server zone and sends it, with the span and options, to
   * WFC_RenderChart. In continuous mode the window ends at chartDate; otherwise it starts at the
   * fixed period containing chartDate. Calendar.set is lenient here, so out-of-range fields roll
   * into neighbouring units: for example, day - 1 on the 1st gives the previous month's last day.
   */
  private void loadChart() {
    Calendar calendar = new GregorianCalendar();
    calendar.setTimeZone(tzServer);
    Calendar now = (Calendar)calendar.clone();
    // A clone, so changing its zone leaves the shared field alone; the fields below are therefore
    // read in server time.
    Calendar chartDate = (Calendar)this.chartDate.clone();
    chartDate.setTimeZone(tzServer);

    int year        = chartDate.get(Calendar.YEAR);
    int month       = chartDate.get(Calendar.MONTH);
    int day         = chartDate.get(Calendar.DAY_OF_MONTH);
    int dow         = chartDate.get(Calendar.DAY_OF_WEEK);
    int hour        = chartDate.get(Calendar.HOUR_OF_DAY);
    int minute      = chartDate.get(Calendar.MINUTE);
    int daysInMonth = chartDate.getActualMaximum(Calendar.DAY_OF_MONTH);

    // Examples at 14:37: HOUR starts at 13:40, five minutes past the 5-minute floor one hour back.
    // DAY starts at 15:00 on the previous day. On the 15th of a 30-day month, MONTH uses day -14,
    // which rolls back into the previous month. YEAR starts on the 1st of the next month one year
    // earlier, and month 12 rolls over to January.
    if(showContinuous) {
      switch (selectedTimeSpan) {
        case HOUR:
          calendar.set(year, month, day, hour - 1, 5 + (int) Math.floor(minute / 5) * 5, 00);
          break;
        case DAY:
          calendar.set(year, month, day - 1, hour + 1, 0, 0);
          break;
        case WEEK:
          calendar.set(year, month, day - 7 + 1, 0, 0, 0);
          break;
        case MONTH:
          calendar.set(year, month, day - daysInMonth + 1, 0, 0, 0);
          break;
        case YEAR:
          calendar.set(year - 1, month + 1, 1, 0, 0, 0);
          break;
        case DECADE:
          calendar.set(year - 9, 0, 1, 0, 0, 0);
          break;
      }
    }
    else {
      // Fixed mode starts at the first instant of the period. DECADE rounds the year down to a
      // multiple of ten.
      switch (selectedTimeSpan) {
        case HOUR:
          calendar.set(year, month, day, hour, 0, 0);
          break;
        case DAY:
          calendar.set(year, month, day, 0, 0, 0);
          break;
        case WEEK:
          // Back to the Monday of this week; Calendar.SUNDAY is 1, so a Sunday goes six days back.
          calendar.set(year, month, day - (dow + 5) % 7, 0, 0, 0);
          break;
        case MONTH:
          calendar.set(year, month, 1, 0, 0, 0);
          break;
        case YEAR:
          calendar.set(year, 0, 1, 0, 0, 0);
          break;
        case DECADE:
          calendar.set((int)Math.floor(year / 10) * 10, 0, 1, 0, 0, 0);
          break;
      }
    }

    // Pixels are converted to dp, the size the server renders for and showInWebView puts in the
    // viewport. For example, 1920 px at density 3.0 gives 640.
    int width = Math.round(webView.getWidth() / getResources().getDisplayMetrics().density);
    int height = Math.round(webView.getHeight() / getResources().getDisplayMetrics().density);

    // This runs before the future check too, so a pending request for the earlier selection is
    // cancelled even when no new request follows.
    cancelRequest();

    // A window that starts after now can hold no records, so an error page is shown without asking
    // the server.
    if(calendar.after(now)) {
      String html = "<div class=\"error\">%s</div>";
      html = String.format(html, getString(R.string.variable_chart_no_records_available));

      showInWebView(webView, html);
      return;
    }

    request = new JsonRpcRequest(object.getProxy().getConfigurator(), new JsonRpcResponse() {
      @Override
      public void requestDidSucceed(JsonRpcRequest request, Object returnValue) {
        // The reply is the chart markup as a string.
        showInWebView(webView, (String)returnValue);
      }

      @Override
      public void requestDidFail(JsonRpcRequest request, int resourceErrorID, String errorMessage) {
        // An empty server message falls back to the resource string for the error ID. One specific
        // server message is swapped for a localized text, with its newlines turned into HTML
        // breaks.
        if(errorMessage.equals("")) {
          errorMessage = getString(resourceErrorID);
        }
        if(errorMessage.equals("Too many values for a bool graph")) {
          errorMessage = getString(R.string.variable_chart_too_many_records).replace("\n", "<br/>");
        }

        String html = "<div class=\"error\">%s</div>";
        html = String.format(html, errorMessage);

        showInWebView(webView, html);
      }

      @Override
      public void requestReady(JsonRpcRequest request) {
        if(object.getProxy().isCompatibleVersion("5.0")) {
          // The argument order is the server call's signature: configurator ID, object ID, start
          // in Unix seconds, span ordinal, density, extrema, dynamic scaling, width and height.
          // Servers compatible with 5.0 take the DensityType ordinal; older ones take the
          // high-density boolean. Dividing by 1000 drops the milliseconds that Calendar.set leaves
          // over from the current time.
          request.execute("WFC_RenderChart", object.getProxy().getConfigurator().getID(), object.getObjectID(), calendar.getTimeInMillis() / 1000L, selectedTimeSpan.ordinal(), getDensity().ordinal(), showExtrema, isDynamic, width, height);
        }
        else {
          request.execute("WFC_RenderChart", object.getProxy().getConfigurator().getID(), object.getObjectID(), calendar.getTimeInMillis() / 1000L, selectedTimeSpan.ordinal(), isHighDensity, showExtrema, isDynamic, width, height);
        }
      }
    }, object.getObjectID());
  }

  private void cancelRequest() {
    if(request != null) {
      request.cancel(true);
    }
  }

  /**
   * Replaces English three-letter day and month names in the markup with the device locale's short
   * names. getShortWeekdays is indexed by the Calendar day constants, so index 1 is Sunday and
   * index 0 is unused, while getShortMonths starts at 0. Replacement is by plain substring across
   * the whole markup.
   */
  private String localizeChartStrings(String html) {
    DateFormatSymbols dfs = new DateFormatSymbols();

    String[] shortDays = dfs.getShortWeekdays();
    html = html.replace("Sun", shortDays[1]);
    html = html.replace("Mon", shortDays[2]);
    html = html.replace("Tue", shortDays[3]);
    html = html.replace("Wed", shortDays[4]);
    html = html.replace("Thu", shortDays[5]);
    html = html.replace("Fri", shortDays[6]);
    html = html.replace("Sat", shortDays[7]);

    String[] shortMonth = dfs.getShortMonths();
    html = html.replace("Jan", shortMonth[0]);
    html = html.replace("Feb", shortMonth[1]);
    html = html.replace("Mar", shortMonth[2]);
    html = html.replace("Apr", shortMonth[3]);
    html = html.replace("May", shortMonth[4]);
    html = html.replace("Jun", shortMonth[5]);
    html = html.replace("Jul", shortMonth[6]);
    html = html.replace("Aug", shortMonth[7]);
    html = html.replace("Sep", shortMonth[8]);
    html = html.replace("Oct", shortMonth[9]);
    html = html.replace("Nov", shortMonth[10]);
    html = html.replace("Dec", shortMonth[11]);

    return html;
  }

  /**
   * On API 17 and below, this removes text matching the div-based foreignObject pattern. It then
   * rewrites each span label into an absolutely positioned span built from the first four numbers
   * in its tag, shifted 10 left and 5 up. For example, numbers 100.5, 20, 15 and 40 give
   * left:90.50;top:15.00;height:15;width:40.
   */
  public String fixupForeignObjectsForOldAndroid(String html) {
    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      html = html.replaceAll("<foreignobject><div.*</div></foreignobject>", "");

      StringBuffer sb = new StringBuffer();
      Matcher m = Pattern.compile("<foreignobject[^0-9]+([0-9\\.]+)[^0-9]+([0-9\\.]+)[^0-9]+([0-9\\.]+)[^0-9]+([0-9\\.]+)[^>]+><span>([^<]+)</span></foreignobject>").matcher(html);

      while (m.find()) {
        String replacement = String.format("<foreignobject><span style=\"position:absolute;left:%1.2f;top:%2.2f;height:%3$s;width:%4$s;text-align:right;overflow:visible;\">%5$s</span></foreignobject>", (Float.parseFloat(m.group(1)) - 10.0), (Float.parseFloat(m.group(2)) - 5.0), m.group(3), m.group(4), m.group(5));

        // quoteReplacement keeps any $ or backslash in the label text from being read as a group
        // reference.
        m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
      }
      m.appendTail(sb);

      html = sb.toString();
    }

    return html;
  }

  /**
   * CSS for server markup without the symcon marker. Only the first rule has a placeholder, which
   * is filled with the theme's error color.
   */
  public String generateCSSForChartObsolete() {
    String format = ".error { color: %s }";
    format += "svg { background:none!important; color:white; font-family:Arial; margin:-5px 0 0 -10px; padding:0; } ";
    format += "g.bool path.outline, g.bar path.outline, g.line path.outline { stroke:white!important; stroke-width:3px; fill:none; }";
    format += "g.bool path.background, g.bar path.background, g.line path.background { stroke:none; fill:white!important; opacity:0.7; }";
    format += "g.line line { stroke:white!important; stroke-width:10px; stroke-linecap:round; }";
    format += "g.grid line { stroke-dasharray:10,10; }";
    format += "g.grid line.firstLine{ stroke-dasharray:none!important; }";
    format += "svg g.labels span { font-size:12px!important; }";

    return String.format(format, Theme.getString(context, R.attr.chart_css_error));
  }

  /**
   * CSS for current server markup. Fixed defaults come first, then the extrema colors, then
   * per-dataset colors, then theme overrides. Each override is added only when its theme string is
   * non-empty.
   */
  public String generateCSSForChart() {
    String css = "svg { font-family:Arial; }";

    css += String.format(".error { color: %s; }", Theme.getString(context, R.attr.chart_css_error));

    css += "svg > g.grid > line.gridLine { stroke-width:1px; stroke:lightgrey; stroke-opacity:0.2; stroke-dasharray:5,5; }";
    css += "svg > g.grid > line.gridLine.firstLine { stroke-opacity:initial; stroke-dasharray:initial; }";
    css += "svg > g.graphs > g.outline > g > path { stroke:white; fill:none; }";
    css += "svg.line > g.graphs > g.outline > g > path { stroke-width:3px; }";
    css += "svg.bar > g.graphs > g.outline > g > path { stroke-width:2px; }";
    css += "svg.bool > g.graphs > g.outline > g > path { stroke-width:1px; }";
    css += "svg > g.graphs > g.background > g > path { stroke:none; fill:white; opacity:0.2; }";
    css += "svg.line > g.graphs > g.point > g > circle { r:4px; fill:white; stroke:black; stroke-width:2px }";
    css += "svg.line > g.graphs > g.outline > g > path { stroke-width: 2px }";
    css += "svg > g.axis.x > g.labels > text { text-anchor:middle; }";
    css += "svg > g.axis.y > g.labels.left > text { text-anchor:end; }";
    css += "svg > g.axis.y > g.labels.right > text { text-anchor:start; }";
    css += "svg > g.axis > g.labels > text { fill:white; font-size:12px; }";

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

    // nth-of-type is 1-based, so dataset i styles the (i+1)th group under both background and
    // outline.
    if(datasets != null) {
      try {
        for(int i = 0; i < datasets.length(); i++) {
          JSONObject dataset = datasets.getJSONObject(i);

          css += "svg > g.graphs > g.background > g:nth-of-type(" + (i + 1) + ") path { fill:" + dataset.getString("fillColor") + "; opacity:0.5; }";
          css += "svg > g.graphs > g.outline > g:nth-of-type(" + (i + 1) + ") path { stroke:" + dataset.getString("strokeColor") + "; }";
        }
      }
      catch(Exception e) {}
    }

    // Theme overrides are appended last, so they take precedence over earlier rules of equal
    // specificity.
    if(!Theme.getString(context, R.attr.chart_css_graph_background).equals("")) {
      css += String.format("svg > g.graphs > g.background > g > path { fill: %s; }", Theme.getString(context, R.attr.chart_css_graph_background));
    }

    if(!Theme.getString(context, R.attr.chart_css_grid).equals("")) {
      css += String.format("svg > g.grid > line.gridLine { stroke: %s; }", Theme.getString(context, R.attr.chart_css_grid));
    }

    if(!Theme.getString(context, R.attr.chart_css_label_text).equals("")) {
      css += String.format("svg > g.axis > g.labels > text { fill: %s; }", Theme.getString(context, R.attr.chart_css_label_text));
    }

    if(!Theme.getString(context, R.attr.chart_css_graph_line).equals("")) {
      css += String.format("svg > g.graphs > g.outline > g > path { stroke: %s; }", Theme.getString(context, R.attr.chart_css_graph_line));
    }

    return css;
  }

  /**
   * Wraps the markup in a full page sized to the WebView in dp. Blank markup leaves the current
   * page as it is, but the background and viewport settings below are still applied.
   */
  private void showInWebView(WebView webView, String html) {
    int width = Math.round(webView.getWidth() / getResources().getDisplayMetrics().density);
    int height = Math.round(webView.getHeight() / getResources().getDisplayMetrics().density);

    String trimmed = html.trim();

    if(!trimmed.equals("")) {
      String manualCSS = "";

      // Narrow views hide every second x label: MONTH at 500 dp or less, and DAY at 450 dp or
      // less.
      if((width <= 500 && selectedTimeSpan == IPSTimeSpan.MONTH) || (width <= 450 && selectedTimeSpan == IPSTimeSpan.DAY)) {
        manualCSS += "svg > g.labels.x :nth-child(2n+0) { display:none; }";
      }

      html = localizeChartStrings(html);

      String css;
      // The symcon attribute at the very start marks current markup. Anything else gets the older
      // CSS and, on old Android, the foreignObject rewrite. Localization has already run on both
      // kinds.
      if(html.startsWith("<svg symcon=\"1\"")) {
        css = generateCSSForChart();
      }
      else {
        css = generateCSSForChartObsolete();
        html = fixupForeignObjectsForOldAndroid(html);
      }

      webView.setVisibility(View.VISIBLE);
      // The base .error rule comes before the generated CSS, so the theme's error color set there
      // replaces the white default.
      html =
        "<html><head>\n" +
        "<title>" + getTitle() + "</title>\n" +
        "<meta charset=\"utf-8\">\n" +
        "<meta name=\"viewport\" content=\"width=" + width + ", height=" + height + ", initial-scale=1\">\n" +
        "<style> .error { position:absolute; width:100%; top:50%; margin-top:-10px; color:white; font-family:Arial; text-align:center;}" + css + manualCSS + "</style>\n" +
        "</head>\n" +
        "<body style=\"margin: 0; padding: 0;\">" + html + "</body></html>";

      webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    webView.setBackgroundColor(Color.TRANSPARENT);

    WebSettings webSettings = webView.getSettings();
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
  }

  /**
   * Row model for all three dialogs. Option and time-span rows use title, checked and optionType,
   * which is null for time spans. Legend rows use title and the two colors.
   */
  private class AlertEntry {
    String title;
    String fillColor;
    String strokeColor;
    boolean checked;
    OptionType optionType;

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
   * Renders AlertEntry rows in the cell layout and makes visible only the widget that alertType
   * selects. A new view is inflated for every position, and convertView is not reused.
   */
  private class AlertEntryAdapter extends ArrayAdapter<AlertEntry> {
    private Context context;
    private LayoutInflater inflater;
    private AlertType alertType;
    private ArrayList<AlertEntry> items;

    private AlertEntryAdapter(Context context, ArrayList<AlertEntry> items, AlertType alertType) {
      super(context, 0, items);

      this.alertType = alertType;
      this.context = context;
      this.items = items;

      inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = inflater.inflate(R.layout.activity_chart_cell_alert, null);
      view.setOnLongClickListener(null);
      view.setLongClickable(false);

      TextView title = (TextView)view.findViewById(R.id.alert_title);
      title.setText(items.get(position).title);

      switch(alertType) {
        case CHECKBOX:
          CheckBox checkbox = (CheckBox)view.findViewById(R.id.alert_checkbox);
          checkbox.setChecked(items.get(position).checked);
          checkbox.setVisibility(View.VISIBLE);
          break;
        case ICON:
          PaintDrawable backgroundColors = new PaintDrawable();
          backgroundColors.setShape(new RectShape());
          // The swatch background is the theme gradient from initGradient.
          backgroundColors.setShaderFactory(shaderBackground);

          GradientDrawable gradientDrawable = new GradientDrawable();
          gradientDrawable.setShape(GradientDrawable.RECTANGLE);
          if(items.get(position).title.split("\n").length > 0) {
            title.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Small);
          }
          // Prefixing the hex with 80 adds alpha 0x80, about half opacity, so #FF0000 becomes
          // #80FF0000. This expects a #RRGGBB fill; a transparent fill gets no color at all.
          if(!items.get(position).fillColor.equals("transparent")) {
            gradientDrawable.setColor(Color.parseColor(items.get(position).fillColor.replace("#", "#80")));
          }
          // The outline is 3 px wide in the dataset's stroke color.
          gradientDrawable.setStroke(3, Color.parseColor(items.get(position).strokeColor));

          ImageView imageView = (ImageView)view.findViewById(R.id.alert_icon);
          imageView.setBackground(backgroundColors);
          imageView.setImageDrawable(gradientDrawable);
          imageView.setVisibility(View.VISIBLE);
          break;
        case RADIOBUTTON:
          RadioButton radiobutton = (RadioButton)view.findViewById(R.id.alert_radiobutton);
          radiobutton.setChecked(items.get(position).checked);
          radiobutton.setVisibility(View.VISIBLE);
          break;
      }

      return view;
    }
  }

}
