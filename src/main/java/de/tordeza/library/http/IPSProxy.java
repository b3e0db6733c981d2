package de.tordeza.library.http;

import android.os.AsyncTask;
import android.os.Handler;

import de.tordeza.library.R;
import de.tordeza.library.object.IPSCategory;
import de.tordeza.library.object.IPSEvent;
import de.tordeza.library.object.IPSInstance;
import de.tordeza.library.object.IPSLink;
import de.tordeza.library.object.IPSMedia;
import de.tordeza.library.object.IPSObject;
import de.tordeza.library.object.IPSScript;
import de.tordeza.library.object.IPSTableItem;
import de.tordeza.library.object.IPSVariable;
import de.tordeza.library.object.IPSVariableProfile;
import de.tordeza.library.server.ServerConfiguratorItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * <code>IPSProxy</code> is a class that provides an interface to an IP-Symcon
 * JsonRpcConnection object.
 */
public class IPSProxy implements Serializable {

    // BEGIN MESSAGES

    /**
     * Base of all messages.
     */
    public final static int IPS_BASE = 10000;
    /**
     * Messages reserved for the kernel.
     */
    public final static int IPS_KERNELMESSAGE = (IPS_BASE + 0x64);
    /**
     * Kernel is running.
     */
    public final static int IPS_KERNELSTARTED = (IPS_BASE + 0x01);
    /**
     * Kernel is stopping.
     */
    public final static int IPS_KERNELSHUTDOWN = (IPS_BASE + 0x02);
    /**
     * Kernel creates.
     */
    public final static int KR_CREATE = (IPS_BASE + 0x65);
    /**
     * Kernel initializes.
     */
    public final static int KR_INIT = (IPS_BASE + 0x66);
    /**
     * Kernel is ready to use.
     */
    public final static int KR_READY = (IPS_BASE + 0x67);
    /**
     * Kernel cleans up.
     */
    public final static int KR_UNINIT = (IPS_BASE + 0x68);
    /**
     * Kernel shuts down.
     */
    public final static int KR_SHUTDOWN = (IPS_BASE + 0x69);
    /**
     * Status codes for kernel loggings.
     */
    public final static int IPS_LOGMESSAGE = (IPS_BASE + 0xC8);
    /**
     * Log message
     */
    public final static int KL_MESSAGE = (IPS_BASE + 0xC9);
    /**
     * Log message
     */
    public final static int KL_SUCCESS = (IPS_BASE + 0xCA);
    /**
     * Log message
     */
    public final static int KL_NOTIFY = (IPS_BASE + 0xCB);
    /**
     * Log message
     */
    public final static int KL_WARNING = (IPS_BASE + 0xCC);
    /**
     * Log message
     */
    public final static int KL_ERROR = (IPS_BASE + 0xCD);
    /**
     * Log message
     */
    public final static int KL_DEBUG = (IPS_BASE + 0xCE);
    /**
     * Log message
     */
    public final static int KL_CUSTOM = (IPS_BASE + 0xCF);
    /**
     * Messages for kernel module handling
     */
    final static int IPS_MODULEMESSAGE = (IPS_BASE + 0x12C);
    /**
     * Module is being loaded.
     */
    public final static int ML_LOAD = (IPS_BASE + 0x12D);
    /**
     * Module is being unloaded.
     */
    public final static int ML_UNLOAD = (IPS_BASE + 0x12E);
    /**
     * Messages for the handling of instances.
     */
    public final static int IPS_INSTANCEMESSAGE = (IPS_BASE + 0x1F4);
    /**
     * Kernel creates an instance.
     */
    public final static int IM_CREATE = (IPS_BASE + 0x1F5);
    /**
     * Kernel deletes an instance.
     */
    public final static int IM_DELETE = (IPS_BASE + 0x1F6);
    /**
     * Kernel connects an instance.
     */
    public final static int IM_CONNECT = (IPS_BASE + 0x1F7);
    /**
     * Kernel disconnects an instance.
     */
    public final static int IM_DISCONNECT = (IPS_BASE + 0x1F8);
    /**
     * Instance has updated its status.
     */
    public final static int IM_CHANGESTATUS = (IPS_BASE + 0x1F9);
    /**
     * Instance has updated its settings.
     */
    public final static int IM_CHANGESETTINGS = (IPS_BASE + 0x1FA);
    /**
     * Instance has updated its attributes.
     */
    public final static int IM_CHANGEATTRIBUTE = (IPS_BASE + 0x1FB);
    /**
     * Messages for the handling of objects and their properties.
     */
    public final static int IPS_OBJECTMESSAGE = (IPS_BASE + 0x190);
    /**
     * Instance connected itself to the object manager.
     */
    public final static int OM_REGISTER = (IPS_BASE + 0x191);
    /**
     * Instance disconnected itself from the object manager.
     */
    public final static int OM_UNREGISTER = (IPS_BASE + 0x192);
    /**
     * Object has updated its parent.
     */
    public final static int OM_CHANGEPARENT = (IPS_BASE + 0x193);
    /**
     * Object has updated its name.
     */
    public final static int OM_CHANGENAME = (IPS_BASE + 0x194);
    /**
     * Object has updated its information string.
     */
    public final static int OM_CHANGEINFO = (IPS_BASE + 0x195);
    /**
     * Object has updated its type.
     */
    public final static int OM_CHANGETYPE = (IPS_BASE + 0x196);
    /**
     * Object has updated its summary.
     */
    public final static int OM_CHANGESUMMARY = (IPS_BASE + 0x197);
    /**
     * Object has updated its position within its parent.
     */
    public final static int OM_CHANGEPOSITION = (IPS_BASE + 0x198);
    /**
     * Object has updated its readonly flag.
     */
    public final static int OM_CHANGEREADONLY = (IPS_BASE + 0x199);
    /**
     * Object has updated its hidden flag.
     */
    public final static int OM_CHANGEHIDDEN = (IPS_BASE + 0x19A);
    /**
     * Object has updated its icon.
     */
    public final static int OM_CHANGEICON = (IPS_BASE + 0x19B);
    /**
     * A child was added to the object.
     */
    public final static int OM_CHILDADDED = (IPS_BASE + 0x19C);
    /**
     * A child was removed from the object.
     */
    public final static int OM_CHILDREMOVED = (IPS_BASE + 0x19D);
    /**
     * Object has updated its ident.
     */
    public final static int OM_CHANGEIDENT = (IPS_BASE + 0x19E);
    /**
     * Object has updated its disabled flag.
     */
    public final static int OM_CHANGEDISABLED = (IPS_BASE + 0x19F);
    /**
     * Messages for the result of scripts.
     */
    public final static int IPS_SCRIPTMESSAGE = (IPS_BASE + 0x2BC);
    /**
     * Script has been added to the kernel.
     */
    public final static int SM_CREATE = (IPS_BASE + 0x2BD);
    /**
     * Script has been removed from the kernel.
     */
    public final static int SM_DELETE = (IPS_BASE + 0x2BE);
    /**
     * File of script has been changed.
     */
    public final static int SM_CHANGEFILE = (IPS_BASE + 0x2BF);
    /**
     * Broken status of script has been changed.
     */
    public final static int SM_BROKEN = (IPS_BASE + 0x2C0);
    /**
     * Content of script has been changed.
     */
    public final static int SM_UPDATE = (IPS_BASE + 0x2C1);
    /**
     * Messages for the result of variables.
     */
    public final static int IPS_VARIABLEMESSAGE = (IPS_BASE + 0x258);
    /**
     * Variable has been added to the kernel.
     */
    public final static int VM_CREATE = (IPS_BASE + 0x259);
    /**
     * Variable has been removed from the kernel.
     */
    public final static int VM_DELETE = (IPS_BASE + 0x25A);
    /**
     * Content of variable has been changed.
     */
    public final static int VM_UPDATE = (IPS_BASE + 0x25B);
    /**
     * Associated profile of variable has been changed.
     */
    public final static int VM_CHANGEPROFILENAME = (IPS_BASE + 0x25C);
    /**
     * Associated profile action of variable has been changed.
     */
    public final static int VM_CHANGEPROFILEACTION = (IPS_BASE + 0x25D);
    /**
     * Messages for the result of links.
     */
    public final static int IPS_LINKMESSAGE = (IPS_BASE + 0x3E8);
    /**
     * Link has been added to the kernel.
     */
    public final static int LM_CREATE = (IPS_BASE + 0x3E9);
    /**
     * Link has been removed from the kernel.
     */
    public final static int LM_DELETE = (IPS_BASE + 0x3EA);
    /**
     * Associated target of link has been changed.
     */
    public final static int LM_CHANGETARGET = (IPS_BASE + 0x3EB);
    /**
     * Messages for event processing.
     */
    public final static int IPS_EVENTMESSAGE = (IPS_BASE + 0x320);
    /**
     * Event has been created in the kernel.
     */
    public final static int EM_CREATE = (IPS_BASE + 0x321);
    /**
     * Event has been removed from the kernel.
     */
    public final static int EM_DELETE = (IPS_BASE + 0x322);
    /**
     * Event has been updated in the kernel.
     */
    public final static int EM_UPDATE = (IPS_BASE + 0x323);
    /**
     * Active status of the event has been changed.
     */
    public final static int EM_CHANGEACTIVE = (IPS_BASE + 0x324);
    /**
     * Execution limit of the event has been changed.
     */
    public final static int EM_CHANGELIMIT = (IPS_BASE + 0x325);
    /**
     * Script of the event has been changed.
     */
    public final static int EM_CHANGESCRIPT = (IPS_BASE + 0x326);
    /**
     * Trigger variable of the event has been changed.
     */
    public final static int EM_CHANGETRIGGER = (IPS_BASE + 0x327);
    /**
     * Trigger value of the event has been changed.
     */
    public final static int EM_CHANGETRIGGERVALUE = (IPS_BASE + 0x328);
    /**
     * Trigger execution of the event has been changed.
     */
    public final static int EM_CHANGETRIGGEREXECUTION = (IPS_BASE + 0x329);
    /**
     * Cyclic execution values of the event have been changed.
     */
    public final static int EM_CHANGECYCLIC = (IPS_BASE + 0x32A);
    /**
     * Cyclic date from of the event has been changed.
     */
    public final static int EM_CHANGECYCLICDATEFROM = (IPS_BASE + 0x32B);
    /**
     * Cyclic date to of the event has been changed.
     */
    public final static int EM_CHANGECYCLICDATETO = (IPS_BASE + 0x32C);
    /**
     * Cyclic time from of the event has been changed.
     */
    public final static int EM_CHANGECYCLICTIMEFROM = (IPS_BASE + 0x32D);
    /**
     * Cyclic time to of the event has been changed.
     */
    public final static int EM_CHANGECYCLICTIMETO = (IPS_BASE + 0x32E);
    /**
     * An action in a scheduled event has been added.
     */
    public final static int EM_ADDSCHEDULEACTION = (IPS_BASE + 0x32F);
    /**
     * An action in a scheduled event has been removed.
     */
    public final static int EM_REMOVESCHEDULEACTION = (IPS_BASE + 0x330);
    /**
     * An action in a scheduled event has been changed.
     */
    public final static int EM_CHANGESCHEDULEACTION = (IPS_BASE + 0x331);
    /**
     * A group in a scheduled event has been added.
     */
    public final static int EM_ADDSCHEDULEGROUP = (IPS_BASE + 0x332);
    /**
     * A group in a scheduled event has been removed.
     */
    public final static int EM_REMOVESCHEDULEGROUP = (IPS_BASE + 0x333);
    /**
     * A group in a scheduled event has been changed.
     */
    public final static int EM_CHANGESCHEDULEGROUP = (IPS_BASE + 0x334);
    /**
     * A group point in a scheduled event has been added.
     */
    public final static int EM_ADDSCHEDULEGROUPPOINT = (IPS_BASE + 0x335);
    /**
     * A group point in a scheduled event has been removed.
     */
    public final static int EM_REMOVESCHEDULEGROUPPOINT = (IPS_BASE + 0x336);
    /**
     * A group point in a scheduled event has been changed.
     */
    public final static int EM_CHANGESCHEDULEGROUPPOINT = (IPS_BASE + 0x337);
    /**
     * A condition in a scheduled event has been added.
     */
    public final static int EM_ADDCONDITION = (IPS_BASE + 0x338);
    /**
     * A condition in a scheduled event has been removed.
     */
    public final static int EM_REMOVECONDITION = (IPS_BASE + 0x339);
    /**
     * A condition in a scheduled event has been changed.
     */
    public final static int EM_CHANGECONDITION = (IPS_BASE + 0x33A);
    /**
     * A condition's variable rule in a scheduled event has been added.
     */
    public final static int EM_ADDCONDITIONVARIABLERULE = (IPS_BASE + 0x33B);
    /**
     * A condition's variable rule in a scheduled event has been removed.
     */
    public final static int EM_REMOVECONDITIONVARIABLERULE = (IPS_BASE + 0x33C);
    /**
     * A condition's variable rule in a scheduled event has been changed.
     */
    public final static int EM_CHANGECONDITIONVARIABLERULE = (IPS_BASE + 0x33D);
    /**
     * A condition's date rule in a scheduled event has been added.
     */
    public final static int EM_ADDCONDITIONDATERULE = (IPS_BASE + 0x33E);
    /**
     * A condition's date rule in a scheduled event has been removed.
     */
    public final static int EM_REMOVECONDITIONDATERULE = (IPS_BASE + 0x33F);
    /**
     * A condition's date rule in a scheduled event has been changed.
     */
    public final static int EM_CHANGECONDITIONDATERULE = (IPS_BASE + 0x340);
    /**
     * A condition's time rule in a scheduled event has been added.
     */
    public final static int EM_ADDCONDITIONTIMERULE = (IPS_BASE + 0x341);
    /**
     * A condition's time rule in a scheduled event has been removed.
     */
    public final static int EM_REMOVECONDITIONTIMERULE = (IPS_BASE + 0x342);
    /**
     * A condition's time rule in a scheduled event has been changed.
     */
    public final static int EM_CHANGECONDITIONTIMERULE = (IPS_BASE + 0x343);
    /**
     * Messages for the result of media objects.
     */
    public final static int IPS_MEDIAMESSAGE = (IPS_BASE + 0x384);
    /**
     * Media item has been added to the kernel.
     */
    public final static int MM_CREATE = (IPS_BASE + 0x385);
    /**
     * Media item has been removed from the kernel.
     */
    public final static int MM_DELETE = (IPS_BASE + 0x386);
    /**
     * File of media item has been changed.
     */
    public final static int MM_CHANGEFILE = (IPS_BASE + 0x387);
    /**
     * Availability of media item has been changed.
     */
    public final static int MM_AVAILABLE = (IPS_BASE + 0x388);
    /**
     * Content of media item has been updated.
     */
    public final static int MM_UPDATE = (IPS_BASE + 0x389);
    /**
     * Cache mode of media item has been changed.
     */
    public final static int MM_CHANGECACHED = (IPS_BASE + 0x38A);
    /**
     * Messages for worldflow client.
     */
    public final static int IPS_FLOWMESSAGE = (IPS_BASE + 0x44C);
    /**
     * WorldFlow client has connected.
     */
    public final static int FM_CONNECT = (IPS_BASE + 0x44D);
    /**
     * WorldFlow client has disconnected.
     */
    public final static int FM_DISCONNECT = (IPS_BASE + 0x44E);
    /**
     * Variable is part of object tree.
     */
    public final static int FM_CHILDADDED = (IPS_BASE + 0x44F);
    /**
     * Variable is not part of object tree anymore.
     */
    public final static int FM_CHILDREMOVED = (IPS_BASE + 0x450);
    /**
     * Messages for script engine
     */
    public final static int IPS_ENGINEMESSAGE = (IPS_BASE + 0x4B0);
    /**
     * Script has completed execution.
     */
    public final static int SE_UPDATE = (IPS_BASE + 0x4B1);
    /**
     * Script has been executed.
     */
    public final static int SE_EXECUTE = (IPS_BASE + 0x4B2);
    /**
     * Script is running.
     */
    public final static int SE_RUNNING = (IPS_BASE + 0x4B3);
    /**
     * Messages for variable profiles.
     */
    public final static int IPS_PROFILEMESSAGE = (IPS_BASE + 0x514);
    /**
     * A new profile is created.
     */
    public final static int PM_CREATE = (IPS_BASE + 0x515);
    /**
     * A profile is removed.
     */
    public final static int PM_DELETE = (IPS_BASE + 0x516);
    /**
     * The text of a profile item is changed.
     */
    public final static int PM_CHANGETEXT = (IPS_BASE + 0x517);
    /**
     * The value of a profile item is changed.
     */
    public final static int PM_CHANGEVALUES = (IPS_BASE + 0x518);
    /**
     * The amount of digits of a profile item is changed.
     */
    public final static int PM_CHANGEDIGITS = (IPS_BASE + 0x519);
    /**
     * The icon of an item is changed.
     */
    public final static int PM_CHANGEICON = (IPS_BASE + 0x51A);
    /**
     * An association value of a profile is added.
     */
    public final static int PM_ASSOCIATIONADDED = (IPS_BASE + 0x51B);
    /**
     * An association value of a profile is removed.
     */
    public final static int PM_ASSOCIATIONREMOVED = (IPS_BASE + 0x51C);
    /**
     * An association value of a profile is changed.
     */
    public final static int PM_ASSOCIATIONCHANGED = (IPS_BASE + 0x51D);
    /**
     * Messages for timers.
     */
    public final static int IPS_TIMERMESSAGE = (IPS_BASE + 0x578);
    /**
     * Timer has been registered.
     */
    public final static int TM_REGISTER = (IPS_BASE + 0x579);
    /**
     * Timer has been unregistered.
     */
    public final static int TM_UNREGISTER = (IPS_BASE + 0x57A);
    /**
     * Timer has been changed.
     */
    public final static int TM_SETINTERVAL = (IPS_BASE + 0x57B);
    /**
     * Operations for the webfront client.
     */
    public final static int WFC_BASE = (IPS_BASE + 10000 + 0x64);
    /**
     * Opens the popup window.
     */
    public final static int WFC_POPUP = (WFC_BASE + 0x01);
    /**
     * Displays the text provided by the call in the webfront.
     */
    public final static int WFC_TEXT_NOTIFICATION = (WFC_BASE + 0x02);
    /**
     * Causes webfront to load a sound of the url provided by the call.
     */
    public final static int WFC_AUDIO_NOTIFICATION = (WFC_BASE + 0x03);
    /**
     * Opens the data tab for the webfront.
     */
    public final static int WFC_SWITCHPAGE = (WFC_BASE + 0x04);
    /**
     * Recreates webfont from disk and reloads it.
     */
    public final static int WFC_RELOAD = (WFC_BASE + 0x05);
    /**
     * Opens a category in the browser.
     */
    public final static int WFC_OPEN_CATEGORY = (WFC_BASE + 0x06);
    /**
     * Messages for instance searches.
     */
    public final static int IM_SEARCHMESSAGE = (IPS_BASE + 0x1FE);
    /**
     * Instance search has started.
     */
    public final static int IM_SEARCHSTART = (IPS_BASE + 0x1FF);
    /**
     * Instance search has stopped.
     */
    public final static int IM_SEARCHSTOP = (IPS_BASE + 0x200);
    /**
     * Instance search has new results.
     */
    public final static int IM_SEARCHUPDATE = (IPS_BASE + 0x201);

    // END MESSAGES

    // BEGIN CACHED STATES

    /**
     * Base of the object states.
     */
    public final static int IS_SBASE = 100;
    /**
     * The object is in its processing of creation.
     */
    public final static int IS_CREATING = (IS_SBASE + 1);
    /**
     * The object is in its working state.
     */
    public final static int IS_ACTIVE = (IS_SBASE + 2);
    /**
     * The object is in the process of deletion.
     */
    public final static int IS_DELETING = (IS_SBASE + 3);
    /**
     * The object is in its inactive state.
     */
    public final static int IS_INACTIVE = (IS_SBASE + 4);
    /**
     * Element does not exist.
     */
    public final static int IS_NOTCREATED = (IS_SBASE + 5);
    /**
     * An error in the module creation or configuration occurred.
     */
    public final static int IS_EBASE = 200;

    // END

    // BEGIN ARCHIVE INTERPOLATION MODES

    /**
     * Unknown mode
     */
    public final static int IF_UNKNOWN = 0x0000;
    /**
     * The new value is not averaged or mixed with past values.
     */
    public final static int IF_NEW = 0x0001;
    /**
     * The agreement with the past is considered constant doing a step change,
     * since the previous value of the initial state, in which the new value is
     * assumed.
     */
    public final static int IF_OLD = 0x0002;
    /**
     * The agreement with the past is done smoothly. In this case, the changes
     * are interpolated linearly since the previous value to the new state.
     */
    public final static int IF_CURRENT = 0x0003;
    /**
     * Unsupported mode
     */
    public final static int IF_UNSUPPORTED = 0x0004;

    // END

    /**
     * Version number of vanilla IP-Symcon version
     */
    private String compatibleVersion;
    /**
     * Date number of vanilla IP-Symcon version
     */
    private int compatibleDate;
    /**
     * Fixed stream version for Java serialization; the Handler, callback and refresh task are
     * transient and get rebuilt in readObject, so a change to the other fields' shape needs a new
     * value here.
     */
    private final static long serialVersionUID = 8665759628164655751L;
    private Map<String, Object> graph;
    private ServerConfiguratorItem configurator;
    private boolean booleanCheckBox;
    private List<IPSObject> categories,
            instances,
            variables,
            scripts,
            events,
            medias;
    private List<IPSLink> links;
    private List<IPSTableItem> tableCategories,
            tableObjects;
    private Map<String, IPSObject> objectStore;
    private Map<String, IPSVariableProfile> profiles;
    private Map<Integer, Map<String, Object>> archive;
    private int rootID = 0,
            lastTimestamp;
    private boolean paused;
    private boolean nested;
    /**
     * Transient because a Handler cannot be serialized; readObject creates a new one, and a proxy
     * deserialized without that hook would have a null timer here.
     */
    private transient Handler refreshSnapshotTimer;
    private transient JsonRpcResponse refreshCallback;
    /**
     * Polling task reposted after every successful refresh; pause() removes it by identity, so it
     * must stay the same instance the timer was given.
     */
    transient Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshSnapshotEx();
        }
    };

    /**
     * Creates a new instance of <code>IPSProxy</code>.
     *
     * @param server The server of this proxy.
     */
    public IPSProxy(ServerConfiguratorItem server) {
        // Handler() binds to the looper of the constructing thread, so the proxy has to be built
        // on a thread with a looper, normally the main thread.
        refreshSnapshotTimer = new Handler();
        // Starts paused so that resume() is what kicks off the first poll; resume() does nothing
        // unless this flag is set.
        paused = true;
        configurator = server;
    }

    /**
     * Sets the content of this IPS environment.
     *
     * @param content The list (JSONObject) of this IPS environment.
     */
    public void setContent(JSONObject content) {
        // Every collection is rebuilt from scratch, so objects from an earlier snapshot are
        // dropped rather than merged with the new one.
        categories = new ArrayList<>();
        instances = new ArrayList<>();
        variables = new ArrayList<>();
        scripts = new ArrayList<>();
        events = new ArrayList<>();
        medias = new ArrayList<>();
        links = new ArrayList<>();
        tableCategories = new ArrayList<>();
        tableObjects = new ArrayList<>();
        objectStore = new HashMap<>();
        archive = new HashMap<>();
        graph = new HashMap<>();
        // Defaults used when the snapshot has no "compatibility" block; they are overwritten only
        // if that block is present.
        compatibleVersion = "4.0";
        compatibleDate = 1;
        try {
            // A missing "id" falls back to 0, so the whole tree is taken as the root.
            this.rootID = content.optInt("id",0);
            // Unlike the optional keys, "timestamp" is required; if it is missing the
            // JSONException aborts the method with the lists left empty.
            this.lastTimestamp = (Integer) content.get("timestamp");
            if (content.has("compatibility")) {
                JSONObject compat = content.getJSONObject("compatibility");
                compatibleVersion = compat.getString(("version"));
                compatibleDate = compat.getInt("date");
            }
            // Defaults to true when the server does not send the flag.
            if (content.has("booleanCheckBox")) {
                this.booleanCheckBox = content.getBoolean("booleanCheckBox");
            } else {
                this.booleanCheckBox = true;
            }

            if (content.has("nested")) {
                this.nested = content.getBoolean("nested");
            } else {
                this.nested = false;
            }

            if (content.has("timezone")) {
                // Only writes the time zone when it differs, so an unchanged value never reaches
                // the connection setter.
                if (!content.getString("timezone").equals(configurator.getConnection().getServerTimeZone())) {
                    configurator.getConnection().setServerTimeZone(content.getString("timezone"));
                }
            }

            JSONObject prof = content.getJSONObject("profiles");
            Iterator<String> i = prof.keys();
            profiles = new HashMap<>();
            String name;
            while (i.hasNext()) {
                name = i.next();
                // getJSONObject either returns a JSONObject or throws, so this check is always
                // true; a profile whose value is not an object ends the whole parse through the
                // catch.
                if (prof.getJSONObject(name) instanceof JSONObject) {
                    profiles.put(name, new IPSVariableProfile(name, prof.getJSONObject(name)));
                }
            }

            IPSObject node;
            JSONObject nodeContent, branch = (JSONObject) content.get("objects");
            String objectName;
            i = branch.keys();
            while (i.hasNext()) {
                objectName = i.next();
                if (branch.get(objectName) instanceof JSONObject) {
                    nodeContent = (JSONObject) branch.get(objectName);
                    // The numeric "type" is used as an index into the enum, so the server's type
                    // codes must match the declaration order of IPSObjectType; a value out of
                    // range throws ArrayIndexOutOfBoundsException, which the JSONException catch
                    // does not handle.
                    switch (IPSObject.IPSObjectType.values()[(Integer) nodeContent.get("type")]) {
                        case otCategory:
                            node = new IPSCategory(this, nodeContent, objectName);
                            // A category with ID 0 is the tree root itself, so it is kept out of
                            // the top-level category list even though its parent may match rootID.
                            if (node.getParentID() == rootID && node.getObjectID() != 0) {
                                categories.add(node);
                            }
                            break;
                        case otInstance:
                            node = new IPSInstance(this, nodeContent, objectName);
                            if (node.getParentID() == rootID) {
                                instances.add(node);
                            }
                            break;
                        case otVariable:
                            node = new IPSVariable(this, nodeContent, objectName);
                            if (node.getParentID() == rootID) {
                                variables.add(node);
                            }
                            break;
                        case otScript:
                            node = new IPSScript(this, nodeContent, objectName);
                            if (node.getParentID() == rootID) {
                                scripts.add(node);
                            }
                            break;
                        case otEvent:
                            node = new IPSEvent(this, nodeContent, objectName);
                            if (node.getParentID() == rootID) {
                                events.add(node);
                            }
                            break;
                        case otMedia:
                            node = new IPSMedia(this, nodeContent, objectName);
                            if (node.getParentID() == rootID) {
                                medias.add(node);
                            }
                            break;
                        case otLink:
                            // Links are collected apart from the typed lists; they are sorted into
                            // a list by their target's type once every object is loaded, because
                            // the target may come later in the map.
                            node = new IPSLink(this, nodeContent, objectName);
                            if (node.getParentID() == rootID) {
                                links.add((IPSLink) node);
                            }
                            break;
                        default:
                            // An unknown object type returns at once, leaving every later object,
                            // profile lookup, link sorting and parent linking undone for this
                            // snapshot.
                            return;
                    }
                    // Keys are the raw JSON names such as "ID" + number, which is the same scheme
                    // hasObject and getObject build.
                    objectStore.put(objectName, node);
                }
            }

            if (content.has("archive")) {
                JSONObject arch = content.getJSONObject("archive");
                Iterator<String> archiveKeys = arch.keys();
                String archiveKey;
                int key;
                while (archiveKeys.hasNext()) {
                    archiveKey = archiveKeys.next();
                    // Archive keys carry a two-character prefix ahead of the numeric object ID,
                    // e.g. "ID12345" becomes 12345; a key that is not numeric after that throws
                    // NumberFormatException.
                    key = Integer.parseInt(archiveKey.substring(2));
                    Map<String, Object> settingsObject = new HashMap<>();
                    settingsObject.put("visible", arch.getJSONObject(archiveKey).getBoolean("visible"));
                    settingsObject.put("type", arch.getJSONObject(archiveKey).getInt("type"));
                    archive.put(key, settingsObject);
                }
            }

            if (content.has("graph")) {
                JSONObject graphContent = content.getJSONObject("graph");
                Iterator<String> graphKeys = graphContent.keys();
                String graphKey;
                while (graphKeys.hasNext()) {
                    graphKey = graphKeys.next();
                    graph.put(graphKey, graphContent.get(graphKey));
                }
            } else {
                // Chart defaults used when the snapshot has no "graph" block; keys that are not
                // sent stay missing rather than being filled in.
                graph.put("highDensity", false);
                graph.put("rawDensity", false);
                graph.put("showExtrema", false);
                graph.put("dynamicScaling", false);
                graph.put("showLegend", false);
                graph.put("continuousSpan", true);
                graph.put("timeSpan", 1);
            }

        } catch (JSONException e) {
            // A parse error ends loading partway; the lists keep whatever was added before the
            // failure and the link sorting and parenting below are skipped.
            return;
        }

        IPSObject target;
        // Runs after all objects are stored so each link's target can be looked up; a link with a
        // missing target appears in no typed list.
        for (IPSLink link : links) {
            if ((target = getObject(link.getTargetID())) != null) {
                switch (target.getObjectType()) {
                    case otCategory:
                        categories.add(link);
                        break;
                    case otInstance:
                        instances.add(link);
                        break;
                    case otVariable:
                        variables.add(link);
                        break;
                    case otScript:
                        scripts.add(link);
                        break;
                    case otEvent:
                        events.add(link);
                        break;
                    case otMedia:
                        medias.add(link);
                        break;
                }
            }
        }

        IPSObject child, parent;
        // Wires up the parent-to-child references; an object naming itself as parent is skipped so
        // the tree cannot contain a self-loop.
        for (String key : objectStore.keySet()) {
            child = objectStore.get(key);
            parent = objectStore.get("ID" + child.getParentID());
            // The last clause lets a parent with ID 0 take children only when 0 is also the root
            // ID.
            if (parent != null && parent.getObjectID() != child.getObjectID()
                    && (parent.getObjectID() != 0 || parent.getObjectID() == rootID)) {
                parent.addChild(child);
            }
        }
    }

    /**
     * Checks whether there is an object identified by the argument ID.
     *
     * @param objectID The ID of the object.
     * @return Whether the object exists.
     */
    public boolean hasObject(int objectID) {
        return objectStore.containsKey("ID" + objectID);
    }

    /**
     * Returns an object identified by the argument ID.
     *
     * @param objectID The ID of the object.
     * @return The object or null.
     */
    public IPSObject getObject(int objectID) {
        // The containsKey check is redundant with get, which also yields null, but it keeps the
        // lookup key in one place.
        if (!hasObject(objectID)) return null;
        return objectStore.get("ID" + objectID);
    }

    /**
     * Returns whether an object is logged.
     *
     * @param objectID The ID of the object.
     * @return Whether the object is logged.
     */
    public boolean hasLogging(int objectID) {
        if (archive.containsKey(objectID)) {
            Map<String, Object> settingsObject = archive.get(objectID);
            // The cast unboxes a Boolean; setContent always stores "visible" as a boolean, so no
            // other type appears here.
            if (settingsObject.containsKey("visible") && (boolean) settingsObject.get("visible"))
                return true;
        }
        return false;
    }

    /**
     * Returns the chart type of an argument ID.
     *
     * @param objectID The ID of the object.
     * @return The type of the chart.
     */
    public int chartType(int objectID) {
        if (archive.containsKey(objectID)) {
            Map<String, Object> settingsObject = archive.get(objectID);
            if (settingsObject.containsKey("type")) {
                return (int) settingsObject.get("type");
            }
        }
        // 0 means "no chart type set" and is returned for objects without archive settings.
        return 0;
    }

    /**
     * Checks whether there is an profile identified by the argument name.
     *
     * @param name The name of the profile.
     * @return Whether the profile exists.
     */
    public boolean hasProfile(String name) {
        return profiles.containsKey(name);
    }

    /**
     * Adds a profile to the internal list.
     *
     * @param name    The name of the profile.
     * @param profile The profile object.
     */
    public void addProfile(String name, IPSVariableProfile profile) {
        profiles.put(name, profile);
    }

    /**
     * Removes a profile from the list.
     *
     * @param name The name of the profile.
     */
    public void removeProfile(String name) {
        profiles.remove(name);
    }

    /**
     * Returns a profile identified by the argument name.
     *
     * @param name The name of the profile.
     * @return The profile or null.
     */
    public IPSVariableProfile getProfile(String name) {
        if (!hasProfile(name)) return null;
        return profiles.get(name);
    }

    public Map<String, Object> getGraph() {
        return this.graph;
    }

    /**
     * Rebuild the internal list with items of the environment.
     */
    public void rebuildList() {
        // Empties both tables before the walk, so each call gives a fresh flattening and not a
        // list appended to the last one.
        tableCategories.clear();
        tableObjects.clear();
        List<IPSObject> updated = new ArrayList<>();

        // Requires the root object to be in objectStore; if it is missing, getObject returns null
        // and the walk throws NullPointerException.
        addObjectsRecursive(getObject(getRootID()), updated, 0, false);
    }

    /**
     * Recursively adds {@link IPSTableItem}s for the given object and all of its children.
     *
     * @param object    The object whose childrens are to be added to the list.
     * @param updated   Stores to prevent circular reference stack overflows.
     * @param depth     The current depth inside the tree table.
     * @param recursive Whether the object is an instance or a link to one; false for the root.
     */
    public void addObjectsRecursive(IPSObject object, List<IPSObject> updated, int depth, boolean recursive) {
        // Marks this node as visited before its children are handled, so a link back to an
        // ancestor is added as a row but not walked into again.
        updated.add(object);
        IPSObject iteratorObject;
        IPSObject linkTargetObject;
        // Sorts in place, which changes the child order stored on the object for all later callers
        // as well.
        object.sortChildren();
        for (int i = 0; i < object.getChildren().size(); i++) {
            iteratorObject = object.getChildren().get(i);
            // Skips self-references and hidden children; a hidden child's subtree is left out too.
            if (iteratorObject.getObjectID() == object.getObjectID() || iteratorObject.getObjectIsHidden())
                continue;
            boolean isCategory = iteratorObject.getObjectType() == IPSObject.IPSObjectType.otCategory;
            boolean insideInst = iteratorObject.getObjectType() == IPSObject.IPSObjectType.otInstance;
            boolean isTrigger = iteratorObject.getObjectType() == IPSObject.IPSObjectType.otEvent
                    && ((IPSEvent) iteratorObject).getEventType() == IPSEvent.IPSEventType.etTrigger;

            // A link takes on the category, instance or trigger role of its target; a dangling
            // link counts as a plain object.
            if (iteratorObject.getObjectType() == IPSObject.IPSObjectType.otLink) {
                linkTargetObject = getObject(((IPSLink) iteratorObject).getTargetID());
                if (linkTargetObject == null) {
                    isCategory = false;
                    insideInst = false;
                    isTrigger = false;
                } else {
                    isCategory = linkTargetObject.getObjectType() == IPSObject.IPSObjectType.otCategory;
                    insideInst = linkTargetObject.getObjectType() == IPSObject.IPSObjectType.otInstance;
                    isTrigger = linkTargetObject.getObjectType() == IPSObject.IPSObjectType.otEvent
                            && ((IPSEvent) linkTargetObject).getEventType() == IPSEvent.IPSEventType.etTrigger;
                }
            }

            // Top-level categories go into their own table, which getTableItemList puts ahead of
            // every object row.
            if (isCategory && depth == 0) {
                tableCategories.add(IPSTableItem.construct(iteratorObject, 0));
            } else if (!isTrigger && (nested || ((!recursive && depth < 1)
                    || (recursive && !insideInst && depth < 2)
                    || (recursive && insideInst)
                    || (recursive && insideInst && depth >= 2)))) {
                tableObjects.add(IPSTableItem.construct(iteratorObject, depth));
                // Categories are not expanded below the top level, so the depth limits above apply
                // only to non-category content.
                if (!isCategory && !updated.contains(iteratorObject))
                    addObjectsRecursive(iteratorObject, updated, depth + 1, insideInst);
            }
        }
    }

    /**
     * Returns a list of {@link IPSTableItem}s, the internal representation for IP-Symcon objects used for the tree table.
     *
     * @return A list of {@link IPSTableItem}s.
     */
    public List<IPSTableItem> getTableItemList() {
        List<IPSTableItem> flatTree = new ArrayList<>();
        // Rebuilds the tables on every call, so this costs a full tree walk each time.
        rebuildList();
        // Categories come first, then all other rows in the order the walk produced them.
        flatTree.addAll(tableCategories);
        flatTree.addAll(tableObjects);
        return (flatTree);
    }

    /**
     * Returns the children of an object in the argument.
     *
     * @param parentID The ID of the parent object.
     * @param old      Whether to keep the children grouped by type instead of sorting the whole list.
     * @return A List (IPSObject) with the children of the parent object.
     */
    public List<IPSObject> getChildrenOf(int parentID, Boolean old) {
        // Children are grouped in the order categories, scripts, media, events, then variables and
        // others, each group sorted by itself.
        List<IPSObject> children = new ArrayList<>(),
                catList = new ArrayList<>(),
                scriptList = new ArrayList<>(),
                eventList = new ArrayList<>(),
                mediaList = new ArrayList<>(),
                otherList = new ArrayList<>();
        IPSObject child, target;
        IPSEvent.IPSEventType eventType;
        // Scans the whole store, not a parent's child list, so this reflects objectStore even
        // where addChild has not wired a parent link.
        for (Map.Entry<String, IPSObject> entry : objectStore.entrySet()) {
            child = entry.getValue();

            if (child.getParentID() == parentID) {
                target = child;
                // A link is grouped by its target's type; a dangling link has a null target and so
                // falls into otherList.
                if (child instanceof IPSLink) target = getObject(((IPSLink) child).getTargetID());
                if (target instanceof IPSCategory)
                    catList.add(child);
                else if (target instanceof IPSScript)
                    scriptList.add(child);
                else if (target instanceof IPSMedia)
                    mediaList.add(child);
                else if (target instanceof IPSEvent)
                    eventList.add(child);
                else if (target instanceof IPSVariable)
                    otherList.add(child);
                else if (target instanceof IPSInstance) ; // instances are left out
                else
                    otherList.add(child);
            }
        }

        Collections.sort(catList);
        for (IPSObject cat : catList)
            if (!cat.isHidden())
                children.add(cat);
        Collections.sort(scriptList);
        for (IPSObject script : scriptList)
            if (!script.isHidden())
                children.add(script);
        Collections.sort(mediaList);
        for (IPSObject media : mediaList)
            if (!media.isHidden())
                children.add(media);
        Collections.sort(eventList);
        // Only cyclic and scheduled events are listed. For a linked event the target must exist
        // and be an IPSEvent, or this throws.
        for (IPSObject event : eventList) {
            if (!event.isHidden()) {
                if (event instanceof IPSLink)
                    eventType = ((IPSEvent) getObject(((IPSLink) event).getTargetID())).getEventType();
                else
                    eventType = ((IPSEvent) event).getEventType();
                if (eventType != IPSEvent.IPSEventType.etCyclic && eventType != IPSEvent.IPSEventType.etSchedule)
                    continue;
                children.add(event);
            }
        }
        Collections.sort(otherList);
        for (IPSObject other : otherList)
            if (!other.isHidden())
                children.add(other);

        // When old is false, the type grouping is thrown away by one overall sort; when old is
        // true, the group order above is kept.
        if (!old)
            Collections.sort(children);

        return children;
    }

    /**
     * Gets the ID of the root object
     *
     * @return The ID of the root object
     */
    public int getRootID() {
        return rootID;
    }

    /**
     * Gets the server for which this proxy works
     *
     * @return A ServerConfiguratorItem
     */
    public ServerConfiguratorItem getConfigurator() {
        return configurator;
    }

    public void processSnapshotChange(IPSMessage notice) throws JSONException {
        JSONObject object,
                templ;
        // Applies one server change message to the local snapshot; some cases return early to skip
        // code after the switch, though nothing follows it now.
        switch (notice.message) {
            case IPSProxy.OM_REGISTER:
                // Template for a new object with empty defaults; the real name, parent and data
                // arrive in later change messages for the same ID.
                object = (JSONObject) new JSONTokener("{\"position\":0,\"readOnly\":false,\"ident\":\"\",\"hidden\":false,\"disabled\":false,\"type\":0,\"name\":\"\",\"info\":\"\",\"icon\":\"\",\"parentID\":0,\"summary\":\"\"}").nextValue();
                object.put("id", notice.senderID);
                object.put("name", "Unnamed Object (ID: " + Integer.valueOf(notice.senderID).toString() + ")");
                object.put("type", notice.data.get(0));
                IPSObject node = null;
                JSONObject data;
                // notice.data[0] is the object type code, indexed into the enum the same way as in
                // setContent.
                switch (IPSObject.IPSObjectType.values()[(notice.data.getInt(0))]) {
                    case otCategory:
                        node = new IPSCategory(this, object, "ID" + notice.senderID);
                        break;
                    case otInstance:
                        data = (JSONObject) new JSONTokener("{\"moduleType\":0,\"moduleName\":\"\",\"connectionID\":0,\"moduleID\":\"\",\"status\":0}").nextValue();
                        object.put("data", data);
                        node = new IPSInstance(this, object, "ID" + notice.senderID);
                        break;
                    case otVariable:
                        data = (JSONObject) new JSONTokener("{\"action\":0,\"customAction\":0,\"profile\":\"\",\"lastUpdate\":0,\"value\":false,\"customProfile\":\"\",\"lastChange\":0,\"type\":0,\"isBinary\":false,\"isLocked\":false}").nextValue();
                        object.put("data", data);
                        node = new IPSVariable(this, object, "ID" + notice.senderID);
                        break;
                    case otScript:
                        data = (JSONObject) new JSONTokener("{\"isBroken\":false,\"lastExecute\":0,\"type\":0,\"file\":\"\"}").nextValue();
                        object.put("data", data);
                        node = new IPSScript(this, object, "ID" + notice.senderID);
                        break;
                    case otEvent:
                        data = (JSONObject) new JSONTokener("{\"type\":0,\"active\":false,\"limit\":0,\"lastRun\":0,\"nextRun\":0,\"triggerType\":1,\"triggerVariableID\":0,\"triggerValue\":\"\",\"triggerSubsequentExecution\":true}").nextValue();
                        object.put("data", data);
                        node = new IPSEvent(this, object, "ID" + notice.senderID);
                        break;
                    case otMedia:
                        data = (JSONObject) new JSONTokener("{\"lastUpdate\":0,\"type\":0,\"file\":\"\",\"crc\":\"\",\"size\":0,\"isAvailable\":false}").nextValue();
                        object.put("data", data);
                        node = new IPSMedia(this, object, "ID" + notice.senderID);
                        break;
                    case otLink:
                        data = (JSONObject) new JSONTokener("{\"targetID\":0}").nextValue();
                        object.put("data", data);
                        node = new IPSLink(this, object, "ID" + notice.senderID);
                        break;
                }
                // The new node is stored but not yet attached to a parent; that happens when
                // OM_CHILDADDED arrives. An unknown type leaves node null and stores a null entry.
                objectStore.put("ID" + notice.senderID, node);
                return;
            case IPSProxy.OM_UNREGISTER:
                if (objectStore.containsKey("ID" + notice.senderID)) {
                    removeObject("ID" + notice.senderID);
                }
                break;
            case IPSProxy.OM_CHILDREMOVED:
                if (hasObject(notice.senderID)) {
                    getObject(notice.senderID).processMessage(notice);
                }
                if (notice.senderID == rootID) {
                    // Removal from the store is done only for direct root children; deeper
                    // removals are handled by the parent's own processMessage alone.
                    if (objectStore.containsKey("ID" + notice.data.get(0))) {
                        removeObject("ID" + notice.data.get(0));
                    }
                }
                return;
            case IPSProxy.OM_CHILDADDED:
                // A child we do not know yet means our snapshot is stale, so a full reload is
                // requested and not patched up here.
                if (!hasObject(notice.data.getInt(0))) {
                    renewSnapshotEx();
                } else {
                    if (notice.senderID == rootID)
                        addChild(notice.data.getInt(0));
                    if (hasObject(notice.senderID))
                        getObject(notice.senderID).processMessage(notice);
                    return;
                }
                break;
            case IPSProxy.OM_CHANGEPOSITION:
                if (hasObject(notice.senderID)) {
                    getObject(notice.senderID).processMessage(notice);
                }
                break;
            case IPSProxy.MM_CREATE:
                ((IPSMedia) getObject(notice.senderID)).setMediaType(notice.data.getInt(0));
                break;
            case IPSProxy.VM_CHANGEPROFILENAME:
                // data[0] and data[1] are profile names; if either is unknown locally, the whole
                // snapshot is reloaded to fetch it.
                if (!hasProfile(notice.data.getString(0)) || !hasProfile(notice.data.getString(1))) {
                    renewSnapshotEx();
                } else if (hasObject(notice.senderID)) {
                    getObject(notice.senderID).processMessage(notice);
                }
                break;
            case IPSProxy.EM_CREATE:
                ((IPSEvent) getObject(notice.senderID)).setEventType(notice.data.getInt(0));
                break;
            case IPSProxy.SM_CREATE:
                IPSScript script = (IPSScript) getObject(notice.senderID);
                script.setScriptType(notice.data.getInt(0));
                // The file name is derived from the ID, e.g. sender 12345 gives "12345.ips.php".
                script.setScriptFile(notice.senderID + ".ips.php");
                break;
            case IPSProxy.VM_CREATE:
                IPSVariable variable = (IPSVariable) getObject(notice.senderID);
                variable.setVariableType(notice.data.getInt(0));
                // Starts the value at the zero of the new type so it always matches the variable
                // type.
                switch (variable.getVariableType()) {
                    case vtBoolean:
                        variable.setVariableValue(false);
                        break;
                    case vtInteger:
                        variable.setVariableValue(0);
                        break;
                    case vtFloat:
                        variable.setVariableValue(0.0);
                        break;
                    case vtString:
                        variable.setVariableValue("");
                        break;
                }
                break;
            case IPSProxy.IM_CREATE:
                // data holds the module ID, module name and module type, in that order.
                IPSInstance instance = (IPSInstance) getObject(notice.senderID);
                instance.setModuleID(notice.data.getString(0));
                instance.setModuleName(notice.data.getString(1));
                instance.setModuleType(notice.data.getInt(2));
                break;
            case IPSProxy.LM_CREATE:
                break;
            case IPSProxy.PM_CREATE:
                templ = (JSONObject) new JSONTokener("{\"associations\":[],\"suffix\":\"\",\"minValue\":0,\"prefix\":\"\",\"maxValue\":0,\"digits\":0,\"stepSize\":0,\"type\":0,\"icon\":\"\",\"readOnly\":false}").nextValue();
                templ.put(
                        "type",
                        notice.data.getInt(1)
                );
                // The read-only flag is optional in the message; without it the template default
                // of false stays.
                if (notice.data.length() > 2) {
                    templ.put("readOnly", notice.data.getBoolean(2));
                    }
                addProfile(
                        notice.data.getString(0),
                        new IPSVariableProfile(notice.data.getString(0), templ));
                break;
            case IPSProxy.PM_DELETE:
                removeProfile(notice.data.getString(0));
                break;
            default:
                // Routes by message name prefix; for PM_ messages, data[0] is taken as the profile
                // name. A message ID missing from messageToString gets the "Unknown message"
                // string and goes to the object branch.
                if (messageToString(notice.message).startsWith("PM_")) {
                    if (hasProfile(notice.data.getString(0))) {
                        getProfile(notice.data.getString(0)).processMessage(notice);
                    }
                } else {
                    if (hasObject(notice.senderID)) {
                        getObject(notice.senderID).processMessage(notice);
                    }
                }
        }
    }

    /**
     * Drops the object from the store and every typed list. Parents' child lists are not touched
     * here, so callers rely on the parent's OM_CHILDREMOVED handling for that.
     */
    private void removeObject(String key) {
        IPSObject item = objectStore.get(key);
        objectStore.remove(key);
        if (variables.contains(item))
            variables.remove(item);
        if (categories.contains(item))
            categories.remove(item);
        if (instances.contains(item))
            instances.remove(item);
        if (scripts.contains(item))
            scripts.remove(item);
        if (events.contains(item))
            events.remove(item);
        if (medias.contains(item))
            medias.remove(item);
        if (links.contains(item))
            links.remove(item);
    }

    /**
     * Translates message ID to message name
     *
     * @param messageID The ID of the message
     * @return The name of the message
     */
    public String messageToString(int messageID) {
        // Names are used for routing in processSnapshotChange (the "PM_" prefix check), so a new
        // profile message has to be added here to reach the profile handler.
        switch (messageID) {
            // Base of all messages.
            case IPS_BASE:
                return "IPS_BASE";
            // Messages reserved for the kernel.
            case IPS_KERNELMESSAGE:
                return "IPS_KERNELMESSAGE";
            // Kernel creates.
            case KR_CREATE:
                return "KR_CREATE";
            // Kernel initializes.
            case KR_INIT:
                return "KR_INIT";
            // Kernel is ready to use.
            case KR_READY:
                return "KR_READY";
            // Kernel cleans up.
            case KR_UNINIT:
                return "KR_UNINIT";
            // Kernel shuts down.
            case KR_SHUTDOWN:
                return "KR_SHUTDOWN";
            // Status codes for kernel loggings.
            case IPS_LOGMESSAGE:
                return "IPS_LOGMESSAGE";
            // Log message
            case KL_MESSAGE:
                return "KL_MESSAGE";
            // Log message
            case KL_SUCCESS:
                return "KL_SUCCESS";
            // Log message
            case KL_NOTIFY:
                return "KL_NOTIFY";
            // Log message
            case KL_WARNING:
                return "KL_WARNING";
            // Log message
            case KL_ERROR:
                return "KL_ERROR";
            // Log message
            case KL_DEBUG:
                return "KL_DEBUG";
            // Log message
            case KL_CUSTOM:
                return "KL_CUSTOM";
            // Messages for kernel module handling
            case IPS_MODULEMESSAGE:
                return "IPS_MODULEMESSAGE";
            // Module is being loaded.
            case ML_LOAD:
                return "ML_LOAD";
            // Module is being unloaded.
            case ML_UNLOAD:
                return "ML_UNLOAD";
            // Messages for the handling of instances.
            case IPS_INSTANCEMESSAGE:
                return "IPS_INSTANCEMESSAGE";
            // Kernel creates an instance.
            case IM_CREATE:
                return "IM_CREATE";
            // Kernel deletes an instance.
            case IM_DELETE:
                return "IM_DELETE";
            // Kernel connects an instance.
            case IM_CONNECT:
                return "IM_CONNECT";
            // Kernel disconnects an instance.
            case IM_DISCONNECT:
                return "IM_DISCONNECT";
            // Instance has updated its status.
            case IM_CHANGESTATUS:
                return "IM_CHANGESTATUS";
            // Instance has updated its settings.
            case IM_CHANGESETTINGS:
                return "IM_CHANGESETTINGS";
            // Instance has updated its attributes.
            case IM_CHANGEATTRIBUTE:
                return "IM_CHANGEATTRIBUTE";
            // Messages for the handling of objects and their properties.
            case IPS_OBJECTMESSAGE:
                return "IPS_OBJECTMESSAGE";
            // Instance connected itself to the object manager.
            case OM_REGISTER:
                return "OM_REGISTER";
            // Instance disconnected itself from the object manager.
            case OM_UNREGISTER:
                return "OM_UNREGISTER";
            // Object has updated its parent.
            case OM_CHANGEPARENT:
                return "OM_CHANGEPARENT";
            // Object has updated its name.
            case OM_CHANGENAME:
                return "OM_CHANGENAME";
            // Object has updated its information string.
            case OM_CHANGEINFO:
                return "OM_CHANGEINFO";
            // Object has updated its type.
            case OM_CHANGETYPE:
                return "OM_CHANGETYPE";
            // Object has updated its summary.
            case OM_CHANGESUMMARY:
                return "OM_CHANGESUMMARY";
            // Object has updated its position within its parent.
            case OM_CHANGEPOSITION:
                return "OM_CHANGEPOSITION";
            // Object has updated its readonly flag.
            case OM_CHANGEREADONLY:
                return "OM_CHANGEREADONLY";
            // Object has updated its hidden flag.
            case OM_CHANGEHIDDEN:
                return "OM_CHANGEHIDDEN";
            // Object has updated its icon.
            case OM_CHANGEICON:
                return "OM_CHANGEICON";
            // A child was added to the object.
            case OM_CHILDADDED:
                return "OM_CHILDADDED";
            // A child was removed from the object.
            case OM_CHILDREMOVED:
                return "OM_CHILDREMOVED";
            // Object has updated its ident.
            case OM_CHANGEIDENT:
                return "OM_CHANGEIDENT";
            // Messages for the result of scripts.
            case IPS_SCRIPTMESSAGE:
                return "IPS_SCRIPTMESSAGE";
            // Script has been added to the kernel.
            case SM_CREATE:
                return "SM_CREATE";
            // Script has been removed from the kernel.
            case SM_DELETE:
                return "SM_DELETE";
            // File of script has been changed.
            case SM_CHANGEFILE:
                return "SM_CHANGEFILE";
            // Broken status of script has been changed.
            case SM_BROKEN:
                return "SM_BROKEN";
            // Content of script has been changed.
            case SM_UPDATE:
                return "SM_UPDATE";
            // Messages for the result of variables.
            case IPS_VARIABLEMESSAGE:
                return "IPS_VARIABLEMESSAGE";
            // Variable has been added to the kernel.
            case VM_CREATE:
                return "VM_CREATE";
            // Variable has been removed from the kernel.
            case VM_DELETE:
                return "VM_DELETE";
            // Content of variable has been changed.
            case VM_UPDATE:
                return "VM_UPDATE";
            // Associated profile of variable has been changed.
            case VM_CHANGEPROFILENAME:
                return "VM_CHANGEPROFILENAME";
            // Associated profile action of variable has been changed.
            case VM_CHANGEPROFILEACTION:
                return "VM_CHANGEPROFILEACTION";
            // Messages for the result of links.
            case IPS_LINKMESSAGE:
                return "IPS_LINKMESSAGE";
            // Link has been added to the kernel.
            case LM_CREATE:
                return "LM_CREATE";
            // Link has been removed from the kernel.
            case LM_DELETE:
                return "LM_DELETE";
            // Associated target of link has been changed.
            case LM_CHANGETARGET:
                return "LM_CHANGETARGET";
            // Messages for event processing.
            case IPS_EVENTMESSAGE:
                return "IPS_EVENTMESSAGE";
            // Event has been created in the kernel.
            case EM_CREATE:
                return "EM_CREATE";
            // Event has been removed from the kernel.
            case EM_DELETE:
                return "EM_DELETE";
            // Event has been updated in the kernel.
            case EM_UPDATE:
                return "EM_UPDATE";
            // Active status of the event has been changed.
            case EM_CHANGEACTIVE:
                return "EM_CHANGEACTIVE";
            // Execution limit of the event has been changed.
            case EM_CHANGELIMIT:
                return "EM_CHANGELIMIT";
            // Script of the event has been changed.
            case EM_CHANGESCRIPT:
                return "EM_CHANGESCRIPT";
            // Trigger variable of the event has been changed.
            case EM_CHANGETRIGGER:
                return "EM_CHANGETRIGGER";
            // Trigger value of the event has been changed.
            case EM_CHANGETRIGGERVALUE:
                return "EM_CHANGETRIGGERVALUE";
            // Trigger execution of the event has been changed.
            case EM_CHANGETRIGGEREXECUTION:
                return "EM_CHANGETRIGGEREXECUTION";
            // Cyclic execution values of the event have been changed.
            case EM_CHANGECYCLIC:
                return "EM_CHANGECYCLIC";
            // Cyclic date from of the event has been changed.
            case EM_CHANGECYCLICDATEFROM:
                return "EM_CHANGECYCLICDATEFROM";
            // Cyclic date to of the event has been changed.
            case EM_CHANGECYCLICDATETO:
                return "EM_CHANGECYCLICDATETO";
            // Cyclic time from of the event has been changed.
            case EM_CHANGECYCLICTIMEFROM:
                return "EM_CHANGECYCLICTIMEFROM";
            // Cyclic time to of the event has been changed.
            case EM_CHANGECYCLICTIMETO:
                return "EM_CHANGECYCLICTIMETO";
            // Messages for the result of media objects.
            case IPS_MEDIAMESSAGE:
                return "IPS_MEDIAMESSAGE";
            // Media item has been added to the kernel.
            case MM_CREATE:
                return "MM_CREATE";
            // Media item has been removed from the kernel.
            case MM_DELETE:
                return "MM_DELETE";
            // File of media item has been changed.
            case MM_CHANGEFILE:
                return "MM_CHANGEFILE";
            // Availability of media item has been changed.
            case MM_AVAILABLE:
                return "MM_AVAILABLE";
            // Content of media item has been updated.
            case MM_UPDATE:
                return "MM_UPDATE";
            // Messages for worldflow client.
            case IPS_FLOWMESSAGE:
                return "IPS_FLOWMESSAGE";
            // WorldFlow client has connected.
            case FM_CONNECT:
                return "FM_CONNECT";
            // WorldFlow client has disconnected.
            case FM_DISCONNECT:
                return "FM_DISCONNECT";
            // Messages for script engine
            case IPS_ENGINEMESSAGE:
                return "IPS_ENGINEMESSAGE";
            // Script has completed execution.
            case SE_UPDATE:
                return "SE_UPDATE";
            // Script has been executed.
            case SE_EXECUTE:
                return "SE_EXECUTE";
            // Script is running.
            case SE_RUNNING:
                return "SE_RUNNING";
            // Messages for variable profiles.
            case IPS_PROFILEMESSAGE:
                return "IPS_PROFILEMESSAGE";
            // A new profile is created.
            case PM_CREATE:
                return "PM_CREATE";
            // A profile is removed.
            case PM_DELETE:
                return "PM_DELETE";
            // The text of a profile item is changed.
            case PM_CHANGETEXT:
                return "PM_CHANGETEXT";
            // The value of a profile item is changed.
            case PM_CHANGEVALUES:
                return "PM_CHANGEVALUES";
            // The amount of digits of a profile item is changed.
            case PM_CHANGEDIGITS:
                return "PM_CHANGEDIGITS";
            // The icon of an item is changed.
            case PM_CHANGEICON:
                return "PM_CHANGEICON";
            // An association value of a profile is added.
            case PM_ASSOCIATIONADDED:
                return "PM_ASSOCIATIONADDED";
            // An association value of a profile is removed.
            case PM_ASSOCIATIONREMOVED:
                return "PM_ASSOCIATIONREMOVED";
            // An association value of a profile is changed.
            case PM_ASSOCIATIONCHANGED:
                return "PM_ASSOCIATIONCHANGED";
            // Opens the popup window.
            case WFC_POPUP:
                return "WFC_POPUP";
            // Displays the text provided by the call in the webfront.
            case WFC_TEXT_NOTIFICATION:
                return "WFC_TEXT_NOTIFICATION";
            // Causes webfront to load a sound of the url provided by the call.
            case WFC_AUDIO_NOTIFICATION:
                return "WFC_AUDIO_NOTIFICATION";
            // Opens the data tab for the webfront.
            case WFC_SWITCHPAGE:
                return "WFC_SWITCHPAGE";
            // Recreates webfont from disk and reloads it.
            case WFC_RELOAD:
                return "WFC_RELOAD";
            default:
                return "Unknown message " + messageID;
        }
    }

    /**
     * Sets the last timestamp.
     *
     * @param lastTimestamp The timestamp to set
     */
    public void setLastTimestamp(int lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    /**
     * Gets the last timestamp.
     *
     * @return lastTimestamp
     */
    public int getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * Returns the compatible IPS version
     *
     * @return The compatible version.
     */
    public String getCompatibleVersion() {
        return compatibleVersion;
    }

    /**
     * Returns the compatible IPS date
     *
     * @return The compatible date.
     */
    public int getCompatibleDate() {
        return compatibleDate;
    }

    /**
     * Returns whether some objects will displayed as {@link Switch}es.
     *
     * @return Whether some objects will displayed as switches.
     */
    public boolean getBooleanCheckBox() {
        return booleanCheckBox;
    }

    public boolean isCompatibleVersion(String version) {
        // A version of "0" counts as matching everything. Versions are compared as decimals, so
        // "4.10" parses to 4.1 and is taken as lower than "4.2".
        return (Double.parseDouble(compatibleVersion) == 0 || (
                (Double.parseDouble(compatibleVersion) >= Double.parseDouble(version))
        ));
    }

    public boolean isCompatibleDate(int date) {
        // A date of 0 counts as matching everything; otherwise the comparison is strict, so an
        // equal date does not count.
        return (compatibleDate == 0 || compatibleDate > date);
    }

    /**
     * Adds a child to the object tree
     *
     * @param childID The ID of the child object
     */
    public void addChild(int childID) {
        // Only updates the top-level typed lists; a link is filed by its target's type, and a link
        // with an unknown target triggers a full reload instead.
        IPSObject child;
        if (hasObject(childID)) {
            child = getObject(childID);

            IPSObject.IPSObjectType type = child.getObjectType();
            if (child.getObjectType() == IPSObject.IPSObjectType.otLink) {
                IPSLink link = (IPSLink) child;
                if (!hasObject(link.getTargetID())) {
                    renewSnapshotEx();
                    return;
                }
                type = getObject(link.getTargetID()).getObjectType();
            }
            switch (type) {
                case otCategory:
                    categories.add(child);
                    break;
                case otInstance:
                    instances.add(child);
                    break;
                case otVariable:
                    variables.add(child);
                    break;
                case otScript:
                    scripts.add(child);
                    break;
                case otEvent:
                    events.add(child);
                    break;
                case otMedia:
                    medias.add(child);
                    break;
            }
        }
    }

    /**
     * Removes a child to the object tree
     *
     * @param childID The ID of the child object
     */
    public void removeChild(int childID) {
        // Unlike addChild, this does not check that the object exists, and it files by the
        // object's own type, so a link is never removed from a typed list here.
        IPSObject child = getObject(childID);
        switch (child.getObjectType()) {
            case otCategory:
                categories.remove(child);
                break;
            case otInstance:
                instances.remove(child);
                break;
            case otVariable:
                variables.remove(child);
                break;
            case otScript:
                scripts.remove(child);
                break;
            case otEvent:
                events.remove(child);
                break;
            case otMedia:
                medias.remove(child);
                break;
        }
    }

    /**
     * Downloads the initial snapshot of this environment.
     */
    public JsonRpcRequest loadSnapshotEx(int startID, int key, final JsonRpcResponse callback) {
        // The request is handed back to the caller for execution; polling is paused only when it
        // becomes ready, so a queued snapshot load does not race with a change poll.
        return new JsonRpcRequest(configurator, new JsonRpcResponse() {
            @Override
            public void requestDidSucceed(JsonRpcRequest request, Object content) {
                callback.requestDidSucceed(request, content);
            }

            @Override
            public void requestReady(JsonRpcRequest request) {
                // Polling must stop before the full snapshot is fetched, or a change poll could
                // move lastTimestamp past the snapshot's timestamp.
                pause();
                request.execute("WFC_GetSnapshotEx",
                        configurator.getID(),
                        startID);
                callback.requestReady(request);
            }

            @Override
            public void requestDidFail(JsonRpcRequest request, int code, String message) {
                callback.requestDidFail(request, code, message);
            }
        }, key);
    }

    /**
     * Downloads the initial snapshot of this environment.
     */
    public JsonRpcRequest loadSnapshot(final JsonRpcResponse callback) {
        return new JsonRpcRequest(configurator, new JsonRpcResponse() {
            @Override
            public void requestDidSucceed(JsonRpcRequest request, Object content) {
                callback.requestDidSucceed(request, content);
            }

            @Override
            public void requestReady(JsonRpcRequest request) {
                pause();
                request.execute("WFC_GetSnapshot",
                        configurator.getID());
                callback.requestReady(request);
            }

            @Override
            public void requestDidFail(JsonRpcRequest request, int code, String message) {
                callback.requestDidFail(request, code, message);

            }
        }, 0);
    }

    /**
     * Reloads the content of this environment.
     */
    public void renewSnapshotEx() {
        // Pauses at once and again when the request is ready; resume() runs only after success, so
        // a failed reload leaves polling stopped.
        pause();
        loadSnapshotEx(rootID, rootID, new JsonRpcResponse() {
            @Override
            public void requestDidSucceed(JsonRpcRequest request, Object content) {
                try {
                    JSONTokener tokener = new JSONTokener(content.toString());
                    JSONObject object = (JSONObject) tokener.nextValue();
                    setContent(object);

                } catch (JSONException e) {
                    // keep the current content
                }
                // Restarts polling even if parsing failed, in which case the old content stays in
                // use.
                resume();
                if (refreshCallback != null)
                    refreshCallback.requestDidSucceed(request, true);
            }

            @Override
            public void requestDidFail(JsonRpcRequest request, int code, String message) {
                if (refreshCallback != null)
                    refreshCallback.requestDidFail(request, R.string.reconnect, message);
            }
        });
    }

    /**
     * Refreshes the content of this environment.
     */
    public void refreshSnapshotEx() {
        final IPSProxy self = this;
        final Calendar timerStart = new GregorianCalendar();
        new JsonRpcRequest(configurator, new JsonRpcResponse() {
            @Override
            public void requestDidSucceed(JsonRpcRequest request, Object content) {
                // A reply that arrives after pause() is ignored entirely and does not reschedule,
                // so pausing really does stop the loop.
                if (!self.isPaused()) {
                    Boolean dataChanged = false;
                    JSONArray updatedList = (JSONArray) content;

                    try {
                        if (updatedList.length() > 0) {
                            // The last entry's timestamp becomes the next poll's starting point,
                            // so it is taken before processing; a failed message does not cause
                            // the batch to be fetched again.
                            setLastTimestamp(updatedList.getJSONObject(updatedList.length() - 1).getInt("TimeStamp"));

                            // A lone entry with Message 0 is taken as a plain heartbeat with no
                            // changes, so it is skipped.
                            if (updatedList.length() != 1 || updatedList.getJSONObject(0).getInt("Message") != 0) {
                                for (int i = 0; i < updatedList.length(); ++i) {
                                    IPSMessage notice = new IPSMessage(updatedList.getJSONObject(i));
                                    processSnapshotChange(notice);
                                    dataChanged = true;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // stop processing the remaining changes
                    }

                    long roundTripMillis = new GregorianCalendar().getTimeInMillis() - timerStart.getTimeInMillis();
                    // Keeps roughly 800 ms between the starts of two polls, with at least 1 ms;
                    // e.g. a 300 ms round trip gives a 500 ms delay. A change that started a
                    // reload has paused polling; the reload's resume() polls next.
                    if (!isPaused())
                        refreshSnapshotTimer.postDelayed(refreshTask, Math.max(1, 800 - roundTripMillis));

                    if (refreshCallback != null)
                        refreshCallback.requestDidSucceed(request, dataChanged);
                }
            }

            @Override
            public void requestReady(JsonRpcRequest request) {
                request.execute("WFC_GetSnapshotChangesEx",
                        configurator.getID(),
                        self.getRootID(),
                        self.getLastTimestamp());

                if (refreshCallback != null)
                    refreshCallback.requestReady(request);
            }

            @Override
            public void requestDidFail(JsonRpcRequest request, int code, String message) {
                // On failure a full reload is tried, which pauses polling; polling resumes only
                // when that reload succeeds.
                if (!isPaused()) {
                    renewSnapshotEx();

                    if (refreshCallback != null)
                        refreshCallback.requestDidFail(request, code, message);
                }
            }
        }, rootID);
    }

    /**
     * Sets internal request callback.
     *
     * @param callback JsonRpcResponse object, may be null
     */
    public void setRefreshCallback(JsonRpcResponse callback) {
        this.refreshCallback = callback;
    }

    /**
     * Pauses the refresh interval.
     */
    public void pause() {
        // Removes a pending poll; a request already in flight still completes, but its reply is
        // dropped by the isPaused check.
        refreshSnapshotTimer.removeCallbacks(refreshTask);
        paused = true;
    }

    /**
     * Resumes the refresh interval.
     */
    public void resume() {
        // The guard stops a second polling loop from starting when resume is called while already
        // running.
        if (paused) {
            paused = false;
            refreshSnapshotEx();
        }
    }

    /**
     * Rebuilds the transient refresh task and timer after deserialization; refreshCallback stays
     * null until it is set again.
     */
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
        stream.defaultReadObject();
        refreshTask = new Runnable() {
            @Override
            public void run() {
                refreshSnapshotEx();
            }
        };
        refreshSnapshotTimer = new Handler();
    }

    /**
     * Executes an IPS event.
     *
     * @param eventID The ID of the IPS event.
     */
    public void executeEvent(final int eventID, final JSONObject addition, final JsonRpcResponse callback) {
        new JsonRpcRequest(configurator, new JsonRpcResponse() {
            @Override
            public void requestReady(JsonRpcRequest request) {
                // Notifies the refresh callback
                if (refreshCallback != null)
                    refreshCallback.requestReady(request);

                callback.requestReady(request);
                // Runs on the default executor; addition must not be null. A failure is not passed
                // on to callback, because requestDidFail is not overridden here.
                request.execute("WFC_Execute", configurator.getID(), 0, eventID, addition.toString());
            }

            @Override
            public void requestDidSucceed(JsonRpcRequest request, Object content) {
                // Notifies the refresh callback
                if (refreshCallback != null)
                    refreshCallback.requestDidSucceed(request, false);

                callback.requestDidSucceed(request, content);
            }
        }, eventID);
    }

    /**
     * Executes a switch value.
     *
     * @param actionID The ID of the action.
     * @param variable The ID of the IPS variable.
     * @param value    The value of the IPS variable.
     */
    public void executeCommand(final int actionID, final int variable, final int senderID, final Object value, final JsonRpcResponse callback) {
        new JsonRpcRequest(configurator, new JsonRpcResponse() {
            @Override
            public void requestReady(JsonRpcRequest request) {
                // Notifies the refresh callback
                if (refreshCallback != null)
                    refreshCallback.requestReady(request);

                callback.requestReady(request);
                // Uses the thread-pool executor so a command is not queued behind other serial
                // AsyncTasks such as polling.
                request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "WFC_Execute",
                        configurator.getID(),
                        actionID,
                        variable,
                        value);
            }

            @Override
            public void requestDidSucceed(JsonRpcRequest request, Object content) {
                // Notifies the refresh callback
                if (refreshCallback != null)
                    refreshCallback.requestDidSucceed(request, false);

                callback.requestDidSucceed(request, content);
            }

            @Override
            public void requestDidFail(JsonRpcRequest request, int code, String message) {
                // Notifies the refresh callback
                if (refreshCallback != null)
                    refreshCallback.requestDidSucceed(request, false);

                callback.requestDidFail(request, code, message);
            }

            @Override
            public void requestCancelled(JsonRpcRequest request) {
                callback.requestCancelled(request);
            }
        }, senderID);
    }

    public boolean isPaused() {
        return paused;
    }

}
