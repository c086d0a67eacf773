/*
 * Provides the screen for composing an email from an HTML template. The user edits a header and a
 * message, picks an image or video for one picture slot, and sets a link, and each edit is spliced
 * into the HTML held by EmailApp.helper. In new mode (editFlag 0), fetchImages downloads the
 * pictures of the intent's template JSON on a worker thread, and setTemplate then applies the
 * template on the UI thread. In edit mode (editFlag 1), setEmailContent reads the template id from
 * the stored HTML and requests the template list through APIAsync; onTaskComplete then applies the
 * matching template and fills the fields back from the saved HTML. The HTML is found by fixed
 * markers such as "<div id=header>" and "<img id=imgN src=\"", so updateContent, onActivityResult
 * and onTaskComplete all depend on that markup.
 */
package com.midara.email.emails;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.midara.email.R;
import com.midara.email.classes.APIAsync;
import com.midara.email.classes.AsyncTaskCompleteListener;
import com.midara.email.classes.EmailApp;
import com.midara.email.classes.Utils;
import com.midara.email.media.ImageList_Activity;
import com.midara.email.media.VideoList_Activity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailCompose_Activity extends Activity implements AsyncTaskCompleteListener {

    /**
     * Private preferences; setEmailContent reads the "API_Token" entry from here for the template
     * list request.
     */
    SharedPreferences prefs;
    LinearLayout _llContent, _llHeader;
    EditText _txtHeader, _txtMessage;
    ScrollView _llScrollView;
    ImageView _imgLink;
    /**
     * ImageType names the slot that a picked image replaces. setTemplate sets it to a control type
     * such as "img2", and edit mode sets a bare digit such as "2"; onActivityResult strips "img",
     * so both name the same tag. ImageUrl is the last picked image, which onStart loads again.
     */
    String ImageType="", ImageUrl = "", VideoUrl = "";
    String linkText, linkURL;
    /**
     * 0 builds a new email from the intent's template JSON and 1 edits the email already held by
     * EmailApp.helper; any other value finds the views but loads nothing.
     */
    public int editFlag = 0;
    /**
     * Set by setEmailContent so that onTaskComplete, which runs after the request returns, can
     * find the matching template and put the saved HTML back.
     */
    String _emailID, _emailContent, _tid;
    Button _btnLink;

    /**
     * The image picker and the video picker both use SELECT_IMAGE, so onActivityResult handles
     * them alike and tells a video apart only by its "videoID" extra.
     */
    private static final int SELECT_IMAGE = 101, SELECT_LINK = 202;
    /**
     * Downloaded by fetchImages together with the template's own pictures, and shown in the image
     * slot until the user picks one.
     */
    private static final String PLACEHOLDER_IMAGE = "http://www.newsletter-host.example/images/iphone_dummy.gif";
    /** Template images by URL, filled by fetchImages off the UI thread and read by setTemplate. */
    final HashMap<String, Bitmap> templateImages = new HashMap<String, Bitmap>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.emailcompose_activity);
        setTitle(getString(R.string.email_compose));

        prefs = this.getSharedPreferences("com.midara.email",
                Context.MODE_PRIVATE);

        // Read once here; initRender branches on it, and setImage skips downsampling when it is
        // not 0.
        editFlag = getIntent().getIntExtra("editFlag", 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("EMAIl_COMPOSE", "On Start");

        // Views and template are rebuilt on each start, except when the back marker is
        // "back_emaillink" or "back_image". That way, coming back from the link or image screen
        // keeps the current state instead of applying the template again.
        if (EmailApp.helper.getBack() != null) {
            if (!EmailApp.helper.getBack().equals("back_emaillink")
                    && !EmailApp.helper.getBack().equals("back_image")) {
                initRender();
            }
        } else {
            initRender();
        }

        // Clearing the marker makes the next start render again, unless a result sets the marker
        // anew.
        EmailApp.helper.setBack("");

        // After an image pick ImageUrl is non-empty, so the chosen picture is downloaded into the
        // slot again; it stays set, so later starts load it too.
        if (ImageUrl.length() > 0) {
            setImage(ImageUrl, null);
        }
    }

    @Override
    protected void onPause() {
        Log.i("EMAIL_COMPOSE", "on pause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("EMAIL_COMPOSE", "on stop");
        super.onStop();
    }

    @Override
    protected void onResume() {
        Log.i("EMAIL_COMPOSE", "ON RESUME");
        super.onResume();

        // Refreshes the link button from EmailApp.helper's current link text, which updateContent
        // or the edit-mode load may have changed; _btnLink must already have been found by
        // initRender.
        setLink();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.compose_menu, menu);

        // getActionBar exists only from Honeycomb on, so older devices get no Up button.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // enable the Up button
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            // Up closes the screen without writing the header or message into the HTML.
            case android.R.id.home:
                finish();
                break;

            case R.id.action_next:
                // SaveEmail validates, writes the fields into the HTML, then opens the settings
                // screen.
                SaveEmail();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Only the two typed texts are kept across recreation; the template, picture and link live
        // in the views and in EmailApp.helper.
        outState.putSerializable("header", _txtHeader.getText().toString());
        outState.putSerializable("message", _txtMessage.getText().toString());

        super.onSaveInstanceState(outState);
        Log.i("", "Save Instance");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Uses the keys written by onSaveInstanceState; the platform calls this after onStart, so
        // the restored text replaces what the fields held after rendering.
        _txtHeader.setText(savedInstanceState.getString("header"));
        _txtMessage.setText(savedInstanceState.getString("message"));
    }

    public void Link_Click(View v) {

        Log.v("", "Link Clicked");

        // The link screen's result comes back to onActivityResult under SELECT_LINK, as a content
        // type and HTML for updateContent.
        Intent intentLink = new Intent(this, EmailLink_Activity.class);
        startActivityForResult(intentLink, SELECT_LINK);

    }

    public void ImageLink_Click(View v) {

        Log.v("", "Image Link Clicked " + ImageType);

        showOptionsDialog();

    }

    /**
     * Requires both fields to be non-empty; the first empty one is reported by a toast and nothing
     * is written.
     */
    private void SaveEmail() {

        if (_txtHeader.getText().length() == 0) {
            Utils.toastMessage(this, getString(R.string.enter_email_header));
            return;
        } else if (_txtMessage.getText().length() == 0) {
            Utils.toastMessage(this, getString(R.string.enter_email_content));
            return;
        }

        // Header goes in as type 1 and message as type 0. Each call reads and rewrites
        // EmailApp.helper's HTML, and both finish before the settings screen opens.
        updateContent(1, _txtHeader.getText().toString());
        updateContent(0, _txtMessage.getText().toString());

        Log.v("SAVE EMAIL", EmailApp.helper.getEmailContent());

        Intent intentEmailSettings = new Intent(this, MessageSettings_Activity.class);
        startActivity(intentEmailSettings);

    }

    private void showOptionsDialog() {

        // Position 0 opens the image list and position 1 the video list; this array's order must
        // match the switch below.
        final String[] items = {getString(R.string.image), getString(R.string.video)};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_image_video));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                switch (item) {
                    case 0:
                        dialog.cancel();
                        Intent imageIntent = new Intent(EmailCompose_Activity.this, ImageList_Activity.class);
                        imageIntent.putExtra("baseActivity", "EmailCompose");
                        startActivityForResult(imageIntent, SELECT_IMAGE);
                        break;

                    case 1:
                        dialog.cancel();
                        Intent videoIntent = new Intent(EmailCompose_Activity.this, VideoList_Activity.class);
                        videoIntent.putExtra("baseActivity", "EmailCompose");
                        startActivityForResult(videoIntent, SELECT_IMAGE);
                        break;

                    default:
                        dialog.cancel();
                        break;
                }

            }
        });
        AlertDialog optionsDialog = builder.create();
        optionsDialog.show();
    }

    /**
     * Loads imageURL over the network on a worker thread into _imgLink, downsampled in new mode,
     * and records it as the current image/video URL on the UI thread. On IOException the view and
     * the recorded URL are left unchanged. The activity argument is not read.
     */
    public void setImage(final String imageURL, Activity activity) {

        // The view size is read on the calling thread before the worker starts. If the view has
        // not been laid out yet, both sizes are 0, so in new mode any image of positive size gets
        // downsampled.
        final int cwidth = _imgLink.getWidth(), cheight = _imgLink.getHeight();
        new Thread(new Runnable() {
            public void run() {
        try {
            URL newurl = new URL(imageURL);
            // Load an image with the appropriate size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode is kept only for the size it leaves in options.outWidth and
            // outHeight. It uses up the stream, so a second connection is opened below for the
            // real decode.
            InputStream in = newurl.openConnection().getInputStream();
            BitmapFactory.decodeStream(in, null,
                    options);
            in.close();
            Log.v("",String.format(
                    "cur width = %d | cur height = %d | new width = %d | new height = %d",
                            cwidth, cheight, options.outWidth, options.outHeight));
            options.inSampleSize = 1;

                // Example in new mode: a 1200x800 picture and a 600x400 view give 3, since the
                // picture is larger on both sides. Then 1200 > 1000 raises the value to 4. An
                // 800x600 picture in the same view stays at 3. Edit mode always decodes at full
                // size.
                if (editFlag == 0) {
                    if ((options.outWidth > cwidth && options.outHeight > cheight)
                            || (options.outWidth > cheight && options.outHeight > cwidth)) {
                        options.inSampleSize = 3;
                    }
                    if (options.outWidth > 1000 || options.outHeight > 1000) {
                        options.inSampleSize = 4;
                    }
                } else {
                    options.inSampleSize = 1;
                }
            in = newurl.openConnection().getInputStream();
            // Decodes again with the sample size chosen above; a sample size of 4 yields about a
            // quarter of each side.
            final Bitmap bmp = BitmapFactory.decodeStream(in, null,
                    options);
            in.close();
            // ImageView changes must run on the UI thread; the URL is recorded in EmailApp.helper
            // only after the load got this far.
            runOnUiThread(new Runnable() {
                public void run() {
                    _imgLink.setImageBitmap(bmp);
                    EmailApp.helper.setCurrentImgVideoURL(imageURL);
                }
            });
        } catch (IOException e) {
            // A failed connection or read leaves the shown picture and the recorded URL unchanged;
            // the error is only printed.
            e.printStackTrace();
        }
            }
        }).start();
    }

    /**
     * Takes picker and link results. An image or video pick rewrites the matching <img> tag in the
     * email HTML; a link result goes through updateContent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.v("", "resultCode = " + resultCode + " requestCode = " + requestCode +
            " result ok = " + Activity.RESULT_OK);

        // A cancelled picker or link screen changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_IMAGE) {
                Log.v("", "previous intent data = " + data.getExtras().getString("imageURL"));
                // Kept in the field so that onStart downloads it into the slot.
                ImageUrl = data.getExtras().getString("imageURL");
                String VideoID = "";
                if (data.hasExtra("videoID")) {
                    VideoID = data.getExtras().getString("videoID");
                }

                if (VideoID.length() == 0) {
                    VideoID = "";
                }

                // Example: ImageType "img2" or "2" both give "2", so the tag searched for is <img
                // id=img2 src=".
                String imageName = ImageType.replace("img", "");
                String emailContent = EmailApp.helper.getEmailContent();

                Log.d("", "new email content(before img) = " + emailContent);

                // replace the whole tag of the selected image in the email HTML
                String imgTag = "<img id=img" + imageName + " src=\"";

                int imgstart = emailContent.indexOf(imgTag);
                // The tag ends at the first ">" after the src prefix, so the whole tag, including
                // any vid attribute, is replaced.
                int imgend = emailContent.indexOf(">", imgstart + imgTag.length());

                // The tag must be found after the first character of the HTML and must be closed;
                // otherwise the HTML is kept and only the view's picture changes.
                if (imgstart > 0 && imgend > 0) {

                    String imgsubStr = emailContent.substring(imgstart, imgend + 1);
                    // Example: <img id=img2 src="a.jpg" vid=""> becomes <img id=img2 src="b.jpg"
                    // vid="77"> for image b.jpg and video id 77, and a plain image pick writes
                    // vid="". String.replace swaps every identical copy of that tag text.
                    emailContent = emailContent.replace(
                            imgsubStr, String.format("<img id=img%s src=\"%s\" vid=\"%s\">",
                                    imageName, ImageUrl, VideoID));

                    Log.d("", "new email content(img) = " + emailContent);
                    EmailApp.helper.setEmailContent(emailContent);

                }
                // Marks the return, so onStart skips initRender and the template is not applied
                // over the current state.
                EmailApp.helper.setBack("back_image");

            } else if (requestCode == SELECT_LINK){
                // The type arrives as a string and must parse as an integer, or parseInt throws;
                // updateContent reads 2 as link, 1 as header and 0 as message.
                int type = Integer.parseInt(data.getExtras().getString("updateContentType"));
                String content = data.getExtras().getString("updateContentData");
                updateContent(type, content);
            }
        }
    }

    /**
     * Finds the views, then loads content by mode. New mode applies the intent's "templatedata"
     * JSON in two steps, and edit mode starts the template request. Exceptions from this setup are
     * swallowed.
     */
    private void initRender() {

        _llScrollView = (ScrollView) findViewById(R.id.llScrollContent);
        _llContent = (LinearLayout) findViewById(R.id.llContent);
        _llHeader = (LinearLayout) findViewById(R.id.llHeader);
        _txtHeader = (EditText) findViewById(R.id.etHeader);
        _txtMessage = (EditText) findViewById(R.id.etMessage);
        _imgLink = (ImageView) findViewById(R.id.imgLink);
        _btnLink = (Button) findViewById(R.id.btnLink);

        linkText = "";
        linkURL = "";

        try {
            final Intent intent = getIntent();
            Log.v("", "data >> " + intent.getStringExtra("templatedata"));

            // Both steps parse the same "templatedata" extra: once on the worker for image
            // downloads and once on the UI thread for setTemplate.
            if (editFlag == 0) {

                // The worker thread fetches the template's images while the progress dialog shows;
                // setTemplate then applies them on the UI thread.
                final ProgressDialog loadingDialog = ProgressDialog.show(
                        EmailCompose_Activity.this, "", "Loading...", true, false);
                new Thread(new Runnable() {
                    public void run() {

                        try {
                            Thread.sleep(100);
                            fetchImages(new JSONObject(intent.getStringExtra("templatedata")));
                            // setTemplate touches views, so it is posted to the UI thread, and it
                            // runs only after fetchImages has filled templateImages.
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    try {
                                        setTemplate(new JSONObject(intent.getStringExtra("templatedata")));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // The dialog closes even if setTemplate's JSON parse failed.
                                    loadingDialog.dismiss();
                                }
                            });
                        } catch (InterruptedException e) {
                            // If the template JSON fails to parse here, neither pictures nor
                            // template are applied and the exception is only printed.
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
            } else if (editFlag == 1) {
                // Edit mode only starts the request here; onTaskComplete fills the fields later.
                setEmailContent();
            }

        } catch (Exception e) {
        }

    }

    /**
     * Reads the template id from the stored HTML as the text between " tid=" and the next ">". For
     * example, ...<div tid=12>... gives "12". It then requests the template list, keeping what
     * onTaskComplete needs.
     */
    public void setEmailContent() {

        String emailContent = EmailApp.helper.getEmailContent();
        String emailId = EmailApp.helper.getEmailID();
        String tid = "0";

        Log.d("DEBUG-Compose", "current email id = " + emailId);
        Log.d("DEBUG-Compose", "current email content = " + emailContent);

        String searchStr = " tid=";

        int tidstart = emailContent.indexOf(searchStr);
        int tidend = emailContent.indexOf(">", tidstart + searchStr.length());

        Log.d("DEBUG-Compose", " ls = " + tidstart + " le = " + tidend);

        // A missing marker, or one at index 0, leaves tid as "0", so no request is made and the
        // fields stay empty.
        if (tidstart > 0 && tidend > 0) {
            tid = emailContent.substring(tidstart + searchStr.length(), tidend);
        }

        Log.d("DEBUG-Compose", " tid = " + tid);

        if (!tid.equals("0")) {

            // Kept for onTaskComplete, which needs the id to pick the template and the original
            // HTML to restore after setTemplate overwrites it.
            _tid = tid;
            _emailID = emailId;
            _emailContent = emailContent;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Requests up to 100 templates on page 1; a template outside that page is never
            // matched in onTaskComplete.
            nameValuePairs.add(new BasicNameValuePair("token", prefs.getString("API_Token", "")));
            nameValuePairs.add(new BasicNameValuePair("pageNumber", "1"));
            nameValuePairs.add(new BasicNameValuePair("pageSize", "100"));
            nameValuePairs.add(new BasicNameValuePair("language", "en"));
            // This activity is handed to APIAsync as the AsyncTaskCompleteListener whose
            // onTaskComplete takes the response.
            new APIAsync(this, "Loading...").execute(
                    "emailTemplateGetList1", nameValuePairs);

        }
    }

    public void setLink() {

        // The underline spans the whole current link text from EmailApp.helper.
        SpannableString footerlink = new SpannableString(EmailApp.helper.getCurrentLinkText());
        footerlink.setSpan(new UnderlineSpan(), 0, footerlink.length(), 0);
        _btnLink.setText(footerlink);
    }

    /**
     * Downloads a template's background, header and placeholder images into templateImages. Runs
     * on a worker thread, before setTemplate applies them; an image that fails to load is left
     * out.
     */
    private void fetchImages(JSONObject obj) {
        // optString gives an empty string for a missing key. Each address is tried on its own, so
        // one failed download does not stop the others.
        for (String address : new String[] {obj.optString("backgroundImage"), obj.optString("headerImage"), PLACEHOLDER_IMAGE}) {
            try {
                InputStream in = new URL(address).openConnection().getInputStream();
                // Keyed by the exact address string, which setTemplate uses to look up the same
                // bitmaps.
                templateImages.put(address, BitmapFactory.decodeStream(in));
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a template JSON object: backgrounds, padding, header height, colors and image
     * placeholder, whose images fetchImages has loaded. Stores its "content" HTML as the email
     * content. Any exception stops the rest, including that final store, and is only logged.
     */
    private void setTemplate(JSONObject obj) {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        try {

            String strBgImg = "", strHeaderImg = "", strBGImageColor = "", strTempName = "", content = "",
                    templateSource = "";

            int marginWidth = 20;
            // getString throws on a missing key; that jumps to the catch and skips everything
            // after it, including storing content.
            strBgImg = obj.getString("backgroundImage");
            strHeaderImg = obj.getString("headerImage");
            strBGImageColor = obj.getString("background");
            strTempName = obj.getString("template_name");
            content = obj.getString("content");
            templateSource = obj.getString("template_source");
            // Turns escaped quotes \" back into plain quotes, so the control list parses and the
            // HTML has normal attributes.
            templateSource = templateSource.replace("\\\"", "\"");
            content = content.replace("\\\"", "\"");
            Log.v("", "Template Name == " + strTempName);
            Log.v("", "bg image > " + strBgImg + " header img > " + strHeaderImg + " bg img color > "
                    + strBGImageColor);

            // A picture that failed in fetchImages is absent here and gives a null bitmap.
            Bitmap bmp = templateImages.get(strBgImg);
            BitmapDrawable background = new BitmapDrawable(getResources(), bmp);

            // setBackground exists only from Jelly Bean on; older releases use
            // setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                _llScrollView.setBackground(background);
            } else {
                _llScrollView.setBackgroundDrawable(background);
            }

            // custom image background color
            if (!strBGImageColor.equals("")) {
                _llScrollView.setBackgroundColor(Color.parseColor("#" + strBGImageColor));
            }

            // horizontal padding of the layout depends on the template
            int rlPadding = 0;
            // An empty name gets 10 pixels, unknown names keep 0, and the named ones take their
            // dimension resource.
            if (strTempName.equals("")) {
                rlPadding = 10;
            } else if (strTempName.equals("Stationery")) {
                rlPadding = 4;
            } else if (strTempName.equals("Cloud")) {
                rlPadding = (int) getResources().getDimension(R.dimen.cloud_padding);
            } else if (strTempName.equals("Single Image")) {
                rlPadding = (int) getResources().getDimension(R.dimen.singleimage_padding);
            } else if (strTempName.equals("Green")) {
                rlPadding = (int) getResources().getDimension(R.dimen.green_padding);
            } else if (strTempName.equals("Brown")) {
                rlPadding = (int) getResources().getDimension(R.dimen.brown_padding);
            } else if (strTempName.equals("Envelope")) {
                rlPadding = (int) getResources().getDimension(R.dimen.envelope_padding);
            }

            Log.v("", "cloud rlpadding = " + getResources().getString(R.dimen.cloud_padding));
            Log.v("", "single image rlpadding = " +
                    getResources().getString(R.dimen.singleimage_padding));
            Log.v("", "green rlpadding = " + getResources().getString(R.dimen.green_padding));
            Log.v("", "brown rlpadding = " + getResources().getString(R.dimen.brown_padding));

            _llScrollView.setPadding(rlPadding, 0, rlPadding, 0);

            Utils.getScreenSize(getApplicationContext());
            LinearLayout.LayoutParams params = null, paramsm = null;

            // The template source is a JSON list of controls, each with a type, a background
            // color, an optional text color and a box given as l, t, w and h strings.
            ArrayList<JSONObject> arrControls = Utils.parse_json(templateSource);

            int cLen = arrControls.size();
            // Every control writes to the same header, message, image and link views, so when
            // there are several controls the last one's values remain.
            for (int cCntr = 0; cCntr < cLen; cCntr++) {

                JSONObject objControl = arrControls.get(cCntr);
                Log.v("", "test data >> " + objControl.toString());

                String cType = objControl.getString("type");
                String cColor = objControl.getString("bgColor");
                String fColor = objControl.optString("color");
                // l, t and w are parsed, so a non-numeric value throws, but only h is used, for
                // the header height.
                float cX = Float.parseFloat(objControl.getString("l"));
                float cY = Float.parseFloat(objControl.getString("t"));
                float cW = Float.parseFloat(objControl.getString("w"));
                float cH = Float.parseFloat(objControl.getString("h"));

                Log.v("", "cx = " + cX + " cy = " + cY + " cw = " + cW + " ch = " + cH);
                Log.v("", "ctype = " + cType + " ccolor = " + cColor + " fcolor = " + fColor);

                // This offset is subtracted from the control height to give the header layout's
                // height.
                int diffHeight = 10;
                if (strTempName.equals("Single Image")) {
                     diffHeight = -20;
                } else if (strTempName.equals("Green")) {
                    diffHeight= 0;
                } else if (strTempName.equals("Simple 1")) {
                    diffHeight = 120;
                } else if (strTempName.equals("Flower")) {
                    diffHeight = 30;
                } else if (strTempName.equals("Envelope") && getResources().getDisplayMetrics().density == 1.5) {
                    diffHeight = 100;
                } else if (strTempName.equals("Envelope")) {
                    diffHeight = 60;
                } else if (strTempName.equals("Cloud")) {
                    diffHeight = 60;
                } else if (strTempName.equals("Plain Text")) {
                    diffHeight = 100;
                }

                // Screens of density 1.5 or less double the offset, except Envelope. Example:
                // Cloud on a 1.5 screen gives 120, so h 300 leaves a 180-pixel header. Single
                // Image on a 1.0 screen gives -40, so h 200 becomes 240.
                if (getResources().getDisplayMetrics().density <= 1.5 && !strTempName.equals("Envelope")) {
                    diffHeight = diffHeight * 2;
                }

                Log.v("", "density = " + getResources().getDisplayMetrics().density  + " diffheight = " + diffHeight);

                LinearLayout.LayoutParams paramslh = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, (int) cH - diffHeight);
                _llHeader.setLayoutParams(paramslh);

                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(marginWidth, marginWidth, marginWidth, marginWidth);
                _txtHeader.setLayoutParams(params);
                _txtHeader.setPadding(10, 10, 10, 10);

                // The color is either the word "white" or a hex code without "#"; Color.parseColor
                // throws on anything else, which ends in the outer catch.
                if (cColor.equals("white")) {
                    _txtHeader.setBackgroundColor(Color.WHITE);
                } else {
                    _txtHeader.setBackgroundColor(Color.parseColor("#" + cColor));
                }

                // A missing text color makes both fields black.
                if (fColor == null || fColor.length() == 0) {
                    _txtHeader.setTextColor(Color.BLACK);
                    _txtMessage.setTextColor(Color.BLACK);
                } else {
                    _txtHeader.setTextColor(Color.parseColor("#" + fColor));
                    _txtMessage.setTextColor(Color.parseColor("#" + fColor));
                }

                paramsm = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsm.setMargins(marginWidth, marginWidth, marginWidth, marginWidth);
                _txtMessage.setLayoutParams(paramsm);
                // The message has no background of its own, so the scroll view's template
                // background shows behind it.
                _txtMessage.setBackgroundColor(getResources().getColor(R.color.transparent));

                // An image control records its type in ImageType, which onActivityResult turns
                // into the tag id to replace, and shows the placeholder picture in the slot.
                if (cType.equals("img1") || cType.equals("img2")
                        || cType.equals("img3") || cType.equals("img4")) {

                    ImageType = cType;
                    _imgLink.setVisibility(View.VISIBLE);

                    params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 15, 10, 0);
                    _imgLink.setLayoutParams(params);
                    _imgLink.setScaleType(ImageView.ScaleType.FIT_XY);

                    bmp = templateImages.get(PLACEHOLDER_IMAGE);
                    Drawable placeholder = new BitmapDrawable(getResources(), bmp);

                    _imgLink.setImageDrawable(placeholder);

                    // Only img1 also tints the header area with the control's color; the header
                    // image set after the loop replaces that background.
                    if (cType.equals("img1")) {
                        _llHeader.setBackgroundColor(Color.parseColor("#" + cColor));
                    }

                } else if (cType.equals("text")) {
                    _imgLink.setVisibility(View.GONE);
                }

                _btnLink.setBackgroundColor(getResources().getColor(R.color.transparent));

                // Same underlined link text as setLink.
                SpannableString footerlink = new SpannableString(EmailApp.helper.getCurrentLinkText());
                footerlink.setSpan(new UnderlineSpan(), 0, footerlink.length(), 0);
                _btnLink.setText(footerlink);
            }

            bmp = templateImages.get(strHeaderImg);
            Drawable headerImage = new BitmapDrawable(getResources(), bmp);
            if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN){
                _llHeader.setBackground(headerImage);
            } else{
                _llHeader.setBackgroundDrawable(headerImage);
            }

            // The template's own HTML becomes the email content; in edit mode onTaskComplete
            // overwrites it right after with the saved HTML.
            EmailApp.helper.setEmailContent(content);
            Log.d("", "email content from EmailApp = " + EmailApp.helper.getEmailContent());

        } catch (Exception e) {
            Log.e("", "error >> " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Replaces the text between a <div id=...> marker and the next </div> in EmailApp.helper's
     * HTML, with newlines turned into <br/>. which 2 is link, 1 is header and 0 is message. For
     * example, <div id=header>Old</div> with "Hi\nthere" becomes <div
     * id=header>Hi<br/>there</div>. Any other value stores the HTML back unchanged.
     */
    public void updateContent(int which, String content) {

        Log.d("", "update content which = " + which +
               " content = " + content.replaceAll("(\r\n|\n)", "<br/>"));

        int linkstart, linkend, contentstart, contentend, headerstart, headerend;
        String newContent;
        String emailContent = EmailApp.helper.getEmailContent();

        Log.v("Email Content", "current email content = " + emailContent);

        if (which == 2) {
            String divStr = "<div id=link>";
            linkstart = emailContent.indexOf(divStr);
            linkend = emailContent.indexOf("</div>", linkstart + divStr.length());

            newContent = content.replaceAll("(\r\n|\n)", "<br/>");

            Log.d("", " ls = " + linkstart + " le = " + linkend);

            // The marker must appear after the first character and be closed; otherwise the HTML
            // is kept.
            if (linkstart > 0 && linkend > 0) {
                emailContent = emailContent.substring(0, linkstart + divStr.length()) +
                      newContent + emailContent.substring(linkend);

                Log.d("", "new email content = " + emailContent);
            }

            String strlinkhref = "href=\"";
            int cstart = newContent.indexOf(strlinkhref);
            if (cstart != -1) {
                newContent = newContent.substring(cstart + strlinkhref.length());
                // The address ends at the first quote followed by ">", so any attribute written
                // after href becomes part of the stored URL.
                cstart = newContent.indexOf("\">");
                String linkUrl = newContent.substring(0, cstart);
                newContent = newContent.substring(cstart);
                String linkText = newContent.substring("\">".length(), newContent.length())
                        .replace("</a>", "");

                EmailApp.helper.setCurrentLinkText(linkText);
                EmailApp.helper.setCurrentLinkURL(linkUrl);

                Log.d("", " linkUrl = " + linkUrl);
                Log.d("", " linkText = " + linkText);
            }

        } else if (which == 1) {

            String divStr = "<div id=header>";
            headerstart = emailContent.indexOf(divStr);
            headerend = emailContent.indexOf("</div>", headerstart + divStr.length());

            newContent = content.replaceAll("(\r\n|\n)", "<br/>");

            Log.d("", " ls = " + headerstart + " le = " + headerend);

            if (headerstart > 0 && headerend > 0) {
                emailContent = emailContent.substring(0, headerstart + divStr.length()) +
                        newContent + emailContent.substring(headerend);
            }

        } else if (which == 0) {

            String divStr = "<div id=content>";
            contentstart = emailContent.indexOf(divStr);
            contentend = emailContent.indexOf("</div>", contentstart + divStr.length());

            newContent = content.replaceAll("(\r\n|\n)", "<br/>");

            Log.d("", " ls = " + contentstart + " le = " + contentend);

            if (contentstart > 0 && contentend > 0) {
                emailContent = emailContent.substring(0, contentstart + divStr.length()) +
                     newContent + emailContent.substring(contentend);
            }

        }

        Log.d("", "new email content = " + emailContent);
        EmailApp.helper.setEmailContent(emailContent);
    }

    /**
     * Handles the template list requested by setEmailContent. A worker downloads the matching
     * template's pictures; then the UI thread applies the template, puts the saved HTML back and
     * refills header, message, image slot and link from it.
     */
    @Override
    public void onTaskComplete(final String response) {

        // A response containing a quote followed by "error", or an empty one, counts as failure
        // and nothing is loaded.
        if (response.contains("\"error") || response.length() == 0) {
            Utils.alertMsg(this, "", getString(R.string.error_fetching_data));
            return;
        }

        final String result = response;

        final ProgressDialog loadingDialog = ProgressDialog.show(
                EmailCompose_Activity.this, "", "Loading...", true, false);
        new Thread(new Runnable() {
            public void run() {

                try {
                    Thread.sleep(100);
                    // Every template whose id matches has its pictures downloaded before the UI
                    // step runs.
                    for (JSONObject objTemp : Utils.parse_json(result))
                        if (objTemp.optString("id").equals(_tid))
                            fetchImages(objTemp);
                    runOnUiThread(new Runnable() {
                        public void run() {

                            ArrayList<JSONObject> templatesArray = new ArrayList<JSONObject>();
                            JSONObject objTemp;

                            try {
                                templatesArray = Utils.parse_json(result);
                                int count = templatesArray.size();

                                for (int i = 0; i < count; i++) {
                                    objTemp = templatesArray.get(i);
                                    // The first matching template is applied; setting i to count
                                    // ends the loop.
                                    if (objTemp.getString("id").equals(_tid)) {
                                        setTemplate(objTemp);
                                        i = count;
                                    }
                                }

                                Log.d("", "edit mode Content >> " + _emailContent);

                                // Must come after setTemplate, which stores the template's own
                                // HTML; this puts the saved email back in its place.
                                EmailApp.helper.setEmailContent(_emailContent);

                                String _msgText = "";

                                String divStr = "<div id=content>";
                                int contentstart = _emailContent.indexOf(divStr);
                                int contentend = _emailContent.indexOf(
                                        "</div>", contentstart + divStr.length());

                                Log.d("", " ls = " + contentstart + " le = " + contentend);

                                if (contentstart > 0 && contentend > 0) {
                                    // The message field gets the div's inner text exactly as
                                    // stored in the HTML.
                                    _msgText = _emailContent.substring(contentstart + divStr.length(), contentend);
                                    _txtMessage.setText(_msgText);
                                }

                                divStr = "<div id=header>";
                                contentstart = _emailContent.indexOf(divStr);
                                contentend = _emailContent.indexOf(
                                        "</div>", contentstart + divStr.length());

                                Log.d("", " ls = " + contentstart + " le = " + contentend);

                                if (contentstart > 0 && contentend > 0) {
                                    String _headText = _emailContent.substring(contentstart + divStr.length(), contentend);
                                    _txtHeader.setText(_headText);
                                }

                                // Each slot's src runs to the next quote. Every slot found starts
                                // its own download into the same view and sets ImageType to its
                                // digit, so the last slot found decides which tag a later pick
                                // replaces.
                                divStr = "<img id=img1 src=\"";
                                contentstart = _emailContent.indexOf(divStr);
                                contentend = _emailContent.indexOf("\"", contentstart + divStr.length());

                                Log.d("", " ls = " + contentstart + " le = " + contentend);

                                String _imgUrl = "";
                                if (contentstart > 0 && contentend > 0) {
                                    _imgUrl = _emailContent.substring(contentstart + divStr.length(), contentend);
                                    Log.d("EDIT MODE", "Image Url >> " + _imgUrl);
                                    setImage(_imgUrl, EmailCompose_Activity.this);
                                    ImageType = "1";
                                }

                                divStr = "<img id=img2 src=\"";
                                contentstart = _emailContent.indexOf(divStr);
                                contentend = _emailContent.indexOf("\"", contentstart + divStr.length());

                                Log.d("", " ls = " + contentstart + " le = " + contentend);

                                if (contentstart > 0 && contentend > 0) {
                                    _imgUrl = _emailContent.substring(contentstart + divStr.length(), contentend);
                                    Log.d("EDIT MODE", "Image Url >> " + _imgUrl);
                                    setImage(_imgUrl, EmailCompose_Activity.this);
                                    ImageType = "2";
                                }

                                divStr = "<img id=img3 src=\"";
                                contentstart = _emailContent.indexOf(divStr);
                                contentend = _emailContent.indexOf("\"", contentstart + divStr.length());

                                Log.d("", " ls = " + contentstart + " le = " + contentend);

                                if (contentstart > 0 && contentend > 0) {
                                    _imgUrl = _emailContent.substring(contentstart + divStr.length(), contentend);
                                    Log.d("EDIT MODE", "Image Url >> " + _imgUrl);
                                    setImage(_imgUrl, EmailCompose_Activity.this);
                                    ImageType = "3";
                                }

                                divStr = "<img id=img4 src=\"";
                                contentstart = _emailContent.indexOf(divStr);
                                contentend = _emailContent.indexOf("\"", contentstart + divStr.length());

                                Log.d("", " ls = " + contentstart + " le = " + contentend);

                                if (contentstart > 0 && contentend > 0) {
                                    _imgUrl = _emailContent.substring(contentstart + divStr.length(), contentend);
                                    Log.d("EDIT MODE", "Image Url >> " + _imgUrl);
                                    setImage(_imgUrl, EmailCompose_Activity.this);
                                    ImageType = "4";
                                }

                                // A video reference is the id after "[VideoLink:" up to the next
                                // space. Its thumbnail address is built from the current client id
                                // and loaded into the slot, and ImageType goes back to "1".
                                divStr = "[VideoLink:";
                                contentstart = _emailContent.indexOf(divStr);
                                contentend = _emailContent.indexOf(" ", contentstart + divStr.length());

                                Log.d("", " ls = " + contentstart + " le = " + contentend);

                                String videoid;
                                if (contentstart > 0 && contentend > 0) {
                                    videoid = _emailContent.substring(contentstart + divStr.length(), contentend);
                                    _imgUrl = String.format(
                                            "http://images.newsletter-host.example/client%s/video_%s.jpg",
                                                EmailApp.helper.getCurrentClientID(), videoid);
                                    Log.d("EDIT MODE", "Video id >> " + videoid);
                                    Log.d("EDIT MODE", "Video img url >> " + _imgUrl);
                                    setImage(_imgUrl, EmailCompose_Activity.this);
                                    ImageType = "1";
                                }

                                divStr = "<div id=link>";
                                int linkstart = _emailContent.indexOf(divStr);
                                int linkend = _emailContent.indexOf(
                                        "</div>", linkstart + divStr.length());

                                Log.d("", " ls = " + linkstart + " le = " + linkend);

                                String linkContent = "";
                                if (linkstart > 0 && linkend > 0) {
                                    linkContent = _emailContent.substring(
                                        linkstart + divStr.length(), linkend);

                                    Log.d("", "link content = " + linkContent);
                                }

                                // Same href parsing as updateContent: it sets the current link in
                                // EmailApp.helper and refreshes the button. Without a link div,
                                // linkContent stays empty and nothing changes.
                                String strlinkhref = "href=\"";
                                int cstart = linkContent.indexOf(strlinkhref);
                                if (cstart != -1) {
                                    linkContent = linkContent.substring(cstart + strlinkhref.length());
                                    cstart = linkContent.indexOf("\">");
                                    String linkUrl = linkContent.substring(0, cstart);
                                    linkContent = linkContent.substring(cstart);
                                    String linkText = linkContent.substring("\">".length(), linkContent.length())
                                            .replace("</a>", "");

                                    EmailApp.helper.setCurrentLinkText(linkText);
                                    EmailApp.helper.setCurrentLinkURL(linkUrl);

                                    Log.d("", " link Url = " + EmailApp.helper.getCurrentLinkURL());
                                    Log.d("", " link Text = " + EmailApp.helper.getCurrentLinkText());
                                    setLink();
                                }

                                Log.d("EDIT MODE", "Message Text >> " + _msgText);

                            } catch (Exception ex) {
                                // Any parse or view error shows the fetch-error alert; the dialog
                                // is still dismissed below.
                                Utils.alertMsg(EmailCompose_Activity.this, "", getString(R.string.error_fetching_data));
                            }

                            loadingDialog.dismiss();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

}
