/*
 * Fetches the user's YouTube videos from the app's API, lists them with thumbnails, and can post a
 * picked video back to the API as a Flash embed. onCreate calls LoadData, which sets flag to 1 and
 * starts an APIAsync request. onTaskComplete is the single callback for every request, and flag
 * tells it whether the reply is the list (1) or the result of the insert that addVideo starts (2).
 * Tapping a row stores its position in indexRow and opens WebContent_Activity with request code
 * 111. The add menu action only opens its confirm dialog once indexRow holds a row.
 */
package com.midara.email.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.ImageDetails;
import com.midara.email.classes.ImageThreadLoader;
import com.midara.email.classes.Utils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class YoutubeList_Activity extends Activity implements
		AsyncTaskCompleteListener {
	
    /**
     * Built in onTaskComplete from the list reply and null until one parses; rows and indexRow
     * index into it by list position.
     */
    List<ImageDetails> mediaItems;
	SharedPreferences prefs;
    ListView _lvYTList;
    TextView _tvMsg;
    /**
     * flag is set just before each request: 1 for the list load, 2 for the video insert. indexRow
     * is the last tapped row, -1 when none.
     */
    int flag,indexRow;
    /**
     * Parsed list reply, in the same order as mediaItems.
     */
    ArrayList<JSONObject>  videosArray;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.youtubelist_acivity);        
        setTitle(getString(R.string.youtube));
        // Each request sends API_Token from these prefs, or an empty string if it is not stored.
        prefs = getSharedPreferences("com.midara.email",Context.MODE_PRIVATE); // 0 - for private mode
        _tvMsg = (TextView) findViewById(R.id.tvMsg);
        // -1 means no row is picked, so the add action does nothing until a row is tapped.
        indexRow=-1;
        LoadData();
    }
	
	
	//Menu options handling
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
				getMenuInflater().inflate(R.menu.add_menu, menu);
		
		
		// getActionBar exists only from Honeycomb on, so up navigation is enabled only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;		
		case R.id.action_add:
			AddImage();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	 private void AddImage(){
	        
			 Log.i("","confirm alert here "+indexRow);
	    	
			 // Without a tapped row there is no item for addVideo to read.
			 if(indexRow!=-1){
	         ShowSelectDialog();
			 }
	        
	    }
		private void ShowSelectDialog() {
			new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(R.string.insert_video_msg)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.add,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									addVideo();
								}
							}).setNegativeButton(R.string.cancel, null).show();
		}
		/**
		 * Any exception, such as a missing key or indexRow outside mediaItems, lands in the empty
		 * catch, so no request is sent and nothing is shown.
		 */
		private void addVideo(){
			Log.i("","add video ");
			
			// get embaded video url and image url
			 try {
				 ImageDetails item = mediaItems.get(indexRow);
				 JSONObject objImg = item.getImageObject();
				 // Throws JSONException when the object has no videourl, which ends the method
				 // through the catch.
				 objImg.getString("videourl");
				 
				
				 String FlashVar = String.format("http://www.youtube.com/v/%s?fs=1",objImg.get("videoid"));
	        	 String ytUrl = String.format("<object type=\"application/x-shockwave-flash\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=9,0,0,0\" data=\"%s\"><param name=movie value=\"%s\"><embed src=\"%s\" type=\"application/x-shockwave-flash\" pluginspace=\"http://www.macromedia.com/go/getflashplayer\" WIDTH=\"230\" HEIGHT=\"186\"></embed></object>", FlashVar,FlashVar,FlashVar);
				
	        	if (Utils.isNetworkAvailable(this)) {
	    			// Set before the call so onTaskComplete reads the reply as the insert result.
	    			flag=2;
		    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    		nameValuePairs.add(new BasicNameValuePair("token",prefs.getString("API_Token","")));
		    		nameValuePairs.add(new BasicNameValuePair("videoDetail[video_embed]",ytUrl));	 
		    		
					new APIAsync(this, "Loading...").execute("videoCreate",nameValuePairs);	
	    		}else{
	    			Utils.alertMsg(this, getString(R.string.no_internet),getString(R.string.no_internet_details)); 
	    		}
				 
			 }catch (Exception e) {
			}
			
		}
	    /**
	     * Asks for page 1 with up to 100 videos; indexRow is reset so a row from the old list
	     * cannot be added.
	     */
	    private void LoadData()
	    {  
	    	
	    	if (Utils.isNetworkAvailable(this)) {
	    		indexRow=-1;
	    		flag=1;
	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    		nameValuePairs.add(new BasicNameValuePair("token",prefs.getString("API_Token","")));
	    		nameValuePairs.add(new BasicNameValuePair("pageNumber","1"));
	    		nameValuePairs.add(new BasicNameValuePair("pageSize","100"));
				new APIAsync(this, "Loading...").execute("clientgetyoutubevideos",nameValuePairs);	
	    		}else{
	    			Utils.alertMsg(this, getString(R.string.no_internet),getString(R.string.no_internet_details)); 
	    		}
	       
	    }
	    
	    /**
	     * Must run after mediaItems is built; each list reply creates a new adapter and listener.
	     */
	    private void renderList()
	    {
	        _lvYTList = (ListView) findViewById(R.id.lvYTList);
	        _lvYTList.setAdapter(new MediaItemAdapter(this,R.layout.list_image_subtitle_item, mediaItems));

	        _lvYTList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long itemId) { 	 
					
					String videoEmbed="";
					String ytvideoID="";
					Log.i("","position "+position);
					 try {
						 // Stored before the lookup, so the add action uses this row even if the
						 // lookup below throws.
						 YoutubeList_Activity.this.indexRow=position;
						 ImageDetails item = mediaItems.get(position);
						 JSONObject objImg = item.getImageObject();
						 ytvideoID = objImg.getString("videoid");
						 String FlashVar = "http://www.youtube.com/embed/"+ytvideoID;
			        	 videoEmbed = FlashVar;
			        	 
					 }catch (Exception e) {
					}
					Log.v("video Embed", videoEmbed);
					Intent intentWeb=new Intent(YoutubeList_Activity.this,WebContent_Activity.class);
	    			intentWeb.putExtra("videoSrc", videoEmbed);
	    			intentWeb.putExtra("videoCode", ytvideoID);
	    			
	    			intentWeb.putExtra("parentActivity", "YoutubeList");
	    		
	    			// 111 is the code onActivityResult checks.
	    			startActivityForResult(intentWeb, 111);
					
				}
	        	});
	       

	   
	        
	    }

	   
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("","resultCode = "+resultCode+ " requestCode = "+requestCode +" result ok = "+RESULT_OK);
		// Only RESULT_OK for this request closes the list and passes RESULT_OK up; other results
		// leave it open.
		if (resultCode == RESULT_OK &&requestCode==111) {
			Intent intent = new Intent();
			setResult(RESULT_OK,intent);
			finish();
		}
	}
    
    /**
     * 
     * adapter class with bitmap loader       
     *
     */
    public class MediaItemAdapter extends ArrayAdapter<ImageDetails>  {
        private static final String TAG = "MediaItemAdapter";

        /**
         * Each adapter has its own loader, and renderList makes a new adapter per list reply.
         */
        private ImageThreadLoader imageLoader = new ImageThreadLoader();

        private Context context;

        private int resourceId = 0;

        private LayoutInflater inflater;

        public MediaItemAdapter(Context context, int textViewResourceId,
                List<ImageDetails> mediaItems) {
            // 0 is passed as the resource because getView inflates resourceId itself.
            super(context, 0, mediaItems);
            this.resourceId = textViewResourceId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = inflater.inflate(resourceId, parent, false);

            TextView textTitle;
            TextView textDetail;
            final ImageView image;
            try {
                // Find the image and text view elements.
                textTitle = (TextView) view.findViewById(R.id.tvLabel);
                textDetail = (TextView) view.findViewById(R.id.tvDetails);
                image = (ImageView) view.findViewById(R.id.imgPreview);
            } catch (ClassCastException e) {
                Log.e(TAG, "Your layout must provide an image and a text view with ID's icon and text.", e);
                throw e;
            }

            // Get the data item.
            ImageDetails item = getItem(position);

            Bitmap cachedImage = null;
            try {
                // A returned bitmap is set below at once; when null comes back, the listener sets
                // the bitmap later and notifyDataSetChanged redraws the list.
                cachedImage = imageLoader.loadImage(item.getImageUrl(),
                                new ImageThreadLoader.ImageLoadedListener() {
                                    public void imageLoaded(Bitmap imageBitmap) {

                                        image.setImageBitmap(imageBitmap);
                                        notifyDataSetChanged();
                                    }
                                });

            } catch (MalformedURLException e) {

                // The row keeps the layout's image, and its text is still set.
                Log.e(TAG, "Bad remote image URL: " + item.getImageUrl(), e);
            }

            // Set the text values.
            textTitle.setText(item.getText());
            textDetail.setText(item.getDetail());
            
            if (cachedImage != null) {
                image.setImageBitmap(cachedImage);
               
            }


            return view;
        }

    }

	@Override
	public void onTaskComplete(String result) {
		
		
		// Any reply containing "error is a failure for both request kinds, before flag is checked.
		if(result.contains("\"error")){
			Utils.alertMsg(this, "",getString(R.string.error_fetching_data));
			return;
		}
		Log.i("yt api data " , result);
		
		if(flag ==1 ){
		     // get list of detaisl 
			
				try {
					// A single object reply is wrapped, so {"title":...} becomes [{"title":...}]
					// and parse_json gets an array.
					if(!result.startsWith("["))
						result = "["+result+"]";
					videosArray  = Utils.parse_json(result);
					
					mediaItems = new ArrayList<ImageDetails>();
					
					for(int i=0;i<videosArray.size();i++){
						JSONObject objImg = videosArray.get(i);
						// "title" and "imageurl" are required. If either is missing, the catch
						// below drops the whole list and shows an error.
						String title = objImg.getString("title");
						// The detail line is always empty.
						String sSize="";
						mediaItems.add(new ImageDetails(objImg.getString("imageurl"), title,
	                                sSize, objImg));
					}
	
					// An empty array shows the message and still renders an empty list.
					if(videosArray.size()==0){
						_tvMsg.setText("There are no videos present in your YouTube account");
						_tvMsg.setVisibility(View.VISIBLE);
					}else{
						_tvMsg.setText("");
						_tvMsg.setVisibility(View.GONE);
					}
					
	                renderList();  
				}catch (Exception e) {
					Utils.alertMsg(this, "",getString(R.string.error_fetching_data));
				}
			}
	   else if(flag ==2){ // record inserted
	    	// An empty reply or the literal false is a failed insert; any other reply closes the
	    	// screen with RESULT_OK.
	    	if(result.length()==0 || result.equals("false"))
				Utils.toastMessage(this,getString(R.string.save_video_err_msg));
	    	else{
	    		Intent intent = new Intent();
	    		setResult(RESULT_OK,intent);
	    		finish();
	    	}
	    	
	    }
	    	
		
	}

}
