/*
 * Lists the chart-capable objects of the active server and opens a chart view for the one tapped.
 * On each resume, refreshCharts compares the active configurator with the one last loaded, and
 * reloads only when they differ. requestWebfront chains two proxy requests: the first yields the
 * root id in mobileID, and the second loads the snapshot that walkProxyTree scans into archive,
 * which is then sorted by name. The adapter is built on the archive list itself, so
 * notifyDataSetChanged is enough to show the result. Failures go to handleFailedRequest, which
 * either asks for a password and retries or shows the error.
 */
package de.tordeza.main.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.tordeza.library.http.IPSProxy;
import de.tordeza.library.http.JsonRpcRequest;
import de.tordeza.library.http.JsonRpcResponse;
import de.tordeza.library.object.IPSLink;
import de.tordeza.library.object.IPSMedia;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.library.server.ServerConfiguratorItem;
import de.tordeza.main.fragment_object.FragmentChart;
import de.tordeza.main.helper.FragmentHelper;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCharts extends ListFragmentExt {

    /**
     * Shared backing list of the adapter; holds chart media, links and logged variables in display
     * order.
     */
    private ArrayList<IPSObject> archive;
    private ChartsEntryAdapter listAdapter;
    private AppCompatActivity contextActivity;
    private FragmentCharts contextFragment;
    /**
     * Requests started by this fragment, so a reload can cancel them together; chart-open requests
     * from the adapter are added through registerRequest.
     */
    private List<JsonRpcRequest> pendingRequests;
    private ProgressDialog progressDialog;
    private TextView note;
    /**
     * Root object id read from the first snapshot response; walkProxyTree starts from it.
     */
    private int mobileID;

    public FragmentCharts() {
    }

    @Override
    public void ActionBarClickListener(View item) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_charts, container, false);
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // initialize Listview
        final ListView listView = getListView();
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // Uses contextActivity, which onCreate sets before the view is created.
        progressDialog = new ProgressDialog(contextActivity);
        progressDialog.setMessage(getString(R.string.charts_loading));
        progressDialog.setCancelable(false);

        pendingRequests = new ArrayList<>();

        // archive and adapter are created together because the adapter wraps this exact list;
        // replacing archive alone would leave the adapter showing the old one.
        if (listAdapter == null) {
            archive = new ArrayList<>();
            listAdapter = new ChartsEntryAdapter(contextActivity);
            setListAdapter(listAdapter);
        }

        note = (TextView) v.findViewById(R.id.note);

        // The note stays visible until a load has succeeded and set configurator.
        if (this.configurator == null) {
            note.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contextActivity = (AppCompatActivity) getActivity();
        contextFragment = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        actionBarHelper.setTitle(this.getString(R.string.charts));
        actionBarHelper.setIcon(0);

        refreshCharts();
    }

    private void refreshCharts() {
        ServerConfiguratorItem activeConfigurator = Helper.getActiveConfiguratorFromContext(contextActivity);

        // Reloads only when a configurator is active and differs from the loaded one; with none
        // active, nothing happens and the current list stays.
        if (activeConfigurator != null && (this.configurator == null || !this.configurator.equalTo(activeConfigurator))) {
            note.setVisibility(View.VISIBLE);

            // Cleared first so a failed load leaves it null and the next onResume tries again.
            this.configurator = null;

            progressDialog.show();
            // Asks earlier requests to stop before the list is emptied for the new load.
            this.cancelRunningRequest();

            if (listAdapter != null) {
                listAdapter.clear();
                archive.clear();
            }

            requestWebfront(activeConfigurator);
        }
    }

    /**
     * Calls cancel(true) on every registered request; the list itself is left as it is.
     */
    public void cancelRunningRequest() {
        if (!pendingRequests.isEmpty()) {
            for (JsonRpcRequest request : pendingRequests) {
                request.cancel(true);
            }
        }
    }

    public void registerRequest(JsonRpcRequest request) {
        pendingRequests.add(request);
    }

    public void unregisterRequest(JsonRpcRequest request) {
        pendingRequests.remove(request);
    }

    /**
     * A new proxy is built for each attempt and kept in the inherited proxy field, which
     * walkProxyTree and the adapter read later.
     */
    protected void requestWebfront(final ServerConfiguratorItem ci) {
        this.proxy = new IPSProxy(ci);

        // Captured before the request so the success path can tell whether the server time zone
        // changed during it, and store the connection only then.
        final String oldTimeZone = ci.getConnection().getServerTimeZone();

        // The snapshot request is recorded in pendingRequests so cancelRunningRequest can stop it.
        pendingRequests.add(proxy.loadSnapshotEx(65535, 0, new JsonRpcResponse() {
            @Override
            public void requestDidSucceed(JsonRpcRequest request, Object result) {
                try {
                    mobileID = ((JSONObject) result).getInt("id");
                } catch (JSONException e) {
                    // mobileID keeps its previous value
                }

                if (!oldTimeZone.equals(ci.getConnection().getServerTimeZone())) {
                    Helper.updateConnection(contextActivity, ci.getConnection());
                }

                // Only when the configurator allows saving, it becomes the active one and its
                // password is stored.
                if (ci.canSavePassword()) {
                    Helper.setActiveConfiguratorToContext(contextActivity, ci);
                    Helper.savePasswordConnection(contextActivity, null, ci);
                }

                // Nested so the full snapshot is read only after mobileID is known.
                pendingRequests.add(proxy.loadSnapshot(new JsonRpcResponse() {
                    @Override
                    public void requestDidSucceed(JsonRpcRequest request, Object result) {
                        // The content must be set before getObject and hasLogging are used by the
                        // walk.
                        proxy.setContent((JSONObject) result);
                        ArrayList<IPSObject> visitedObjects = new ArrayList<>();
                        // visitedObjects tracks visited nodes so the walk does not recurse forever
                        // through cycles; it is discarded afterwards.
                        walkProxyTree(proxy.getObject(mobileID), visitedObjects);

                        // Sorts by display name ignoring case, e.g. "heating" comes before
                        // "Lights".
                        Collections.sort(archive, new Comparator<IPSObject>() {
                            public int compare(IPSObject object1, IPSObject object2) {
                                return Helper.objectName(contextActivity, object1).compareToIgnoreCase(Helper.objectName(contextActivity, object2));
                            }
                        });

                        // Set only here on success, so later resumes with the same configurator
                        // skip the reload.
                        configurator = ci;
                        listAdapter.notifyDataSetChanged();

                        // The progress dialog closes on the next pre-draw of the list, once the
                        // new rows are about to appear.
                        getListView().getViewTreeObserver().addOnPreDrawListener(progressDialogCloser);

                        // The note is shown again when the walk found no charts.
                        note.setVisibility(archive.size() == 0 ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void requestDidFail(JsonRpcRequest request, int statusCode, String errorMessage) {
                        handleFailedRequest(ci, statusCode, errorMessage);
                    }
                }));
            }

            @Override
            public void requestDidFail(JsonRpcRequest request, int statusCode, String errorMessage) {
                handleFailedRequest(ci, statusCode, errorMessage);
            }
        }));
    }

    /**
     * statusCode is used as a string resource id: it is matched against the authorization message,
     * and it supplies the error text when errorMessage is empty.
     */
    private void handleFailedRequest(final ServerConfiguratorItem ci, int statusCode, String errorMessage) {
        progressDialog.cancel();

        if (statusCode == R.string.errormessage_authorization_required) {
            // The login prompt layout provides the password field and the save-password box read
            // when OK is pressed.
            final View view = contextActivity.getLayoutInflater().inflate(R.layout.activity_root_loginprompt, null);

            AlertDialog altDialog = new AlertDialog.Builder(contextActivity).setCancelable(false)
                    .setTitle(getString(R.string.errormessage_authorization_required))
                    .setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText pwd = (EditText) view.findViewById(R.id.configurator_login_password);
                            // The entered password and save flag go on the same configurator,
                            // which requestWebfront then retries with.
                            ci.setPassword(pwd.getText().toString());

                            CheckBox savePass = (CheckBox) view.findViewById(R.id.configurator_login_save_password);
                            ci.setSavePassword(savePass.isChecked());

                            progressDialog.show();
                            requestWebfront(ci);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // ActionBarClickListener has an empty body in this class, so
                            // cancelling only closes the prompt.
                            ActionBarClickListener(null);
                        }
                    })
                    .create();

            altDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialogInterface) {
                    // Cancels the progress dialog again once the prompt appears, since OK shows it
                    // for the retry.
                    progressDialog.cancel();
                }
            });
            altDialog.show();
        } else {
            if (errorMessage.equals("")) {
                // Falls back to the resource text for statusCode, which therefore must be a valid
                // string id here.
                errorMessage = getString(statusCode);
            }

            AlertDialog altDialog = new AlertDialog.Builder(contextActivity).setCancelable(false)
                    .setTitle(R.string.connection_error)
                    .setMessage(errorMessage)
                    .setNeutralButton(contextActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActionBarClickListener(null);
                        }
                    })
                    .create();
            altDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialogInterface) {
                    progressDialog.cancel();
                }
            });
            altDialog.show();
        }
    }

    /**
     * Depth-first walk from the given object. It adds a child to archive if the child is chart
     * media, a non-string variable with logging, or a link whose target is one of these. The link
     * itself is added, not its target, so the row shows the link's name. Every child is descended
     * into whatever its type, except objects already in visitedObjects.
     */
    private void walkProxyTree(IPSObject object, ArrayList<IPSObject> visitedObjects) {
        visitedObjects.add(object);

        for (IPSObject child : object.getChildren()) {
            if (child instanceof IPSMedia) {
                if (((IPSMedia) child).getMediaType() == IPSMedia.IPSMediaType.mtChart) {
                    // indexOf keeps an object that is reached twice from being listed twice.
                    if (archive.indexOf(child) == -1) {
                        archive.add(child);
                    }
                }
            } else if (child instanceof IPSLink) {
                // A link whose target id is unknown to the proxy gives null and is skipped.
                IPSObject targetObject = proxy.getObject(((IPSLink) child).getTargetID());
                if (targetObject != null) {
                    if (targetObject instanceof IPSMedia) {
                        if (((IPSMedia) targetObject).getMediaType() == IPSMedia.IPSMediaType.mtChart) {
                            if (archive.indexOf(child) == -1) {
                                archive.add(child);
                            }
                        }
                    } else if (targetObject instanceof IPSVariable) {
                        // String variables are left out even when logged; any other type counts
                        // only if the proxy reports logging for it.
                        if (((IPSVariable) targetObject).getVariableType() != IPSVariable.IPSVariableType.vtString) {
                            if (proxy.hasLogging(targetObject.getObjectID())) {
                                if (archive.indexOf(child) == -1) {
                                    archive.add(child);
                                }
                            }
                        }
                    }
                }
            } else if (child instanceof IPSVariable) {
                if (((IPSVariable) child).getVariableType() != IPSVariable.IPSVariableType.vtString) {
                    if (proxy.hasLogging(child.getObjectID())) {
                        if (archive.indexOf(child) == -1) {
                            archive.add(child);
                        }
                    }
                }
            }

            if (visitedObjects.indexOf(child) == -1) {
                walkProxyTree(child, visitedObjects);
            }
        }
    }

    /**
     * Closes the progress dialog once the list is about to draw and then removes itself; returning
     * true lets the draw go ahead.
     */
    private final ViewTreeObserver.OnPreDrawListener progressDialogCloser = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                getListView().getViewTreeObserver().removeOnPreDrawListener(this);
            }
            return true;
        }
    };

    public class ChartsEntryAdapter extends ArrayAdapter<IPSObject> {
        private LayoutInflater inflater;

        public ChartsEntryAdapter(Context context) {
            // Resource 0 is passed because getView inflates its own cell layout.
            super(context, 0, archive);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated for each position; convertView is not reused.
            View v = inflater.inflate(R.layout.fragment_charts_cell_chart, null);
            final IPSObject object = archive.get(position);

            // Image
            ImageView iconView = (ImageView) v.findViewById(R.id.chart_icon);

            // An empty icon name leaves the layout's default image.
            if (!object.getObjectIcon().equals("")) {
                String iconName = Helper.checkForAdaptiveIcon(object.getObjectIcon(), 100.0);

                int iconID = Helper.findDrawable(contextActivity, iconName);
                iconView.setImageResource(iconID);
            }

            // Name and location
            TextView titleView = (TextView) v.findViewById(R.id.chart_name);

            String location = "";
            // Location is built only for objects with a parent id above zero: in portrait just the
            // parent's name, otherwise the full location from Helper, e.g. "Temperature (Living
            // room)".
            if (object.getParentID() > 0) {
                int orientation = contextActivity.getResources().getConfiguration().orientation;

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    IPSObject parentObject = proxy.getObject(object.getParentID());
                    location = Helper.objectName(contextActivity, parentObject);
                } else {
                    location = Helper.getObjectLocation(contextActivity, proxy, object.getObjectID());
                }
            }

            if (location.equals("")) {
                titleView.setText(Helper.objectName(contextActivity, object));
            } else {
                titleView.setText(String.format("%s (%s)", Helper.objectName(contextActivity, object), location));
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A link is resolved to its target, so a link to a chart behaves like the
                    // chart itself.
                    final IPSObject targetObject = object.getObjectType() == IPSObject.IPSObjectType.otLink ? proxy.getObject(((IPSLink) object).getTargetID()) : object;

                    if (targetObject instanceof IPSMedia) {
                        // has Media a compatible version?
                        if ((targetObject.getProxy().isCompatibleVersion("4.3")) && (targetObject.getProxy().isCompatibleDate(1498725380))) {
                            final IPSObject selectedObject = targetObject;
                            // The request is registered in requestReady before it executes, so a
                            // reload can cancel it, and it is unregistered once it succeeds.
                            new JsonRpcRequest(targetObject.getProxy().getConfigurator(), new JsonRpcResponse() {
                                @Override
                                public void requestDidSucceed(JsonRpcRequest request, Object result) {
                                    String archiveData = (String) result;
                                    // Blank archive data opens nothing; non-blank data is trimmed
                                    // and passed to FragmentChart with the display name.
                                    if (!(archiveData.trim()).equals("")) {
                                        FragmentHelper.replaceFragment(contextFragment, new FragmentChart(), selectedObject, archiveData.trim(), Helper.objectName(contextActivity, object));
                                    }

                                    contextFragment.unregisterRequest(request);
                                }

                                @Override
                                public void requestReady(JsonRpcRequest request) {
                                    contextFragment.registerRequest(request);
                                    request.execute(new Object[] {"WFC_Execute", selectedObject.getProxy().getConfigurator().getID(), 0, selectedObject.getObjectID(), 0});
                                }
                            }, selectedObject.getObjectID());
                        } else {
                            new AlertDialog.Builder(contextActivity)
                                    .setTitle(R.string.media_unsupported_media_title)
                                    .setMessage(R.string.media_unsupported_version)
                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // do nothing
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // Non-media targets, such as logged variables, open FragmentChart directly
                        // without fetching archive data first.
                        FragmentHelper.replaceFragment(contextFragment, new FragmentChart(), targetObject, Helper.objectName(contextActivity, object));
                    }
                }
            });

            return v;
        }
    }
}
