/*
 * Shows a full-screen dialog that hosts its own stack of child fragments under a toolbar with a
 * back button, a text button and an icon button. Text and icon taps go to the topmost child
 * through FragmentActionBarInterface. The back button and the system back key both call
 * popOrDismiss, which pops the child stack, or the nested stack of a FragmentSettings on top, and
 * dismisses when nothing is left to pop. While resumed, the dialog registers itself as the host
 * ActivityFragmentController's dialogInstance and clears that on dismiss. The DialogListener must
 * be set before onCreate.
 */
package de.tordeza.main.helper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.tordeza.main.activity.ActivityFragmentController;
import de.tordeza.main.fragment_settings.FragmentSettings;
import de.tordeza.main.fragment_settings.FragmentSettingsConnections;
import de.tordeza.main.interfaces.ActionBarHelperInterface;
import de.tordeza.main.interfaces.FragmentActionBarInterface;
import de.tordeza.mobile.R;

import java.util.List;

public class DialogFragmentController extends DialogFragment implements ActionBarHelperInterface {

    /**
     * These toolbar views are null until onCreateView has run.
     */
    Toolbar toolbar;
    ImageButton toolbarNavIcon;
    ImageButton toolbarIcon;
    Button toolbarText;

    /**
     * onCreate and onDismiss call this without a null check, so it must be set before the fragment
     * is created.
     */
    private DialogListener dialogListener;

    /**
     * Keeps the instance across configuration changes. onDestroy checks this flag, and
     * popOrDismiss turns it off before dismissing.
     */
    public DialogFragmentController(){
        this.setRetainInstance(true);
    }

    public interface DialogListener {
        void onFragmentLoad(Fragment f);
        void onDialogClose(ActivityFragmentController activity);
    }
    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog, container, false);

        toolbarNavIcon = view.findViewById(R.id.toolbar_navicon);
        toolbar = view.findViewById(R.id.toolbar);
        toolbarIcon = view.findViewById(R.id.toolbar_icon);
        toolbarText = view.findViewById(R.id.toolbar_text);

        // Removes the toolbar's built-in navigation icon; the separate toolbarNavIcon button takes
        // that role.
        toolbar.setNavigationIcon(null);

        toolbarNavIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popOrDismiss();
            }
        });

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment visibleFragment = getVisibleFragmentStack();
                Fragment lastFragment = getLastFragment(visibleFragment);
                if(lastFragment != null){
                    // The top child fragment must implement FragmentActionBarInterface for this
                    // cast to succeed.
                    FragmentActionBarInterface fragment = (FragmentActionBarInterface) lastFragment;
                    fragment.ActionBarClickListener(v);
                }
            }
        });
        toolbarText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment visibleFragment = getVisibleFragmentStack();
                Fragment lastFragment = getLastFragment(visibleFragment);
                // Unlike the icon handler, the text handler skips the call when the top fragment
                // is a DialogFragmentController.
                if(lastFragment != null && !(lastFragment instanceof DialogFragmentController)){
                    FragmentActionBarInterface fragment = (FragmentActionBarInterface) lastFragment;
                    fragment.ActionBarClickListener(v);
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog window exists by this point, which is why the full-screen size and the
        // animation style are applied here.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getDialog().getWindow().setWindowAnimations(R.style.DialogAnimation);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before onCreateDialog runs, so the getTheme() call there
        // picks up the full-screen style.
        setStyle(STYLE_NORMAL, R.style.DialogFullscreen);

        dialogListener.onFragmentLoad(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Overriding onBackPressed routes the system back key through popOrDismiss, so it steps
        // back through the child stack instead of closing the dialog at once.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                DialogFragmentController.this.popOrDismiss();
            }
        };
        return dialog;
    }

    /**
     * Registers this dialog with the host activity each time it resumes; onDismiss clears the
     * reference.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ActivityFragmentController)getActivity()).dialogInstance = this;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is notified before the activity's dialogInstance reference is cleared.
        dialogListener.onDialogClose((ActivityFragmentController)getActivity());
        ((ActivityFragmentController)getActivity()).dialogInstance = null;

    }

    @Override
    public void onDestroy() {
        Dialog dialog = getDialog();

        // Prevent dialog dismiss when orientation changes
        if ((dialog != null) && getRetainInstance()) {
            // With no dismiss message, tearing down the retained dialog does not run onDismiss, so
            // the listener call and the dialogInstance reset are skipped in that case.
            dialog.setDismissMessage(null);
        }
        super.onDestroy();
    }

    /**
     * Normally pops while more than one entry remains, so the root child fragment stays. For
     * example, 2 entries pop to 1, and 1 entry dismisses. When FragmentSettings is on top, its
     * nested stack is checked with a threshold of 0, so any nested entry is popped. If the
     * connections list is in edit mode, back only saves and leaves edit mode.
     */
    public void popOrDismiss(){
        Fragment visibleFragment = getVisibleFragmentStack();
        FragmentManager fm = getChildFragmentManager();
        Fragment lastFragment = getLastFragment(visibleFragment);
        int backStack = 1;
        if(lastFragment instanceof FragmentSettings){
            FragmentSettings fragment = (FragmentSettings)lastFragment;
            backStack = 0;
            visibleFragment = fragment.getVisibleFragmentStack();
            fm = visibleFragment.getChildFragmentManager();
            lastFragment = fragment.getLastFragment(visibleFragment);
            if(lastFragment instanceof FragmentSettingsConnections && ((FragmentSettingsConnections)lastFragment).isInEditMode()){
                ((FragmentSettingsConnections)lastFragment).saveConnectionsAndLeaveEditMode();
                return;
            }
        }

        if (fm.getBackStackEntryCount() > backStack) {
            fm.popBackStack();
        }else{
            ((ActivityFragmentController)getActivity()).recreateInProgress = false;
            // Retaining is switched off so the dismissed instance is not kept across a later
            // configuration change.
            setRetainInstance(false);
            dismiss();
        }
    }

    /**
     * A value of 0 selects the default back arrow.
     */
    public void setActionBarNavIcon(int icon){
        if (icon == 0) {
            toolbarNavIcon.setImageResource(R.drawable.abc_ic_ab_back_material);
        } else {
            toolbarNavIcon.setImageResource(icon);
        }
    }
    public void setActionBarTitle(String title){
        toolbar.setTitle(title);
    }

    /**
     * Shows the icon button and hides the text button. An icon of 0 makes the button INVISIBLE, so
     * it keeps its space in the toolbar.
     */
    public void setActionBarIcon(int icon){
        toolbarText.setVisibility(View.GONE);
        toolbarIcon.setVisibility((icon == 0) ? View.INVISIBLE : View.VISIBLE);
        toolbarIcon.setImageResource(icon);
    }

    @Override
    public void setActionBarText(String text) {
        // Text and icon are mutually exclusive: showing text removes the icon with GONE.
        toolbarIcon.setVisibility(View.GONE);
        toolbarText.setVisibility(View.VISIBLE);
        toolbarText.setText(text);
    }

    @Override
    public AnimationDrawable getActionBarAnimationDrawable() {
        // The current icon must be an AnimationDrawable, such as one set earlier through
        // setActionBarIcon, or this cast fails.
        return ((AnimationDrawable)toolbarIcon.getDrawable());
    }

    /**
     * Returns the first visible child in the manager's list order, or null when no child is
     * visible.
     */
    private Fragment getVisibleFragmentStack(){
        for (Fragment frag : this.getChildFragmentManager().getFragments()) {
            if(frag.isVisible()){
                return frag;
            }
        }
        return null;
    }

    /**
     * Treats the last fragment registered in the visible fragment's manager as the top of the
     * stack. That list contains the visible fragment itself, so it is never empty here; the result
     * is null only when no fragment is visible.
     */
    private Fragment getLastFragment(Fragment visibleFragment){
        Fragment lastFragment = null;
        if(visibleFragment != null){
            FragmentManager parentFragmentManager = visibleFragment.getParentFragmentManager();
            List<Fragment> frags = parentFragmentManager.getFragments();
            lastFragment = frags.get(frags.size()-1);
        }
        return lastFragment;
    }

}
