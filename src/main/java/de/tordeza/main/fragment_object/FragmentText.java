package de.tordeza.main.fragment_object;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.main.fragment.FragmentExt;
import de.tordeza.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a simple text field or a small log if set by a custom setting.
 */
public class FragmentText extends FragmentExt
{
    /**
     * Cast from the object given to the fragment in onCreate; its action receives the edited text.
     */
    IPSVariable variableObject;
    ViewGroup contentView;
    EditText textField;
    boolean enableSaveButton;
    private Activity contextActivity;
    boolean showLog;


    /**
     * Called when the user clicks on the button in the upper action bar
     *
     * @param view View
     */
    @Override
    public void ActionBarClickListener(View view)
    {
        // Hides the keyboard before the fragment is popped.
        hideKeyboard();

        // The current text is sent only when the variable has an action.
        if (variableObject.hasAction())
            variableObject.requestAction(textField.getText().toString(), contextActivity, variableObject.getObjectID());

        // The callback runs before the fragment leaves the back stack.
        if (callback != null)
            callback.onFragmentCallback(null);

        getParentFragmentManager().popBackStack();
    }


    /**
     * Called when this view instance gets created
     *
     * @param inflater           Layout inflater
     * @param container          View group container
     * @param savedInstanceState Bundle for a previous instance state
     * @return The newly inflated Fragment view instance
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_text, container, false);

        contentView = view.findViewById(R.id.content_view);

        return view;
    }


    /**
     * Called when the view instance was created
     *
     * @param view               View
     * @param savedInstanceState Bundle for a previous instance state
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        loadTextContent();
    }


    /**
     * Using the onCreate method allows us to better set information before creating the view
     *
     * @param savedInstanceState Bundle for a previous instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        contextActivity = getActivity();
        variableObject = (IPSVariable)object;
        // The log view is shown only when extraData explicitly asks for it.
        if (extraData != null)
            showLog = extraData.getBoolean("showLog", false);
    }


    /**
     * Refresh fragment information if the fragment is coming into foreground
     */
    @Override
    public void onResume()
    {
        super.onResume();
        refreshActionBar();
        actionBarHelper.setTitle(title);
    }


    /**
     * Refreshes the fragment's action bar
     */
    public void refreshActionBar()
    {
        // Icon 0 is used until the user has edited the text.
        actionBarHelper.setIcon(enableSaveButton ? R.drawable._save : 0);
    }


    /**
     * Displays a text field for string variables
     */
    private void loadTextContent()
    {
        textField = new EditText(contextActivity);
        textField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                // Only edits made while the field has focus enable saving, so the value set by
                // code does not.
                if (textField.isFocused())
                {
                    enableSaveButton = true;
                    refreshActionBar();
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });

        // The log view and variables without an action are not focusable, so their save button
        // never becomes enabled.
        if (variableObject.hasAction() && !showLog)
            textField.setSelection(textField.getText().length());
        else
            textField.setFocusable(false);

        textField.setGravity(Gravity.TOP | Gravity.LEFT);
        textField.setBackgroundColor(Color.TRANSPARENT);
        textField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (showLog)
        {
            new JsonRpcRequest(variableObject.getProxy().getConfigurator(), new JsonRpcResponse()
            {
                @Override
                public void requestDidSucceed(JsonRpcRequest request, Object result)
                {
                    try
                    {
                        // Dates use the device locale, and the server time zone when one is
                        // configured.
                        final SimpleDateFormat sdf = new SimpleDateFormat("d. MMMM yyyy HH:mm", Locale.getDefault());

                        if (!variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone().equals(""))
                            sdf.setTimeZone(TimeZone.getTimeZone(variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone()));

                        JSONArray jsonArray = (JSONArray)result;
                        String logText = "";

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // TimeStamp is in seconds: 86 400 becomes 86 400 000 ms, one day after
                            // the epoch.
                            logText += String.format("%s - %s\n", sdf.format(new Date((long)(int)jsonObject.get("TimeStamp") * 1000)), jsonObject.get("Value"));
                        }

                        // Trim removes the trailing newline of the last entry. A JSONException
                        // leaves the field empty.
                        textField.setText(logText.trim());
                    }
                    catch (JSONException ignored)
                    {
                    }
                }

                @Override
                public void requestDidFail(JsonRpcRequest request, int code, String error)
                {
                    // On failure the field shows the error message instead of the log.
                    textField.setText(error);
                }

                @Override
                public void requestReady(JsonRpcRequest request)
                {
                    // Fetch the logged values of the variable
                    request.execute("WFC_GetLoggedValues", variableObject.getProxy().getConfigurator().getID(), variableObject.getObjectID(), 0, 0, 50);
                }
            }, variableObject.getObjectID());
        }
        else
            textField.setText(variableObject.getValue().toString());

        contentView.addView(textField);
    }


    /**
     * Hides the soft keyboard
     */
    public void hideKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager)contextActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = contextActivity.getCurrentFocus();

        if (focusedView != null)
        {
            // Nothing to hide when no view has focus.
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
