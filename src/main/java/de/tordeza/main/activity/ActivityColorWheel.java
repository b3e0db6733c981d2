package de.tordeza.main.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.main.helper.Layout;
import de.tordeza.main.helper.Theme;
import de.tordeza.main.view.ViewColorWheel;
import de.tordeza.main.view.ViewSlot;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity for the color wheel
 *
 */
public class ActivityColorWheel extends BroadcastActivity {

	/**
	* The context of this activity.
	*/
	ActivityColorWheel context;

	/**
	 * Array for the saved colors.
	 */
	int[] slots;
	
	/**
	 * ViewSlot items.
	 */
	ArrayList<ViewSlot> buttons;
	
	/**
	 * The variable which is currently represented.
	 */
	IPSVariable variableObject;
	
	/**
	 * Shared preferences for the saved profiles.
	 */
	SharedPreferences preferences;
	
	public void onCreate(Bundle savedInstanceState) {
		// Requires the intent extras "transferVariable" and "title"; without extras getExtras()
		// returns null and creation fails.
		super.onCreate(savedInstanceState);
		
		//Init custom trust manager
		CustomTrustManager.checkForInit(this);
		
		context = this;
		
		//Retrieve object from touched list item
		this.variableObject = (IPSVariable) DBIntentHelper.readObject(context, getIntent().getExtras().getString("transferVariable"));
		
		//Create and show custom action bar
		View actionbar = this.getLayoutInflater().inflate(R.layout.activity_custom_actionbar, null);

		Helper.setActionBar(actionbar, getIntent().getExtras().getString("title"), 0, R.drawable._edit, 0, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches all four slots between recall and save mode together, so they always
				// share one mode.
				for (int i = 0; i < 4; i ++) {
					buttons.get(i).toggleSaveMode();
				}
			}
		}, null);
		
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		
		
		getActionBar().setCustomView(actionbar);
		
		//Set shared preferences for the saved profiles
		preferences = context.getSharedPreferences(String.valueOf(variableObject.getProxy().getConfigurator().getID()) + ":" + String.valueOf(variableObject.getObjectID()), Context.MODE_PRIVATE);
		
		//Load color wheel
		loadColorWheel();
		
		// Must run after loadColorWheel, because that method fills the buttons list which this one
		// colours.
		loadSlots();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The stored variable is removed only when the activity really ends, not on a rotation, so
		// a recreated activity can read it again.
		if (isFinishing()) {
			DBIntentHelper.remove(this, getIntent().getExtras().getString("transferVariable"));
		}
	}
	
	/**
	 * Generates and loads the layout and settings for the color wheel.
	 */
	private void loadColorWheel() {
		
		//Get current int value
		int value = (Integer) variableObject.getValue();
		
		View colorWheelLayout;
		
		//Inflate layout of color wheel
		colorWheelLayout = LayoutInflater.from(context).inflate(R.layout.activity_colorwheel, null);
		
		final ViewColorWheel ipsColorWheel = (ViewColorWheel) colorWheelLayout.findViewById(R.id.colorwheel);
		
		//Set color wheel to current variable value
		ipsColorWheel.setCurrentColor(Color.rgb((value >> 16) & 0xFF, (value >> 8) & 0xFF, (value >> 0) & 0xFF));
		
		//Set on change listener
		ipsColorWheel.setColorChangeListener(new ViewColorWheel.OnColorChangeListener() {
			@Override
			public void onTouchRelease(ViewColorWheel view,
					int color) {
				//Request action and send Integer-Color value
				variableObject.requestAction((Color.red(color) << 16) + (Color.green(color) << 8) + (Color.blue(color)), context, variableObject.getObjectID());
			}
		});
		
		//Create an click listener for the saved profile points
		View.OnClickListener slotChosen = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// In save mode a tap stores the wheel colour; otherwise it recalls the slot
				// colour.
				if (((ViewSlot) v).saveModeEnabled) {
					
					//Toogle edit/save mode
					for (int i = 0; i < 4; i ++) {
						buttons.get(i).toggleSaveMode();
					}
					
					//Save current color to selected slot
					v.setBackgroundColor(ipsColorWheel.getCurrentColor());
					slots[buttons.indexOf(v)] = ipsColorWheel.getCurrentColor();
					
					// Stored as Arrays.toString text such as "[-14776395, -16752746]"; loadSlots
					// parses this format back.
					preferences.edit().putString("SlotColors", Arrays.toString(slots)).apply();
					
				} else {
					
					//Change color of wheel to slot color
					ipsColorWheel.setCurrentColor(slots[buttons.indexOf(v)]);
					// Calls the listener directly so a recalled colour is sent to the server just
					// like a touch release.
					ipsColorWheel.getColorChangeListener().onTouchRelease(null, slots[buttons.indexOf(v)]);
				}
			}
		};
		
		// Four buttons are expected; slots and the loops below all assume exactly four.
		buttons = new ArrayList<ViewSlot>();
		
		//Add all slots
		buttons.add((ViewSlot) colorWheelLayout.findViewById(R.id.colorwheel_button_one));
		buttons.add((ViewSlot) colorWheelLayout.findViewById(R.id.colorwheel_button_two));
		buttons.add((ViewSlot) colorWheelLayout.findViewById(R.id.colorwheel_button_three));
		buttons.add((ViewSlot) colorWheelLayout.findViewById(R.id.colorwheel_button_four));
		
		for (int i = 0; i < 4; i ++) {
			buttons.get(i).setOnClickListener(slotChosen);
		}
		
		colorWheelLayout.findViewById(R.id.colorwheel_inset).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// Runs on every layout change of the inset, so sizing follows rotations and
				// resizes.
				Layout.ViewColorWheel(v);
			}
		});
		
		//Show color wheel
		setContentView(colorWheelLayout);
	}
	
	/**
	 * Method to load (or generate) the saved slots.
	 */
	private void loadSlots() {
		
		//Get and split saved color values from storage string
		String[] savedColors = preferences.getString("SlotColors", "").replaceAll("\\[|\\]", "").split(",");
		
		slots = new int[4];
		// A six-element split is read from indices 1 to 4, but the length check below then resets
		// these slots to the defaults.
		if (savedColors != null && savedColors.length == 6) {
			slots[0] = (int) Float.parseFloat(savedColors[1]);
			slots[1] = (int) Float.parseFloat(savedColors[2]);
			slots[2] = (int) Float.parseFloat(savedColors[3]);
			slots[3] = (int) Float.parseFloat(savedColors[4]);
		}
		// Four parts is the normal saved form; an empty string splits to one part and falls back
		// to the defaults.
		if (savedColors != null && savedColors.length == 4) {
			
			//Set values of slots from stored color values
			slots[0] = (int) Float.parseFloat(savedColors[0]);
			slots[1] = (int) Float.parseFloat(savedColors[1]);
			slots[2] = (int) Float.parseFloat(savedColors[2]);
			slots[3] = (int) Float.parseFloat(savedColors[3]);
		} else {
			
			//Set default values
			slots[0] = Color.argb(255, 31, 135, 181);
			slots[1] = Color.argb(255, 0, 95, 150);
			slots[2] = Color.argb(255, 193, 20, 30);
			slots[3] = Color.argb(255, 217, 201, 23);
		}
		
		//Show saved slot values
		for (int i = 0; i < 4; i ++) {
			// Slot colours must be applied after the buttons exist, which loadColorWheel ensures.
			buttons.get(i).setBackgroundColor(slots[i]);
			buttons.get(i).borderColor = Theme.getColor(context, R.attr.color_wheel_button_border);
		}
	}
}
