/*
 * Lists certificates held by CustomTrustManager: each alias of its local KeyStore, shown with an
 * empty host, followed by each entry of its host map, shown with the host name. An empty host
 * string is what tells the two kinds of row apart in the caption, the dialog title and the delete
 * step. Tapping a row opens a dialog with the certificate details and a delete button. Delete
 * removes the entry from the trust manager and from the adapter. The list is built when the view
 * is created, right after temporary permissions are revoked.
 */
package de.tordeza.main.fragment_settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import androidx.annotation.NonNull;

import de.tordeza.library.http.CustomTrustManager;
import de.tordeza.main.fragment.ListFragmentExt;
import de.tordeza.mobile.R;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class FragmentSettingsCertStore extends ListFragmentExt {
	
	private Activity contextActivity;
	
	KeyStore localKeyStore;
	CertListAdapter certListAdapter;
	
	public FragmentSettingsCertStore() {
		//Required empty public constructor
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_settings_certstore, container, false);
	}
	
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Content is read only here, so the list reflects the trust manager as it was when the
		// view was created.
		loadCertAndHostStoreContent();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.contextActivity = getActivity();
	}
	
	@Override
	public void ActionBarClickListener(@SuppressWarnings("unused") View view) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//check for init
		CustomTrustManager.checkForInit(contextActivity);
		
		//action bar
		actionBarHelper.setNavIcon(0);
		actionBarHelper.setTitle(getString(R.string.certstore_title));
		actionBarHelper.setIcon(0);
	}
	
	/**
	 * Create and fill List Adapter
	 */
	private void loadCertAndHostStoreContent() {
		//revoke all temporary permissions
		CustomTrustManager.Instance().revokeTemporaryPermissions();
		
		// Keystore certificates go in first and host-map entries after them, which fixes the row
		// order.
		List<CertHost> storeList = new ArrayList<>();
		
		//read local keystore
		localKeyStore = CustomTrustManager.Instance().getLocalKeyStore();
		
		try {
			//get enumeration of all alias names
			Enumeration<String> aliasEnum = localKeyStore.aliases();
			// An exception while reading aliases ends this loop; certificates already added stay,
			// and host entries are still appended below.
			for(String alias : Collections.list(aliasEnum)) {
				//add to storeList
				storeList.add(new CertHost((X509Certificate)localKeyStore.getCertificate(alias), ""));
			}
		} catch (Exception ignored) { }
		
		//add host map
		for(Map.Entry<String, X509Certificate> entry : CustomTrustManager.Instance().getHostMap().entrySet()) {
			//add to storeList
			storeList.add(new CertHost(entry.getValue(), entry.getKey()));
		}
		
		//create adapter
		certListAdapter = new CertListAdapter(contextActivity, storeList);
		// The adapter holds storeList itself, so remove() in the dialog shrinks this same list.
		setListAdapter(certListAdapter);
		
		//remove divider
		ListView listView = getListView();
		// With no divider, rows are separated only by the cell layout.
		listView.setDivider(null);
		listView.setDividerHeight(0);
	}
	
	/**
	 * Internal class for viewing a cert and hostname
	 */
	class CertHost {
		/**
		 * Paired with host: an empty host marks a keystore entry, a non-empty one a host-map entry
		 * for that host.
		 */
		public X509Certificate cert;
		public String host;
		
		public CertHost(X509Certificate cert, String host) {
			this.cert = cert;
			this.host = host;
		}
	}
	
	/**
	 * Adapter for cert/host datasouce
	 */
	class CertListAdapter extends ArrayAdapter {
		
		/**
		 * Built from the outer fragment's contextActivity when the adapter is constructed, so the
		 * adapter must be created after onCreate has set it.
		 */
		LayoutInflater layoutInflater = (LayoutInflater) contextActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		/**
		 * Constructor
		 *
		 * @param context context of the list
		 * @param infos   certificates and hosts to show
		 */
		CertListAdapter(Context context, List<CertHost> infos) {
			super(context, 0, infos);
		}
		
		/**
		 * Inflates a fresh cell on each call without reusing convertView; the caption is the
		 * subject DN passed through reverseDN for keystore rows, otherwise the host name.
		 */
		@NonNull
		@Override
		public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
			//get item
			final CertHost certHost = (CertHost)getItem(position);
			
			//get caption
			final String caption = certHost.host.equals("") ? CustomTrustManager.reverseDN(certHost.cert.getSubjectDN().getName()) : certHost.host;
			
			//create view
			@SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.activity_certstore_cell, null);
			
			//set caption
			TextView captionText = view.findViewById(R.id.cert_caption);
			captionText.setText(caption);
			
			//on click
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//create view
					ScrollView scrollView = new ScrollView(contextActivity);
					scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					// The detail view receives a one-element chain holding only this certificate,
					// together with its host.
					scrollView.addView(CustomTrustManager.certChainAndHostToTextView(new X509Certificate[]{certHost.cert}, certHost.host, contextActivity));
					
					//create dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(contextActivity);
					builder.setView(scrollView)
							.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//get item
									CertHost delItem = (CertHost)getItem(position);
									
									//delete
									if (delItem.host.equals("")) {
										// Deletes from the store matching the row kind:
										// removeCertificate for keystore rows, removeHost for host
										// rows. The row is read at click time by the position
										// captured when the cell was built.
										CustomTrustManager.Instance().removeCertificate(delItem.cert);
									} else {
										CustomTrustManager.Instance().removeHost(delItem.host);
									}
									
									//update list
									remove(getItem(position));
								}
							})
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) { }
							});
					
					//set title
					if(certHost.host.equals("")) {
						// The title likewise depends on whether the row is a plain certificate or
						// a host entry.
						builder.setTitle(R.string.certstore_details_cert);
					}
					else {
						builder.setTitle(R.string.certstore_details_host);
					}
					
					//show
					builder.show();
				}
			});
			
			return view;
		}
	}
}
