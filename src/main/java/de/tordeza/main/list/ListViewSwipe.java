/*
 * Extends the list so that rows holding a swipe_cell_container can be dragged left to reveal a row
 * of buttons, then snap open or closed with an animation. dispatchTouchEvent decides for each
 * gesture whether to swipe, scroll or pass the touch on, finding the touched cell by its Integer
 * tag through coordinatesToID and idToSwipeCell. doSwipe moves the cell while the finger drags,
 * addAnimation settles it on release, and removeAnimation stops a running animation for a cell ID.
 * The shared state is the one current cell (swipeCell, swipeID), its resting offset
 * swipeTranslationX and the animations map, and updateAnimations moves that state onto a newly
 * supplied view with the same ID.
 */
package de.tordeza.main.list;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ListViewSwipe to enable swipe for enabled elements
 */
public class ListViewSwipe extends ListView
{
    /**
     * Gesture state for the current touch: None until the finger moves far enough, then Scroll or
     * Swipe for the rest of the gesture.
     */
    private enum Action
    {
        None, Scroll, Swipe
    }

    ;

    /**
     * Width of one revealed button in dp; addAnimation multiplies it by screen density and by the
     * button count to get the open offset.
     */
    public static int menuButtonWidth = 80; // in density pixel

    /**
     * actionDownX and actionDownY hold the touch start in list coordinates; swipeID and swipeCell
     * name the one cell that is open or being dragged.
     */
    int actionDownX, actionDownY, swipeID;
    ViewGroup swipeCell;
    /**
     * Resting offset of the current cell, the base that doSwipe adds the drag distance to.
     */
    float swipeTranslationX;
    /**
     * Running slide animations keyed by cell ID, at most one per ID because addAnimation removes
     * any older one first.
     */
    Map<Integer, AnimatorSet> animations = new HashMap<>();
    Action action;

    /**
     * Per-gesture flags set on ACTION_DOWN: touch on a switch or seekbar, touch on the button
     * container, and a tap that should close the cell that is already open.
     */
    boolean isSpecialViewTouched, isButtonViewTouched, closeSwipeCell;

    public ListViewSwipe(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ListViewSwipe(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ListViewSwipe(Context context)
    {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean retVal;
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                action = Action.None;
                isSpecialViewTouched = false;
                isButtonViewTouched = false;
                closeSwipeCell = false;
                actionDownX = (int) ev.getX();
                actionDownY = (int) ev.getY();
                // These locals shadow the fields, so the fields still describe the previous cell
                // until they are replaced below.
                int swipeID = coordinatesToID(actionDownX, actionDownY);
                ViewGroup swipeCell = idToSwipeCell(swipeID);
                // Closes the previous cell when the touch lands on another cell or on no cell at
                // all.
                if (this.swipeCell != null && (!this.swipeCell.equals(swipeCell) || swipeCell == null))
                {
                    addAnimation(this.swipeCell, this.swipeID, true);
                }
                if (swipeCell != null)
                {
                    // Records the cell's current offset so a drag continues from where the cell
                    // rests, for example from the open position.
                    swipeTranslationX = (swipeCell.findViewById(R.id.swipe_cell_container).getTranslationX());
                    isSpecialViewTouched = specialViewTouched(swipeCell, ev);
                    isButtonViewTouched = buttonViewTouched(swipeCell, ev);
                    // A touch on the already open cell outside its switch or seekbar is remembered
                    // so that the release can close it.
                    if (this.swipeCell != null && this.swipeCell.equals(swipeCell) && !isSpecialViewTouched && this.swipeCell.findViewById(R.id.swipe_cell_container).getTranslationX() != 0)
                    {
                        this.closeSwipeCell = true;
                    }
                    this.swipeCell = swipeCell;
                    this.swipeID = swipeID;
                } else
                {
                    // No swipe cell lies under the finger, so the whole gesture is left to the
                    // list.
                    action = Action.Scroll;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (action == Action.None)
                {
                    // Vertical movement of 25 px is checked first: the open cell is closed and the
                    // gesture becomes a list scroll.
                    if (Math.abs(actionDownY - ev.getY()) >= 25)
                    {
                        if (this.swipeCell != null) addAnimation(this.swipeCell, this.swipeID, true);
                        action = Action.Scroll;
                        retVal = super.dispatchTouchEvent(ev);
                        return retVal;
                    } else if (Math.abs(actionDownX - ev.getX()) >= 25 && !isSpecialViewTouched)
                    {
                        // Resetting the start to the current x avoids a 25 px jump on the first
                        // doSwipe call.
                        actionDownX = (int) ev.getX();
                        action = Action.Swipe;
                        removeAnimation(this.swipeID);
                        // the list gets a cancel event once the swipe starts
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                        retVal = super.dispatchTouchEvent(ev);
                    }
                }
                // During a swipe the event is consumed here and never reaches the list, so the
                // list cannot scroll or register a click.
                if (action == Action.Swipe)
                {
                    doSwipe(ev.getX() - actionDownX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (action == Action.Swipe)
                {
                    // On release the cell snaps open or shut depending on how far it was dragged.
                    addAnimation(this.swipeCell, this.swipeID, false);
                } else if (action == Action.None && closeSwipeCell)
                {
                    // A tap outside the buttons is turned into a cancel for the list so it does
                    // not also count as a row click; a tap on a button is passed through so the
                    // button still fires.
                    if (!isButtonViewTouched)
                    {
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                        retVal = super.dispatchTouchEvent(ev);
                    }
                    addAnimation(this.swipeCell, this.swipeID, true);
                }
                break;
        }
        // Each path that has not returned passes the event, possibly rewritten to ACTION_CANCEL,
        // on to the list.
        retVal = super.dispatchTouchEvent(ev);
        return retVal;
    }

    /**
     * Returns true when the touch falls on the cell's switch or seekbar; either may be absent and
     * is then skipped.
     */
    private boolean specialViewTouched(ViewGroup swipeCell, MotionEvent ev)
    {
        Rect hitRect = new Rect();
        int[] location = new int[2];
        int[] listViewLoc = new int[2];
        ArrayList<View> specialViews = new ArrayList<View>();
        specialViews.add(swipeCell.findViewById(R.id.object_switch));
        specialViews.add(swipeCell.findViewById(R.id.object_seekbar));

        for (View v : specialViews)
        {
            if (v != null)
            {
                // Compares in screen coordinates by adding the list's screen offset to the event
                // X and Y.
                v.getLocationOnScreen(location);
                hitRect.top = location[1];
                hitRect.bottom = hitRect.top + v.getHeight();
                hitRect.left = location[0];
                hitRect.right = hitRect.left + v.getWidth();
                getLocationOnScreen(listViewLoc);
                int listViewX = (int) (ev.getX() + listViewLoc[0]);
                int listViewY = (int) (ev.getY() + listViewLoc[1]);
                if (hitRect.contains(listViewX, listViewY)) return true;
            }
        }
        return false;
    }

    /**
     * Same screen-coordinate hit test as specialViewTouched, applied to the
     * swipe_button_container.
     */
    private boolean buttonViewTouched(ViewGroup swipeCell, MotionEvent ev)
    {
        Rect hitRect = new Rect();
        int[] location = new int[2];
        int[] listViewLoc = new int[2];
        ViewGroup v = (ViewGroup) swipeCell.findViewById(R.id.swipe_button_container);

        if (v != null)
        {
            swipeCell.findViewById(R.id.swipe_button_container).getLocationOnScreen(location);
            hitRect.top = location[1];
            hitRect.bottom = hitRect.top + v.getHeight();
            hitRect.left = location[0];
            hitRect.right = hitRect.left + v.getWidth();
            getLocationOnScreen(listViewLoc);
            int listViewX = (int) (ev.getX() + listViewLoc[0]);
            int listViewY = (int) (ev.getY() + listViewLoc[1]);
            if (hitRect.contains(listViewX, listViewY)) return true;

        }
        return false;
    }

    /**
     * Moves the content and the button container together by baseline plus diff and fans the
     * buttons out; the offset is not limited here, so the release animation sets the final
     * position. With three buttons and an offset of -240, child 1 gets +80 and child 2 gets +160,
     * while child 0 moves only with its container.
     */
    private void doSwipe(float diff)
    {
        ViewGroup swipeCell = this.swipeCell;
        ViewGroup ll = (ViewGroup) swipeCell.findViewById(R.id.swipe_cell_container);
        ViewGroup llButton = (ViewGroup) swipeCell.findViewById(R.id.swipe_button_container);
        if (ll == null || llButton == null) return;
        ll.setTranslationX(swipeTranslationX + diff);
        llButton.setTranslationX(swipeTranslationX + diff);
        int numberOfButtons = llButton.getChildCount();
        for (int i = 1; i < numberOfButtons; i++)
        {
            llButton.getChildAt(i).setTranslationX(-(swipeTranslationX + diff) / numberOfButtons * i);
        }
    }

    /**
     * Animates a cell to fully open or fully closed over 250 ms, and isScrolling forces closed.
     * With density 2 and three buttons the open offset is -80*2*3 = -480, so a cell released at
     * -300 opens and one released at -200 closes, since the halfway mark is -240.
     */
    public void addAnimation(ViewGroup swipeCell, final int id, boolean isScrolling)
    {
        // Any earlier animation for this ID is stopped first so two sets never drive the same
        // views.
        removeAnimation(id);
        if (swipeCell == null) return;
        final ViewGroup ll = (ViewGroup) swipeCell.findViewById(R.id.swipe_cell_container);
        final ViewGroup llButton = (ViewGroup) swipeCell.findViewById(R.id.swipe_button_container);
        if (ll == null || llButton == null) return;
        final int numberOfButtons = llButton.getChildCount();
        float menuButtonWidthPx = menuButtonWidth * getContext().getResources().getDisplayMetrics().density;
        float targetTranslation = -menuButtonWidthPx * numberOfButtons;
        if (ll.getTranslationX() > targetTranslation / 2 || isScrolling)
        {
            targetTranslation = 0;
        }
        // swipeTranslationX is set to the target so the next drag on this cell starts from its
        // settled position.
        if (ll.getTranslationX() != targetTranslation)
        {
            swipeTranslationX = targetTranslation;
            ArrayList<Animator> animatorList = new ArrayList<Animator>();
            // The order of the child animators (content, container, then buttons from index 1) is
            // what updateAnimations relies on when it retargets them.
            animatorList.add(ObjectAnimator.ofFloat(ll, "translationX", ll.getTranslationX(), targetTranslation));
            animatorList.add(ObjectAnimator.ofFloat(llButton, "translationX", llButton.getTranslationX(), targetTranslation));
            for (int i = 1; i < numberOfButtons; i++)
            {
                animatorList.add(ObjectAnimator.ofFloat(llButton.getChildAt(i), "translationX", llButton.getChildAt(i).getTranslationX(), -targetTranslation / numberOfButtons * i));
            }
            AnimatorSet slideAnimator = new AnimatorSet();
            slideAnimator.setDuration(250);
            slideAnimator.playTogether(animatorList);
            slideAnimator.addListener(new Animator.AnimatorListener()
            {

                @Override
                public void onAnimationStart(Animator animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // A finished animation removes its own map entry.
                    removeAnimation(id);
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                }
            });
            slideAnimator.start();
            animations.put(id, slideAnimator);
        }
    }


    /**
     * Stops and forgets the animation for an ID; listeners are removed before end() so the end
     * callback does not call back into this method, and end() leaves the views at their final
     * values.
     */
    public void removeAnimation(int id)
    {
        if (animations.containsKey(id))
        {
            AnimatorSet anim = animations.get(id);
            if (anim.isRunning())
            {
                anim.removeAllListeners();
                anim.end();
                anim.cancel();
            }
            animations.remove(id);
        }
    }

    /**
     * Rebinds state to a newly supplied cell view whose tag holds its Integer ID; a tag of any
     * other type fails the cast.
     */
    public void updateAnimations(ViewGroup swipeCell)
    {
        if (swipeCell.getTag() == null) return;
        if (swipeID == (Integer) swipeCell.getTag()) //just pass reference to newly created view
            this.swipeCell = swipeCell;
        // A running animation is pointed at the new views, using the index order built in
        // addAnimation.
        if (animations.containsKey(swipeCell.getTag()) && animations.get(swipeCell.getTag()).isRunning())
        {

            AnimatorSet anim = animations.get(swipeCell.getTag());
            ViewGroup ll = (ViewGroup) swipeCell.findViewById(R.id.swipe_cell_container);
            ViewGroup llButton = (ViewGroup) swipeCell.findViewById(R.id.swipe_button_container);
            if (ll == null || llButton == null) return;
            int numberOfButtons = llButton.getChildCount();
            anim.getChildAnimations().get(0).setTarget(ll);
            anim.getChildAnimations().get(1).setTarget(llButton);
            for (int i = 1; i < numberOfButtons; i++)
            {
                anim.getChildAnimations().get(1 + i).setTarget(llButton.getChildAt(i));
            }
        } else
        {
            // With no running animation, the current cell's new view is set straight to the stored
            // offset so it shows open or closed as before.
            if (swipeID == (Integer) swipeCell.getTag())
            {
                float targetTranslation = swipeTranslationX;
                ViewGroup ll = (ViewGroup) swipeCell.findViewById(R.id.swipe_cell_container);
                ViewGroup llButton = (ViewGroup) swipeCell.findViewById(R.id.swipe_button_container);
                if (ll == null || llButton == null) return;
                ll.setTranslationX(targetTranslation);
                llButton.setTranslationX(targetTranslation);
                int numberOfButtons = llButton.getChildCount();
                for (int i = 1; i < numberOfButtons; i++)
                {
                    llButton.getChildAt(i).setTranslationX(-targetTranslation / numberOfButtons * i);
                }
            }
        }
    }


    /**
     * Maps a point in list coordinates to the Integer tag of the swipe cell under it, returning 0
     * when none is found.
     */
    private int coordinatesToID(int x, int y)
    {
        // pointToPosition gives an adapter position, so subtracting the first visible position
        // yields the child index; INVALID_POSITION makes the result negative.
        int p = pointToPosition(x, y) - getFirstVisiblePosition();
        Rect hitRect = new Rect();
        if (p >= 0)
        {
            if (getChildAt(p).getId() == R.id.swipe_container && getChildAt(p).getTag() != null)
                return (Integer) getChildAt(p).getTag();
            // The class check matches only a plain LinearLayout, not its subclasses; such rows can
            // hold several swipe cells under object_instance_children.
            if (getChildAt(p).getClass() == LinearLayout.class)
            {
                // search the nested children for the touched swipe cell
                ViewGroup nested = getChildAt(p).findViewById(R.id.object_instance_children);
                if (nested != null)
                {
                    for (int i = 0; i < nested.getChildCount(); i++)
                    {
                        if (nested.getChildAt(i).getId() == R.id.swipe_container)
                        {
                            nested.getChildAt(i).getHitRect(hitRect);
                            // y is shifted into the nested container's coordinates by subtracting
                            // the row's and the container's y before the hit test.
                            if (hitRect.contains(x, (int) (y - getChildAt(p).getY() - nested.getY())) && nested.getChildAt(i).getTag() != null)
                            {
                                return (Integer) nested.getChildAt(i).getTag();
                            }
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * findViewWithTag compares tags with equals, so an Integer ID matches by value; null means no
     * view in this list carries that tag.
     */
    private ViewGroup idToSwipeCell(int id)
    {

        return (ViewGroup) findViewWithTag(id);
    }
}
