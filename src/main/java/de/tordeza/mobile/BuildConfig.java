package de.tordeza.mobile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Symcon";
  public static final String APPLICATION_ID = "de.tordeza.mobile";
  public static final String VERSION_NAME = "6.3.0";
  public static final int VERSION_CODE = 128;

  //Diese Liste sorgt dafür, dass vom begrenzten Satz der benötigten drawables wieder der vollständige Satz für alle möglichen Abstufungen gebildet wird.
  public static final Map<String, List<Double>> ADAPTIVE_ICON_LIST = new HashMap<String, List<Double>>() {{
      put("Battery", Arrays.asList(0., 50., 100.));
      put("Door", Arrays.asList(0., 100.));
      put("EnergyStorage", Arrays.asList(0., 25., 50., 75., 100.));
      put("Eyes", Arrays.asList(0., 100.));
      put("FloorLamp", Arrays.asList(0., 100.));
      put("Garage", Arrays.asList(0., 25., 100.));
      put("Hourglass", Arrays.asList(0., 30., 60., 100.));
      put("Intensity", Arrays.asList(0., 25., 50., 75., 100.));
      put("Jalousie", Arrays.asList(0., 50., 100.));
      put("Light", Arrays.asList(0., 1., 25., 50., 75., 100.));
      put("Lock", Arrays.asList(0., 100.));
      put("Presence", Arrays.asList(0., 100.));
      put("Rafdstore", Arrays.asList(0., 50., 100.));
      put("Speaker", Arrays.asList(0., 1., 25., 50., 100.));
      put("Speedo", Arrays.asList(0., 25., 50., 75., 100.));
      put("Temperature", Arrays.asList(0., 25., 50., 75., 100.));
      put("Window", Arrays.asList(0., 100.));
      put("WindSpeed", Arrays.asList(0., 30., 60., 100.));
  }};
}
