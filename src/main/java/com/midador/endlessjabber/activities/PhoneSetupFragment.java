/*
 * Collects and confirms the user's phone number, or lets the user choose tablet mode, then signals
 * the host activity. onCreateView loads the country list from an XML resource and guesses the
 * user's country from the SIM or the network. It preselects that country in the spinner, which
 * fills the country-code box, and prefills the number field from the line-1 number when that
 * parses as valid. Next joins the code and the typed number and parses them with libphonenumber.
 * An unparseable number can only be edited, while an invalid one can be kept after a warning.
 * ShowConfirm then records the international form and a start time in SetupTracker before calling
 * onComplete. The override button instead stores a tablet flag and completes at once.
 */
package com.midador.endlessjabber.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.midador.endlessjabber.FragmentCompleteListener;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.SetupTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PhoneSetupFragment extends Fragment {

    FragmentCompleteListener mCallback;
    /**
     * Shared libphonenumber instance used for parsing, validating and formatting throughout.
     */
    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	/**
	 * The view's context, captured in onCreateView; the dialogs and getUserCountry use it, so they
	 * rely on onCreateView having run.
	 */
	private Context ctx;

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	mCallback = (FragmentCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentCompleteListener");
        }
    }     
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_phonesetup, container, false);

		ctx = view.getContext();
		
		final EditText CC = view.findViewById(R.id.editTextCountryCode);
		final EditText PN = view.findViewById(R.id.editTextPhoneNumber);
    
		// Kept in XML order, so spinner positions index straight into this list.
		final ArrayList<CountryInfo> countries = getCountryInfo();
		final Spinner countrySpinner = view.findViewById(R.id.countrySpinner);
		countrySpinner.setAdapter(new CountriesListAdapter(view.getContext(), R.layout.spinner_item, countries));

		// Null when neither the SIM nor the network gives a two-letter ISO code; GetCountryIndex
		// then falls back to the first country.
		final String defaultCountry = getUserCountry();
    
		// Choosing a country writes its calling code into the code box and moves focus to the
		// number field.
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) 
			{
		        CountryInfo ci = countries.get(position);
		        CC.setText(ci.PhoneCode);
		        PN.requestFocus();
		    }

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
    
	    countrySpinner.setSelection(GetCountryIndex(countries, defaultCountry));
	    
	    TelephonyManager tMgr =(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    String mPhoneNumber = tMgr.getLine1Number();	    	    
	    
	
       	// Prefill: "+", the selected country's calling code and the line-1 number are joined, for
       	// example "44" and "2079460000" give "+442079460000". Because the string starts with +,
       	// the calling code in it decides the region. Only a valid result is shown, in national
       	// format; otherwise the field is left empty.
       	Phonenumber.PhoneNumber p = GetPhoneNumber(defaultCountry, "+" + countries.get(countrySpinner.getSelectedItemPosition()).PhoneCode.toString() + mPhoneNumber);
    	if (p != null)
    		if (phoneUtil.isValidNumber(p))
    			PN.setText(phoneUtil.format(p, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));

        final Button continueButton = view.findViewById(R.id.btnNext);	    
		continueButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final CountryInfo ci = countries.get(countrySpinner.getSelectedItemPosition());
			       	// Parsed with the chosen country's ISO code as region, for example PhoneCode
			       	// "33" and typed "612345678" give "+33612345678"; the outcome is unparseable,
			       	// invalid, or valid.
			       	final Phonenumber.PhoneNumber phone = GetPhoneNumber(ci.Code, "+" + ci.PhoneCode.toString() + PN.getText());
			    	// Null means parsing threw, so the dialog offers only Edit.
			    	if (phone == null)
			    	{
			    		new AlertDialog.Builder(ctx)
			    		.setTitle(getString(R.string.title_Error))
			    		.setMessage(getString(R.string.verify_alertNotValid))
			            .setPositiveButton(getString(R.string.btn_Edit), null)
			            .show();
			    		
			    		return;
			    	}
			    	
			    	// Parsed but not a valid number: the user may edit it or continue to the
			    	// confirmation anyway.
			    	if (!phoneUtil.isValidNumber(phone))
			    	{
			    		new AlertDialog.Builder(ctx)
			    		.setTitle(getString(R.string.title_Error))
			    		.setMessage(getString(R.string.verify_alertNotValid))
			            .setNegativeButton(getString(R.string.btn_Edit), null)
			            .setPositiveButton(getString(R.string.verify_alertContinue), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ShowConfirm(phone);
							}
						})
			            .show();
			    		
			    		return;
			    	}
			    	
			    	ShowConfirm(phone);

			}
		});        
		
		final Button overrideButton = view.findViewById(R.id.btnOverride);	    
		overrideButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				new AlertDialog.Builder(ctx)
				.setMessage("Running in tablet mode means that none of the SMS messages on this phone will be synchronized and you will only be able to send/receive SMS messages from other phones you have connected to Yappy. Are you sure you want to do this?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Tablet mode skips phone entry, so no phone or start time is recorded in
						// SetupTracker.
						PreferenceStorage.SetTabletOverride(getActivity(), true);
						
				        mCallback.onComplete();	        					
					}
				})
				.setNegativeButton("No", null)
			    .show();				
			}
		});   
		
		return view;
	}
	
	/**
	 * Shows the number in international format between two string resources. OK stores that same
	 * text and the current time in milliseconds in SetupTracker and then completes; Edit just
	 * closes the dialog.
	 */
	private void ShowConfirm(final Phonenumber.PhoneNumber phone)
	{
		new AlertDialog.Builder(ctx)
		.setTitle("Are you sure?")
		.setMessage(getString(R.string.verify_alertConfirm1) + phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL) + getString(R.string.verify_alertConfirm2))
		.setPositiveButton(getString(R.string.btn_OK), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{						
				SetupTracker.setPhone(phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
				SetupTracker.setStartTime(Calendar.getInstance().getTimeInMillis());
                mCallback.onComplete();
			}
		})
        .setNegativeButton(getString(R.string.btn_Edit), null)
        .show();
	}
	
	/**
	 * Turns a parse failure into null instead of an exception, so callers need only a null check.
	 */
	private Phonenumber.PhoneNumber GetPhoneNumber(String region, String number) 
    {
        Phonenumber.PhoneNumber p = null;
        try {
            p = phoneUtil.parse(number, region);
        }
        catch (NumberParseException e) {
        }
        
        return p;
    }	
    
	/**
	 * One entry from the country XML; any field is null if its attribute is missing.
	 * GetFormattedName turns Name "France" and PhoneCode "33" into "France (+33)".
	 */
	private class CountryInfo
	{
		public String Name;
		public String PhoneCode;
		public String Code;
		
		public String GetFormattedName()
		{
			return Name + " (+" + PhoneCode + ")";
		}
	}

	
	/**
	 * Tries the SIM's ISO code first, then the network's, but the network is consulted only on
	 * non-CDMA phones. The result is lowercased with Locale.US, and GetCountryIndex compares it
	 * case-sensitively with the XML code attribute. Any exception or missing code gives null.
	 */
	public String getUserCountry() {
	        try {
	            final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	            final String simCountry = tm.getSimCountryIso();
	            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available 
	                return simCountry.toLowerCase(Locale.US);
	            }
	            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
	                String networkCountry = tm.getNetworkCountryIso();
	                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
	                    return networkCountry.toLowerCase(Locale.US);
	                }
	            }
	        }
	        catch (Exception e) { }
	    return null;
	}
	
	@SuppressLint("ViewHolder")
	public class CountriesListAdapter extends ArrayAdapter<CountryInfo> {
	      ArrayList<CountryInfo> data = null;

	      private final Context context;

	      public CountriesListAdapter(Context context, int textViewResourceId,  ArrayList<CountryInfo> countries) {
	    	  super(context, textViewResourceId, countries);
	          this.context = context;
	          data = countries;
	      }
	      /**
	       * Closed spinner view: a new centred row is inflated on every call, convertView is not
	       * reused, and it shows the formatted name.
	       */
	      public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		 	  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.spinner_item_center, parent, false);
	        ((TextView)rowView.findViewById(android.R.id.text1)).setText(data.get(position).GetFormattedName());

	        return rowView;
	      }
	      /**
	       * Drop-down rows reuse convertView and keep their TextView in a ViewHolder tag, so
	       * findViewById runs only when a row is first inflated.
	       */
	      @Override
	      public View getDropDownView(int position, View convertView, ViewGroup parent) {
	            ViewHolder holder;
	            View row = convertView;

	            if (row == null)
	            {
	            	LayoutInflater inflater = (LayoutInflater) context
	            			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            	row = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);
	            	holder = new ViewHolder();
	            	holder.nameField = row.findViewById(android.R.id.text1);
	            	row.setTag(holder);
	            }
	            else
	            {
	            	holder = (ViewHolder)row.getTag();
	            }

	            holder.nameField.setText(data.get(position).GetFormattedName());
	            return row;
	        }

	        private class ViewHolder
	        {
	            public TextView nameField;
	        }

	  }	
	
	/**
	 * Returns the first index whose Code equals defaultCountry; a null or unmatched country gives
	 * 0.
	 */
	private int GetCountryIndex(ArrayList<CountryInfo> countries, String defaultCountry)
	{
		for (int i = 0; i < countries.size(); i++)
			if (countries.get(i).Code.equals(defaultCountry))
				return i;

		return 0;
	}
	
	/**
	 * Walks the pull-parser events and adds one CountryInfo for each country start tag, in
	 * document order. On a parse or IO error it returns whatever was read up to that point.
	 */
	private ArrayList<CountryInfo> getCountryInfo() 
	{
		ArrayList<CountryInfo> countries = new ArrayList<CountryInfo>();
        XmlResourceParser xrp;
        try {
                xrp = getResources().getXml(R.xml.country_codes);
                int eventType;
                eventType = xrp.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                        if(eventType == XmlPullParser.START_TAG) {
                            if(xrp.getName().equals("country")) {
                                    CountryInfo ci =  new CountryInfo();
                                	ci.Name = xrp.getAttributeValue(null, "name");
                                    ci.PhoneCode = xrp.getAttributeValue(null, "phoneCode");
                                    ci.Code = xrp.getAttributeValue(null, "code");
                                    
                                    countries.add(ci);
                            }
                        }        
                        eventType = xrp.next();
                }
        } catch (XmlPullParserException e) {
                e.printStackTrace();
        } catch (IOException e) {

        }
		return countries;
	}
}
