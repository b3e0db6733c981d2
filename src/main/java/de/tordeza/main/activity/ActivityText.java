/*
 * Shows text in a full-screen EditText in one of two modes: a variable's content, or a fixed
 * string. When the "transferVariable" extra is present, the IPSVariable stored under that key in
 * DBIntentHelper is used, and any other launch shows the "fixedText" extra read-only. In variable
 * mode, the value is either shown for editing and sent back through requestAction by the save
 * button, or, with "showLog", the logged values are fetched with a "WFC_GetLoggedValues" request
 * and listed one per line. The save button stays hidden until the text changes.
 */
package de.tordeza.main.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.main.helper.DBIntentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityText extends BroadcastActivity {

    ActivityText context;
    /**
     * Null when no "transferVariable" extra was passed; that selects the fixed-text path in
     * onCreate.
     */
    IPSVariable variableObject;
    String fixedText;
    boolean showLog;

    EditText textField;
    ViewGroup contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CustomTrustManager.checkForInit(this);
        context = this;
        // The key is checked first, so a launch without it leaves variableObject null instead of
        // reading storage.
        if (getIntent().getExtras().containsKey("transferVariable"))
            variableObject = (IPSVariable) DBIntentHelper.readObject(context, getIntent().getExtras().getString("transferVariable", ""));
        showLog = getIntent().getExtras().getBoolean("showLog", false);
        fixedText = getIntent().getExtras().getString("fixedText", null);

        // create custom action bar
        View menuView = getLayoutInflater().inflate(R.layout.activity_custom_actionbar, null);
        // In log mode the right icon is 0 instead of the save drawable, because logged values are
        // not sent back.
        Helper.setActionBar(menuView, getIntent().getExtras().getString("title"), 0, (showLog ? 0 : R.drawable._save), 0, null,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Without an action on the variable the click does nothing and the screen
                        // stays open; otherwise the current text is sent and the activity closes.
                        if (variableObject.hasAction()) {
                            variableObject.requestAction(textField.getText().toString(), context, variableObject.getObjectID());
                            finish();
                        }
                    }
                }, null);
        // Made visible again by the TextWatcher in loadTextContent on the first text change.
        menuView.findViewById(R.id.menuitem_right).setVisibility(View.INVISIBLE);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setCustomView(menuView);

        setContentView(R.layout.activity_background);
        contentView = (ViewGroup) findViewById(R.id.content_view);

        if (variableObject != null)
            loadTextContent();
        else
            loadFixedTextContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the stored variable only on a real finish, so a recreated instance can still
        // read it.
        if (isFinishing()) DBIntentHelper.remove(this, getIntent().getExtras().getString("transferVariable"));
    }

    private void loadTextContent() {
        // text editor
        textField = new EditText(context);
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                getActionBar().getCustomView().findViewById(R.id.menuitem_right).setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The field is editable only for variables with an action outside log mode; in every other
        // case it loses focusability and acts as a viewer.
        if (variableObject.hasAction() && !showLog) textField.setSelection(textField.getText().length());
        else textField.setFocusable(false);
        textField.setGravity((Gravity.TOP | Gravity.LEFT));
        textField.setBackgroundColor(Color.TRANSPARENT);
        textField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // In log mode the field is filled asynchronously from the request callbacks; otherwise it
        // shows the variable's current value through toString.
        if (showLog)
            new JsonRpcRequest(variableObject.getProxy().getConfigurator(), new JsonRpcResponse() {
                @Override
                public void requestDidSucceed(JsonRpcRequest request, Object result) {
                    try {
                        // Timestamps are formatted in the server's time zone when the connection
                        // names one, and in the device default zone when that name is empty.
                        SimpleDateFormat sdFormat = new SimpleDateFormat("d. MMMM yyyy HH:mm", Locale.getDefault());
                        if (!variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone().equals(""))
                            sdFormat.setTimeZone(TimeZone.getTimeZone(variableObject.getProxy().getConfigurator().getConnection().getServerTimeZone()));
                        JSONArray jsonArray = (JSONArray) result;
                        String resultText = "";
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // TimeStamp is in seconds; multiplying by 1000L makes the product
                            // long, so 1000000000 becomes 1000000000000 ms with no int overflow.
                            // Each entry becomes one "date - value" line.
                            resultText += String.format("%s - %s\n", sdFormat.format(new Date((int) jsonObject.get("TimeStamp") * 1000L)), jsonObject.get("Value"));
                        }
                        // trim drops the newline after the last entry.
                        textField.setText(resultText.trim());
                    } catch (JSONException exception) {
                    }
                }

                @Override
                public void requestDidFail(JsonRpcRequest request, int code, String error) {
                    // A failed request shows its error message in place of the log.
                    textField.setText(error);
                }

                @Override
                public void requestReady(JsonRpcRequest request) {
                    // The call is issued only once the request reports ready, with the
                    // configurator ID, the object ID and the fixed arguments shown.
                    request.execute("WFC_GetLoggedValues", variableObject.getProxy().getConfigurator().getID(), variableObject.getObjectID(), 0, 0, 50);
                }
            }, variableObject.getObjectID());
        else
            textField.setText(variableObject.getValue().toString());
        contentView.addView(textField);
    }

    /**
     * Fixed-text viewer: never focusable; a null fixedText shows as empty, since TextView treats
     * null text as "".
     */
    private void loadFixedTextContent() {
        // text viewer
        textField = new EditText(context);
        textField.setFocusable(false);
        textField.setGravity((Gravity.TOP | Gravity.LEFT));
        textField.setBackgroundColor(Color.TRANSPARENT);
        textField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textField.setText(fixedText);
        contentView.addView(textField);
    }
}
