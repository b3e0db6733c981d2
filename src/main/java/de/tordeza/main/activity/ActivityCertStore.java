/*
 * Shows the certificates from CustomTrustManager's local key store and its host-to-certificate map
 * in one list, and lets the user view or delete each entry. onCreate sets up the custom action bar
 * and layout, then loadCertAndHostStoreContent revokes temporary permissions, collects CertHost
 * pairs and binds them through CertListAdapter. An empty host string marks a key store certificate
 * and a non-empty one marks a host map entry. That difference picks the row caption, the dialog
 * title and which removal call runs.
 */
package de.tordeza.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.main.helper.Helper;
import de.tordeza.mobile.R;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ActivityCertStore extends BroadcastListActivity
{
    /**
     * Holds this activity so the adapter and the dialog listeners can use it as a Context.
     */
    ActivityCertStore context;
    /**
     * Set in onCreate before the adapter is built, because getView inflates every row with it.
     */
    LayoutInflater layoutInflater;

    CertListAdapter certListAdapter;
    KeyStore localKeyStore;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //--Init CustomTrustManager--//
        CustomTrustManager.checkForInit(this);

        //--Activity vars--//
        context = this;

        //--Init ActionBar--//
        View view = getLayoutInflater().inflate(R.layout.activity_custom_actionbar, null);
        Helper.setActionBar(view, getString(R.string.certstore_title), 0, 0, 0, null, null, null);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setCustomView(view);

        //--Init View--//
        setContentView(R.layout.activity_listviewswipe);

        layoutInflater = context.getLayoutInflater();

        // Runs after setContentView and after layoutInflater is set, because it binds the adapter
        // and getView needs both.
        loadCertAndHostStoreContent();
    }

    private void loadCertAndHostStoreContent()
    {
        //--Rückgängig gemachte Anpassungen--//
        CustomTrustManager.Instance().revokeTemporaryPermissions();

        //aktuelle Zertifikate ermitteln
        List<CertHost> certList = new ArrayList<CertHost>();

        localKeyStore = CustomTrustManager.Instance().getLocalKeyStore();

        // Any exception while reading aliases ends this loop but keeps the certificates already
        // added; the host map entries below are still listed.
        try
        {
            for (String alias : Collections.list(localKeyStore.aliases()))
            {
                // The empty host string marks this as a key store entry for the adapter and the
                // delete handler.
                certList.add(new CertHost((X509Certificate)localKeyStore.getCertificate(alias), ""));
            }
        }
        catch (Exception e)
        {
        }

        for (Map.Entry<String, X509Certificate> hostMapEntry : CustomTrustManager.Instance().getHostMap().entrySet())
        {
            certList.add(new CertHost(hostMapEntry.getValue(), hostMapEntry.getKey()));
        }

        certListAdapter = new CertListAdapter(context, certList);
        setListAdapter(certListAdapter);
        ListView listView = getListView();
        // Both calls remove the separators between rows.
        listView.setDivider(null);
        listView.setDividerHeight(0);
    }

    class CertHost
    {
        public X509Certificate cert;
        public String host;

        public CertHost(X509Certificate cert, String host)
        {
            this.cert = cert;
            this.host = host;
        }
    }

    class CertListAdapter extends ArrayAdapter<CertHost>
    {
        CertListAdapter(ActivityCertStore context, List<CertHost> certHostList)
        {
            super(context, 0, certHostList);
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final CertHost certHost = getItem(position);

            // Key store entries are captioned with CustomTrustManager.reverseDN of the
            // certificate's subject name, and host entries with the host name.
            String showHost = certHost.host.equals("") ? CustomTrustManager.reverseDN(certHost.cert.getSubjectDN().getName()) : certHost.host;

            // A new row view is inflated on every call; convertView is not reused.
            View view = layoutInflater.inflate(R.layout.activity_certstore_cell, null);
            ((TextView)view.findViewById(R.id.cert_caption)).setText(showHost);

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ScrollView scrollView = new ScrollView(context);
                    scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    // The certificate is shown as a one-element chain together with its host,
                    // which is empty for key store entries.
                    scrollView.addView(CustomTrustManager.certChainAndHostToTextView(new X509Certificate[]{ certHost.cert }, certHost.host, context));

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setView(scrollView)
                        .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Looks the item up again by position when delete is pressed,
                                // instead of using the captured certHost.
                                CertHost certHost = getItem(position);

                                if(certHost.host.equals(""))
                                {
                                    // Key store entries are removed by certificate, host entries
                                    // by host name.
                                    CustomTrustManager.Instance().removeCertificate(certHost.cert);
                                }
                                else
                                {
                                    CustomTrustManager.Instance().removeHost(certHost.host);
                                }

                                // ArrayAdapter.remove also drops the row from the list on screen;
                                // the OK button only closes the dialog.
                                remove(getItem(position));
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                //do nothing
                            }
                        });

                    if(certHost.host.equals(""))
                    {
                        alert.setTitle(R.string.certstore_details_cert);
                    }
                    else
                    {
                        alert.setTitle(R.string.certstore_details_host);
                    }

                    alert.show();
                }
            });

            return view;
        }
    }
}
