/*
 * Sizes and positions the child views of the color wheel, circle slider and tunable white screens
 * by hand. It picks a stacked arrangement or a side-by-side one from the display's width-to-height
 * ratio. Each public method looks up its views by id and makes a fixed sequence of one-constraint
 * calls. Equal, LessThanEqual and OppositeEqual choose which attribute of the related view to
 * read, and DoLayout computes value * multiplier + constant and writes it into the target's bounds
 * or x/y. Every call reads sizes and positions as they stand at that moment, including those
 * written by earlier calls, so call order shapes the result and the views must already have been
 * laid out.
 */
package de.tordeza.main.helper;

import android.content.res.Resources;
import android.view.View;

import de.tordeza.mobile.R;

import java.util.HashMap;

public final class Layout
{
	// Positions or sizes one edge/dimension of a view from an attribute of another view (value * multiplier + constant in dp)
	private static void DoLayout(View view, Attribute attribute, Related related, View relatedTo, Attribute relatedToAttribute, HashMap<String, Object> layoutProperties)
	{
		// Without a properties map the relation is the identity (multiplier 1, constant 0), so the
		// target attribute copies the related one exactly.
		float relation = 1f;
		float constant =  0f;
		float dpConstant = 0f;
		if (layoutProperties != null)
		{
			// Values must be boxed Float objects: the cast unboxes through Float, so a Double in
			// the map would throw ClassCastException. Either key may be absent and then keeps its
			// default.
			if (layoutProperties.containsKey("multiplier"))
				relation = (float) layoutProperties.get("multiplier");
			if (layoutProperties.containsKey("constant"))
				dpConstant = (float) layoutProperties.get("constant");
			// The constant is in dp and becomes pixels through the system display density, e.g.
			// constant 8 at density 2.0 becomes 16 px. This happens only inside the null check, so
			// a null map always means constant 0.
			constant = dpConstant * Resources.getSystem().getDisplayMetrics().density;
		}
		float value = 0f;
		// Size attributes read the padding-excluded extent, edge attributes move inward by the
		// padding, and centers ignore padding. Edge and center values come from getLeft/getTop and
		// friends, so they are in the related view's parent coordinates.
		switch (relatedToAttribute)
		{
			// The multiplier scales the absolute coordinate, not a distance: a center at 500 with
			// multiplier 0.5 yields 250.
			case CenterX: value = ViewCenterX(relatedTo) * relation + constant; break;
			case CenterY: value = ViewCenterY(relatedTo) * relation + constant; break;
			case Width: value = ViewInnerWidth(relatedTo) * relation + constant; break;
			case Height: value = ViewInnerHeight(relatedTo) * relation + constant; break;
			case Top: value = (relatedTo.getTop() + relatedTo.getPaddingTop()) * relation + constant; break;
			case Bottom: value = (relatedTo.getBottom() - relatedTo.getPaddingBottom()) * relation + constant; break;
			case Left: value = (relatedTo.getLeft() + relatedTo.getPaddingLeft()) * relation + constant; break;
			case Right: value = (relatedTo.getRight() - relatedTo.getPaddingRight()) * relation + constant; break;
		}
		// Centers move the view through setX/setY and leave its left/top/right/bottom alone. Sizes
		// and edges rewrite the bounds with setLeft/setTop/setRight/setBottom, truncating the
		// float to int.
		switch (attribute)
		{
			case CenterX:
			{
				// Half the width is integer division, so an odd width of 101 counts as 50 before
				// it is subtracted from the float target center.
				view.setX(value - view.getWidth() / 2);
			}
			break;

			case CenterY:
			{
				view.setY(value - view.getHeight() / 2);
			}
			break;

			case Width:
			{
				// LessThanEqual keeps the smaller of the computed value and the view's current
				// width, so it can only shrink the view. With a current width of 800, a related
				// 1000 gives 800 and a related 600 gives 600.
				if (related == Related.LessThanEqual && value > view.getWidth())
					value = view.getWidth();
				// Resizing pins the left edge to 0 and drops any earlier horizontal position, so
				// callers set Width before placing the view with CenterX or Left.
				view.setLeft(0);
				view.setRight((int) value);
			}
			break;

			case Height:
			{
				if (related == Related.LessThanEqual && value > view.getHeight())
					value = view.getHeight();
				// Like Width, the top goes to 0, so vertical placement has to be applied
				// afterwards.
				view.setTop(0);
				view.setBottom((int) value);
			}
			break;

			case Top:
			{
				// Bottom is moved first while getHeight still reports the old height. Setting top
				// first would change getHeight and shift the bottom by the wrong amount. The
				// result keeps the height and puts the top at value.
				view.setBottom((int) value + view.getHeight());
				view.setTop((int) value);
			}
			break;

			case Bottom:
			{
				// The argument is computed from the current height before setTop changes it;
				// setting bottom next restores the same height ending at value.
				view.setTop((int) value - view.getHeight());
				view.setBottom((int) value);
			}
			break;

			case Left:
			{
				// Same height-preserving order as Top, applied horizontally: the right edge is set
				// from the current width first, then the left edge.
				view.setRight((int) value + view.getWidth());
				view.setLeft((int) value);
			}
			break;

			case Right:
			{
				// Same as Bottom, applied horizontally: the left edge is derived from the current
				// width, then the right edge is set to value.
				view.setLeft((int) value - view.getWidth());
				view.setRight((int) value);
			}
			break;
		}
	}

	/**
	 * Center in parent coordinates with integer halving: left 100 and width 301 give 150 + 100 =
	 * 250.
	 */
	private static float ViewCenterX(View view)
	{
		return (float) (view.getWidth() / 2 + view.getLeft());
	}

	private static float ViewCenterY(View view)
	{
		return (float) (view.getHeight() / 2 + view.getTop());
	}

	/**
	 * Padding-excluded width, so a 1000 px view with 40 px padding on each side reports 920.
	 */
	private static float ViewInnerWidth(View view)
	{
		return (float) (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
	}

	private static float ViewInnerHeight(View view)
	{
		return (float) (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom());
	}

	/**
	 * Relates an attribute to the same attribute of the other view with plain equality.
	 */
	private static void Equal(View view, Attribute attribute, View relatedTo, HashMap<String, Object> layoutProperties)
	{
		DoLayout(view, attribute, Related.Equal, relatedTo, attribute, layoutProperties);
	}

	/**
	 * Uses the same attribute on both views. For Width and Height it can only lower the target's
	 * current size; for every other attribute the clamp in DoLayout does not apply, and it acts
	 * like Equal.
	 */
	private static void LessThanEqual(View view, Attribute attribute, View relatedTo, HashMap<String, Object> layoutProperties)
	{
		DoLayout(view, attribute, Related.LessThanEqual, relatedTo, attribute, layoutProperties);
	}

	// Relates the attribute to the opposite attribute of the other view (Top/Bottom, Left/Right, Width/Height)
	private static void OppositeEqual(View view, Attribute attribute, View relatedTo, HashMap<String, Object> layoutProperties)
	{
		// CenterX and CenterY have no opposite and pass through unchanged, so for them this is
		// plain Equal. Passing the view itself as relatedTo with Height reads its own inner width,
		// which is how the screens derive one dimension from the other.
		Attribute relatedToAttribute = attribute;
		if (attribute == Attribute.Top)
			relatedToAttribute = Attribute.Bottom;
		else if (attribute == Attribute.Bottom)
			relatedToAttribute = Attribute.Top;
		else if (attribute == Attribute.Left)
			relatedToAttribute = Attribute.Right;
		else if (attribute == Attribute.Right)
			relatedToAttribute = Attribute.Left;
		else if (attribute == Attribute.Width)
			relatedToAttribute = Attribute.Height;
		else if (attribute == Attribute.Height)
			relatedToAttribute = Attribute.Width;

		// Always uses Related.Equal, so no opposite relation is ever clamped.
		DoLayout(view, attribute, Related.Equal, relatedTo, relatedToAttribute, layoutProperties);
	}

	/**
	 * The container and the wheel are sized first, then the button strip is placed relative to the
	 * wheel, then the buttons relative to the strip. Each step reads the bounds written by the
	 * step before it.
	 */
	public static void ViewColorWheel(View view)
	{
		View colorwheelContainer = view.findViewById(R.id.colorwheel_container);
		View colorwheel = colorwheelContainer.findViewById(R.id.colorwheel);
		View colorwheelButtons = colorwheelContainer.findViewById(R.id.colorwheel_buttons);
		View colorwheelButtonOne = colorwheelContainer.findViewById(R.id.colorwheel_button_one);
		View colorwheelButtonTwo = colorwheelContainer.findViewById(R.id.colorwheel_button_two);
		View colorwheelButtonThree = colorwheelContainer.findViewById(R.id.colorwheel_button_three);
		View colorwheelButtonFour = colorwheelContainer.findViewById(R.id.colorwheel_button_four);

		// Ratio of the whole display from system metrics, not of the passed view. A 1080 x 2340
		// screen gives about 0.46 and takes the first branch; a square screen takes it too.
		float aspectRatio = (float) Resources.getSystem().getDisplayMetrics().widthPixels / Resources.getSystem().getDisplayMetrics().heightPixels;

		if (aspectRatio <= 1)
		{
			// Stacked arrangement: the container takes the parent's inner width, then its height
			// is derived from that width.
			Equal(colorwheelContainer, Attribute.Width, view, null);
			// Height = inner width * 1.2 + constant. The constant is stored as 13/density dp, so
			// DoLayout's dp conversion multiplies it back to about 13 px. A 1000 px width gives
			// about 1213 px.
			OppositeEqual(colorwheelContainer, Attribute.Height, colorwheelContainer, new HashMap<String, Object>() {{ put("multiplier", 1.2f); put("constant", 13f / Resources.getSystem().getDisplayMetrics().density); }});
			// Caps the height at the parent's inner height. It must run after the line above,
			// because the clamp compares against the height just set.
			LessThanEqual(colorwheelContainer, Attribute.Height, view, null);
			// Centering comes after sizing because the Width and Height steps reset the left and
			// top edges to 0.
			Equal(colorwheelContainer, Attribute.CenterX, view, null);
			Equal(colorwheelContainer, Attribute.CenterY, view, null);

			// The wheel becomes a square as wide as the container's inner width, centered
			// horizontally and pinned to the container's inner top.
			Equal(colorwheel, Attribute.Width, colorwheelContainer, null);
			OppositeEqual(colorwheel, Attribute.Height, colorwheel, null);
			Equal(colorwheel, Attribute.CenterX, colorwheelContainer, null);
			Equal(colorwheel, Attribute.Top, colorwheelContainer, null);

			// Horizontal padding of 5% of the container width plus 22/density pixels, truncated to
			// int: width 1000 at density 2 gives 50 + 11 = 61 px per side.
			colorwheelButtons.setPadding((int) (0.05 * colorwheelContainer.getWidth() + 22f / Resources.getSystem().getDisplayMetrics().density), 0, (int) (0.05 * colorwheelContainer.getWidth() + 22f / Resources.getSystem().getDisplayMetrics().density), 0);
			Equal(colorwheelButtons, Attribute.CenterX, colorwheelContainer, null);
			// Strip height is 15% of the container's inner width, e.g. 150 px for 1000 px.
			OppositeEqual(colorwheelButtons, Attribute.Height, colorwheelContainer, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			// The strip's top goes to the wheel's bottom edge minus its bottom padding, so the
			// strip starts where the wheel's content ends.
			OppositeEqual(colorwheelButtons, Attribute.Top, colorwheel, null);

			// Only heights are set in this branch: each button takes the strip's inner height, and
			// no button is positioned here.
			Equal(colorwheelButtonOne, Attribute.Height, colorwheelButtons, null);
			Equal(colorwheelButtonTwo, Attribute.Height, colorwheelButtons, null);
			Equal(colorwheelButtonThree, Attribute.Height, colorwheelButtons, null);
			Equal(colorwheelButtonFour, Attribute.Height, colorwheelButtons, null);
		}
		else
		{
			// Side-by-side arrangement mirrors the stacked one with the axes swapped. Height comes
			// from the parent, width is inner height * 1.35 + about 13 px, it is capped at the
			// parent's inner width, and then it is centered.
			Equal(colorwheelContainer, Attribute.Height, view, null);
			OppositeEqual(colorwheelContainer, Attribute.Width, colorwheelContainer, new HashMap<String, Object>() {{ put("multiplier", 1.35f); put("constant", 13f / Resources.getSystem().getDisplayMetrics().density); }});
			LessThanEqual(colorwheelContainer, Attribute.Width, view, null);
			Equal(colorwheelContainer, Attribute.CenterX, view, null);
			Equal(colorwheelContainer, Attribute.CenterY, view, null);

			// Square wheel as tall as the container, centered vertically and pinned to the
			// container's inner left edge.
			Equal(colorwheel, Attribute.Height, colorwheelContainer, null);
			OppositeEqual(colorwheel, Attribute.Width, colorwheel, null);
			Equal(colorwheel, Attribute.CenterY, colorwheelContainer, null);
			Equal(colorwheel, Attribute.Left, colorwheelContainer, null);

			// No padding in this arrangement, so the strip's inner width and height equal its
			// bounds for the button calculations below.
			colorwheelButtons.setPadding(0, 0, 0, 0);
			// Strip width is 30% of the container's inner height; the next call puts its left edge
			// at the wheel's inner right edge.
			OppositeEqual(colorwheelButtons, Attribute.Width, colorwheelContainer, new HashMap<String, Object>() {{ put("multiplier", 0.3f); }});
			OppositeEqual(colorwheelButtons, Attribute.Left, colorwheel, null);

			// The buttons fill the strip's width; below, their heights are set to 15% of the
			// strip's inner height.
			Equal(colorwheelButtonOne, Attribute.Width, colorwheelButtons, null);
			Equal(colorwheelButtonTwo, Attribute.Width, colorwheelButtons, null);
			Equal(colorwheelButtonThree, Attribute.Width, colorwheelButtons, null);
			Equal(colorwheelButtonFour, Attribute.Width, colorwheelButtons, null);

			Equal(colorwheelButtonOne, Attribute.Height, colorwheelButtons, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			Equal(colorwheelButtonTwo, Attribute.Height, colorwheelButtons, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			Equal(colorwheelButtonThree, Attribute.Height, colorwheelButtons, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			Equal(colorwheelButtonFour, Attribute.Height, colorwheelButtons, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			// Stacks the buttons around the strip's middle: button two ends 4 dp above half the
			// strip's bottom coordinate, and button three begins 4 dp below it. With a bottom of
			// 800 at density 2, two's bottom is 392 and three's top is 408.
			Equal(colorwheelButtonTwo, Attribute.Bottom, colorwheelButtons, new HashMap<String, Object>() {{ put("multiplier", 0.5f); put("constant", -4f); }});
			OppositeEqual(colorwheelButtonThree, Attribute.Top, colorwheelButtons, new HashMap<String, Object>() {{ put("multiplier", 0.5f); put("constant", 4f); }});
			// Button one ends 8 dp above button two's top, and button four starts 8 dp below
			// button three's bottom, giving even 8 dp gaps. These calls must follow the ones that
			// place two and three.
			OppositeEqual(colorwheelButtonOne, Attribute.Bottom, colorwheelButtonTwo, new HashMap<String, Object>() {{ put("constant", -8f); }});
			OppositeEqual(colorwheelButtonFour, Attribute.Top, colorwheelButtonThree, new HashMap<String, Object>() {{ put("constant", 8f); }});
		}
	}

	/**
	 * Same recipe as the color wheel, with three buttons and different numbers. Stacked, the side
	 * padding is 7% plus 10/density px. Side by side, the middle button is anchored at 57.5% of
	 * the strip's bottom coordinate, with one above it and three below.
	 */
	public static void ViewCircleSlider(View view)
	{
		View circlesliderContainer = view.findViewById(R.id.circleslider_container);
		View circleslider = circlesliderContainer.findViewById(R.id.circleslider);
		View circlesliderButtons = circlesliderContainer.findViewById(R.id.circleslider_buttons);
		View circlesliderButtonOne = circlesliderContainer.findViewById(R.id.circleslider_button_one);
		View circlesliderButtonTwo = circlesliderContainer.findViewById(R.id.circleslider_button_two);
		View circlesliderButtonThree = circlesliderContainer.findViewById(R.id.circleslider_button_three);

		float aspectRatio = (float) Resources.getSystem().getDisplayMetrics().widthPixels / Resources.getSystem().getDisplayMetrics().heightPixels;

		if (aspectRatio <= 1)
		{
			Equal(circlesliderContainer, Attribute.Width, view, null);
			OppositeEqual(circlesliderContainer, Attribute.Height, circlesliderContainer, new HashMap<String, Object>() {{ put("multiplier", 1.2f); put("constant", 13f / Resources.getSystem().getDisplayMetrics().density); }});
			LessThanEqual(circlesliderContainer, Attribute.Height, view, null);
			Equal(circlesliderContainer, Attribute.CenterX, view, null);
			Equal(circlesliderContainer, Attribute.CenterY, view, null);

			Equal(circleslider, Attribute.Width, circlesliderContainer, null);
			OppositeEqual(circleslider, Attribute.Height, circleslider, null);
			Equal(circleslider, Attribute.CenterX, circlesliderContainer, null);
			Equal(circleslider, Attribute.Top, circlesliderContainer, null);

			// Width 1000 at density 2 gives 70 + 5 = 75 px per side.
			circlesliderButtons.setPadding((int) (0.07 * circlesliderContainer.getWidth() + 10f / Resources.getSystem().getDisplayMetrics().density), 0, (int) (0.07 * circlesliderContainer.getWidth() + 10f / Resources.getSystem().getDisplayMetrics().density), 0);
			Equal(circlesliderButtons, Attribute.CenterX, circlesliderContainer, null);
			OppositeEqual(circlesliderButtons, Attribute.Height, circlesliderContainer, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			OppositeEqual(circlesliderButtons, Attribute.Top, circleslider, null);

			Equal(circlesliderButtonOne, Attribute.Height, circlesliderButtons, null);
			Equal(circlesliderButtonTwo, Attribute.Height, circlesliderButtons, null);
			Equal(circlesliderButtonThree, Attribute.Height, circlesliderButtons, null);
		}
		else
		{
			Equal(circlesliderContainer, Attribute.Height, view, null);
			OppositeEqual(circlesliderContainer, Attribute.Width, circlesliderContainer, new HashMap<String, Object>() {{ put("multiplier", 1.35f); put("constant", 13f / Resources.getSystem().getDisplayMetrics().density); }});
			LessThanEqual(circlesliderContainer, Attribute.Width, view, null);
			Equal(circlesliderContainer, Attribute.CenterX, view, null);
			Equal(circlesliderContainer, Attribute.CenterY, view, null);

			Equal(circleslider, Attribute.Height, circlesliderContainer, null);
			OppositeEqual(circleslider, Attribute.Width, circleslider, null);
			Equal(circleslider, Attribute.CenterY, circlesliderContainer, null);
			Equal(circleslider, Attribute.Left, circlesliderContainer, null);

			circlesliderButtons.setPadding(0, 0, 0, 0);
			OppositeEqual(circlesliderButtons, Attribute.Width, circlesliderContainer, new HashMap<String, Object>() {{ put("multiplier", 0.3f); }});
			OppositeEqual(circlesliderButtons, Attribute.Left, circleslider, null);

			Equal(circlesliderButtonOne, Attribute.Width, circlesliderButtons, null);
			Equal(circlesliderButtonTwo, Attribute.Width, circlesliderButtons, null);
			Equal(circlesliderButtonThree, Attribute.Width, circlesliderButtons, null);

			Equal(circlesliderButtonOne, Attribute.Height, circlesliderButtons, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			Equal(circlesliderButtonTwo, Attribute.Height, circlesliderButtons, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			Equal(circlesliderButtonThree, Attribute.Height, circlesliderButtons, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			// A strip bottom of 800 puts button two's bottom at 460, with no offset.
			Equal(circlesliderButtonTwo, Attribute.Bottom, circlesliderButtons, new HashMap<String, Object>() {{ put("multiplier", 0.575f); }});
			// Buttons one and three sit 8 dp above and below button two, so they must be placed
			// after it.
			OppositeEqual(circlesliderButtonOne, Attribute.Bottom, circlesliderButtonTwo, new HashMap<String, Object>() {{ put("constant", -8f); }});
			OppositeEqual(circlesliderButtonThree, Attribute.Top, circlesliderButtonTwo, new HashMap<String, Object>() {{ put("constant", 8f); }});
		}
	}

	/**
	 * Same sequence and numbers as the color wheel screen, applied to the tunable white views with
	 * four buttons.
	 */
	public static void ViewTunableWhite(View view)
	{
		View tunablewhiteContainer = view.findViewById(R.id.tunablewhite_container);
		View tunablewhite = tunablewhiteContainer.findViewById(R.id.tunablewhite);
		View tunablewhiteButtons = tunablewhiteContainer.findViewById(R.id.tunablewhite_buttons);
		View tunablewhiteButtonOne = tunablewhiteContainer.findViewById(R.id.tunablewhite_button_one);
		View tunablewhiteButtonTwo = tunablewhiteContainer.findViewById(R.id.tunablewhite_button_two);
		View tunablewhiteButtonThree = tunablewhiteContainer.findViewById(R.id.tunablewhite_button_three);
		View tunablewhiteButtonFour = tunablewhiteContainer.findViewById(R.id.tunablewhite_button_four);

		float aspectRatio = (float) Resources.getSystem().getDisplayMetrics().widthPixels / Resources.getSystem().getDisplayMetrics().heightPixels;

		if (aspectRatio <= 1)
		{
			Equal(tunablewhiteContainer, Attribute.Width, view, null);
			OppositeEqual(tunablewhiteContainer, Attribute.Height, tunablewhiteContainer, new HashMap<String, Object>() {{ put("multiplier", 1.2f); put("constant", 13f / Resources.getSystem().getDisplayMetrics().density); }});
			LessThanEqual(tunablewhiteContainer, Attribute.Height, view, null);
			Equal(tunablewhiteContainer, Attribute.CenterX, view, null);
			Equal(tunablewhiteContainer, Attribute.CenterY, view, null);

			Equal(tunablewhite, Attribute.Width, tunablewhiteContainer, null);
			OppositeEqual(tunablewhite, Attribute.Height, tunablewhite, null);
			Equal(tunablewhite, Attribute.CenterX, tunablewhiteContainer, null);
			Equal(tunablewhite, Attribute.Top, tunablewhiteContainer, null);

			tunablewhiteButtons.setPadding((int) (0.05 * tunablewhiteContainer.getWidth() + 22f / Resources.getSystem().getDisplayMetrics().density), 0, (int) (0.05 * tunablewhiteContainer.getWidth() + 22f / Resources.getSystem().getDisplayMetrics().density), 0);
			Equal(tunablewhiteButtons, Attribute.CenterX, tunablewhiteContainer, null);
			OppositeEqual(tunablewhiteButtons, Attribute.Height, tunablewhiteContainer, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			OppositeEqual(tunablewhiteButtons, Attribute.Top, tunablewhite, null);

			Equal(tunablewhiteButtonOne, Attribute.Height, tunablewhiteButtons, null);
			Equal(tunablewhiteButtonTwo, Attribute.Height, tunablewhiteButtons, null);
			Equal(tunablewhiteButtonThree, Attribute.Height, tunablewhiteButtons, null);
			Equal(tunablewhiteButtonFour, Attribute.Height, tunablewhiteButtons, null);
		}
		else
		{
			Equal(tunablewhiteContainer, Attribute.Height, view, null);
			OppositeEqual(tunablewhiteContainer, Attribute.Width, tunablewhiteContainer, new HashMap<String, Object>() {{ put("multiplier", 1.35f); put("constant", 13f / Resources.getSystem().getDisplayMetrics().density); }});
			LessThanEqual(tunablewhiteContainer, Attribute.Width, view, null);
			Equal(tunablewhiteContainer, Attribute.CenterX, view, null);
			Equal(tunablewhiteContainer, Attribute.CenterY, view, null);

			Equal(tunablewhite, Attribute.Height, tunablewhiteContainer, null);
			OppositeEqual(tunablewhite, Attribute.Width, tunablewhite, null);
			Equal(tunablewhite, Attribute.CenterY, tunablewhiteContainer, null);
			Equal(tunablewhite, Attribute.Left, tunablewhiteContainer, null);

			tunablewhiteButtons.setPadding(0, 0, 0, 0);
			OppositeEqual(tunablewhiteButtons, Attribute.Width, tunablewhiteContainer, new HashMap<String, Object>() {{ put("multiplier", 0.3f); }});
			OppositeEqual(tunablewhiteButtons, Attribute.Left, tunablewhite, null);

			Equal(tunablewhiteButtonOne, Attribute.Width, tunablewhiteButtons, null);
			Equal(tunablewhiteButtonTwo, Attribute.Width, tunablewhiteButtons, null);
			Equal(tunablewhiteButtonThree, Attribute.Width, tunablewhiteButtons, null);
			Equal(tunablewhiteButtonFour, Attribute.Width, tunablewhiteButtons, null);

			Equal(tunablewhiteButtonOne, Attribute.Height, tunablewhiteButtons, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			Equal(tunablewhiteButtonTwo, Attribute.Height, tunablewhiteButtons, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			Equal(tunablewhiteButtonThree, Attribute.Height, tunablewhiteButtons, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			Equal(tunablewhiteButtonFour, Attribute.Height, tunablewhiteButtons, new HashMap<String, Object>() {{ put("multiplier", 0.15f); }});
			Equal(tunablewhiteButtonTwo, Attribute.Bottom, tunablewhiteButtons, new HashMap<String, Object>() {{ put("multiplier", 0.5f); put("constant", -4f); }});
			OppositeEqual(tunablewhiteButtonThree, Attribute.Top, tunablewhiteButtons, new HashMap<String, Object>() {{ put("multiplier", 0.5f); put("constant", 4f); }});
			OppositeEqual(tunablewhiteButtonOne, Attribute.Bottom, tunablewhiteButtonTwo, new HashMap<String, Object>() {{ put("constant", -8f); }});
			OppositeEqual(tunablewhiteButtonFour, Attribute.Top, tunablewhiteButtonThree, new HashMap<String, Object>() {{ put("constant", 8f); }});
		}
	}

	/**
	 * Sizes are read padding-excluded, edges padding-adjusted and centers without padding.
	 */
	private enum Attribute
	{
		CenterX,
		CenterY,
		Width,
		Height,
		Top,
		Bottom,
		Left,
		Right
	}

	/**
	 * How the computed value is applied: exactly, or clamped so that a width or height never
	 * grows.
	 */
	private enum Related
	{
		Equal,
		LessThanEqual
	}
}
