/*
 * Edits the account's postal address. On creation it loads the full contact record through an
 * asynchronous API call, fills the address, city, state and zip fields, and keeps the parsed
 * record. Saving sends the whole record back, with those four fields taken from the edit boxes and
 * the rest copied from the kept record. Both requests end in onTaskComplete, and flag tells it
 * which request a response belongs to. The save action comes from the action bar menu on Honeycomb
 * and later, or from the on-screen button through Save_Click.
 */
package com.midara.email.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateAdress_Activity extends Activity implements AsyncTaskCompleteListener {

    SharedPreferences prefs;
    EditText _etZip, _etCity,_etAddress, _etState ;
    /**
     * Last loaded contact record; SaveInfo copies the email, names, company and phone from it, so
     * a load must complete before a save can be sent.
     */
    JSONObject objInfo;
    Button _btnSave;
    /**
     * 1 for a load and 2 for a save. It is set before each request starts, so onTaskComplete can
     * route the response.
     */
    int flag=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addressinfo_activity);
        setTitle(getString(R.string.address_info));

        prefs = getSharedPreferences("com.midara.email", Context.MODE_PRIVATE);

        _etAddress = (EditText)findViewById(R.id.etAddress);
        _etCity = (EditText)findViewById(R.id.etCity);
        _etState = (EditText)findViewById(R.id.etState);
        _etZip = (EditText)findViewById(R.id.etZip);
        _btnSave = (Button)findViewById(R.id.btnSave);

        // The save button is only shown where there is no action bar menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            _btnSave.setVisibility(View.INVISIBLE);
        }
        else {

            _btnSave.setVisibility(View.VISIBLE);
        }


        Loaddata();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        // The up arrow is enabled only where an action bar exists; its press arrives as
        // android.R.id.home and finishes the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_save:
                SaveInfo();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);

        }
        return retVal;
    }

    /**
     * Public and taking a View so it can act as the save button's click handler; it runs the same
     * save as the menu item.
     */
    public void Save_Click(View v){
        SaveInfo();
    }

    private void CheckBeforeFinish(){

    }

    private void Loaddata(){

        if(Utils.isNetworkAvailable(UpdateAdress_Activity.this))
        {
            flag=1;
            ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            // A missing token is sent as an empty string.
            nameValuePair.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
            new APIAsync(UpdateAdress_Activity.this, "Loading...").execute("clientgetcontactinfo", nameValuePair);
        }
        else
            Utils.alertMsg(UpdateAdress_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));


    }

    private void SaveInfo(){


        try
        {
            if(Utils.isNetworkAvailable(UpdateAdress_Activity.this))
            {
                // If objInfo is still null or lacks one of the copied keys, an exception is thrown
                // before the request starts; it is only printed and nothing is sent.
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
                nameValuePairs.add(new BasicNameValuePair("email", objInfo.getString("email")));
                nameValuePairs.add(new BasicNameValuePair("first_name", objInfo.getString("first_name")));
                nameValuePairs.add(new BasicNameValuePair("last_name", objInfo.getString("last_name")));
                nameValuePairs.add(new BasicNameValuePair("company", objInfo.getString("company")));

                nameValuePairs.add(new BasicNameValuePair("address", _etAddress.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("city", _etCity.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("state", _etState.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("zip", _etZip.getText().toString()));


                nameValuePairs.add(new BasicNameValuePair("phone", objInfo.getString("phone")));


                // Set only after every pair is built, so a failure while building leaves the flag
                // at its previous value.
                flag=2;
                new APIAsync(UpdateAdress_Activity.this, "Loading...").execute("clientsetcontactinfo", nameValuePairs);
            }
            else
                Utils.alertMsg(UpdateAdress_Activity.this, getString(R.string.no_internet), getString(R.string.no_internet_details));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }




    @Override
    public void onTaskComplete(String result) {

        // An error response must be valid JSON with an error value for its message to be shown;
        // any other error response is dropped without an alert.
        if(result.contains("\"error"))
        {
            try{
                JSONObject obj = new JSONObject(result);
                Utils.alertMsg(UpdateAdress_Activity.this, getString(R.string.failure), obj.getString("error"));
            }catch(Exception e){ }
        }
        else
        {
            try
            {
                // A load response replaces the kept record and refills the four fields; a save
                // response is not parsed and only triggers the confirmation alert.
                if(flag==1)
                {
                    objInfo = new JSONObject(result);

                    _etAddress.setText(objInfo.getString("address"));
                    _etCity.setText(objInfo.getString("city"));
                    _etState.setText(objInfo.getString("state"));
                    _etZip.setText(objInfo.getString("zip"));

                }

                else if(flag==2)
                {
                    Utils.alertMsg(UpdateAdress_Activity.this, getString(R.string.done), getString(R.string.contact_info_saved_msg));
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }

        }
    }
}
