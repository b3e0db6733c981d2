/*
 * Forwards action bar changes and the animation drawable lookup to the object given to the
 * constructor.
 */
package de.tordeza.main.helper;

import android.graphics.drawable.AnimationDrawable;

import de.tordeza.main.interfaces.ActionBarHelperInterface;

public class ActionBarHelper {

	ActionBarHelperInterface context;

	/**
	 * The cast throws ClassCastException here if the argument does not implement
	 * ActionBarHelperInterface.
	 */
	public ActionBarHelper(Object context) {
		this.context = (ActionBarHelperInterface) context;
	}

	public void setNavIcon(int icon){
		context.setActionBarNavIcon(icon);
	}

	public void setTitle(String txt) {
		// A null title becomes an empty string; setText passes null through unchanged.
		if (txt == null) {
			txt = "";
		}
		context.setActionBarTitle(txt);
	}

	public void setIcon(int id) {
		context.setActionBarIcon(id);
	}

	public void setText(String txt) {
		context.setActionBarText(txt);
	}

	public AnimationDrawable getAnimationDrawable(){
		return context.getActionBarAnimationDrawable();
	}
}
