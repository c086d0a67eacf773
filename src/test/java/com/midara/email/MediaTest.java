/*
 * Tests the image and video libraries reached from the dashboard's third tab: paging, previews,
 * adding from the gallery, the camera or YouTube, and swipe to delete. Picked files are served
 * through PhoneData registered as the media store, so the app resolves a picked Uri to a file the
 * test wrote in a temporary folder. Server state after each change is read through api. newest
 * takes the last entry of a list call to inspect what was just stored.
 */
package com.midara.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.midara.email.media.ImageDetail_Activity;
import com.midara.email.media.ImageList_Activity;
import com.midara.email.media.VideoDescription_Activity;
import com.midara.email.media.VideoList_Activity;
import com.midara.email.media.WebContent_Activity;
import com.midara.email.media.YoutubeList_Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J20 and J21: the image and video libraries. */
public class MediaTest extends AppTest {

	/**
	 * Signs in, shows the dashboard's Tab3, taps the given button and returns the screen it
	 * starts.
	 */
	private <T extends Activity> T fromMediaTab(int button, Class<T> screen) {
		signIn();
		DashBoardActivity dashboard = open(DashBoardActivity.class);
		showTab(dashboard, "Tab3");
		click(dashboard, button);
		return next(dashboard, screen);
	}

	/** The gallery's answer: a media store row whose file the test wrote. */
	private Intent picked(String uri, File file) {
		// Registering PhoneData under the media store authority makes the app's query for this Uri
		// return the file's path.
		Robolectric.setupContentProvider(PhoneData.class, MediaStore.AUTHORITY);
		PhoneData.paths.put(Uri.parse(uri), file.getPath());
		return new Intent().setData(Uri.parse(uri));
	}

	/** The newest item of a list call. */
	private JSONObject newest(String method) throws Exception {
		// Asks for page 1 with page size 0 and takes the last element, which these tests treat as
		// the newest.
		JSONArray all = new JSONArray(api(method, "pageNumber", "1", "pageSize", "0"));
		return all.getJSONObject(all.length() - 1);
	}

	@Test
	public void imageLibraryPagesViewsAddsAndDeletes() throws Exception {
		final ImageList_Activity images = fromMediaTab(R.id.btnImageGallery, ImageList_Activity.class);
		waitFor(() -> text(images, R.id.tvHeader).length() > 0);
		// The usage header shows a figure with two decimals, below one, out of a limit of one.
		assertTrue(text(images, R.id.tvHeader).matches(string(R.string.you_are_using) + " 0\\.\\d\\d " + string(R.string.of) + " 1"));
		ListView list = (ListView) images.findViewById(R.id.lvImageList);
		// Six images at five a page.
		assertEquals("1 - 5 of 6", text(images, R.id.btnCurrentPage));
		assertEquals(Arrays.asList("240x160", "200x200", "320x180", "160x240", "300x200"), texts(list, R.id.tvLabel));
		assertTrue(texts(list, R.id.tvDetails).get(0).endsWith("KB"));

		click(row(list, 0));
		ImageDetail_Activity detail = next(images, ImageDetail_Activity.class);
		// The detail preview decodes the first image, and its pixel at (5, 5) must equal that ARGB
		// value.
		assertEquals(0xff8e44ad, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.imgPreview)).getDrawable()).getBitmap().getPixel(5, 5));

		File photo = tmp.newFile("garden.jpg");
		Bitmap big = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
		big.eraseColor(Color.GREEN);
		// A 1200 by 800 JPEG is written as the file the gallery returns.
		big.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(photo));
		menu(images, R.id.action_add);
		chooseItem(0);
		Intent gallery = shadowOf(images).getNextStartedActivity();
		shadowOf(images).receiveResult(gallery, Activity.RESULT_OK, picked("content://media/external/images/media/77", photo));
		settle();
		assertEquals("7", api("imageGetCount"));
		assertEquals("1 - 5 of 7", text(images, R.id.btnCurrentPage));
		JSONObject added = newest("imageGetList");
		// Stored images are 600 wide with their aspect kept, so 1200 by 800 halves to 600 by 400.
		assertEquals("600x400", added.getInt("width") + "x" + added.getInt("height"));

		menu(images, R.id.action_add);
		chooseItem(1);
		Intent camera = shadowOf(images).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap shot = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.BLUE);
		// The camera returns its bitmap in the data extra rather than as a file.
		shadowOf(images).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		settle();
		assertEquals("8", api("imageGetCount"));
		added = newest("imageGetList");
		// 160 by 120 scales by 3.75 to 600 by 450.
		assertEquals("600x450", added.getInt("width") + "x" + added.getInt("height"));

		View first = row(list, 0);
		swipe(first);
		click(first.findViewById(R.id.btnDelete));
		assertEquals(string(R.string.are_you_sure_image_list), alertMessage());
		confirm();
		assertEquals("7", api("imageGetCount"));
		// Deleting the first image moves the old second one, 200x200, to the top, and the count
		// goes from 8 to 7.
		assertEquals("200x200", texts(list, R.id.tvLabel).get(0));

		// Deleting the last image of the last page shows the page before it.
		click(images, R.id.btnNextPage);
		// Seven images at five a page leave two on page two; deleting row 0 twice empties it, and
		// the list returns to page one with five.
		for (int left = 2; left > 0; left--) {
			View last = row(list, 0);
			swipe(last);
			click(last.findViewById(R.id.btnDelete));
			confirm();
		}
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void videoLibraryPagesPlaysAddsFromYouTubeAndDeletes() throws Exception {
		final VideoList_Activity videos = fromMediaTab(R.id.btnVideoGallery, VideoList_Activity.class);
		final ListView list = (ListView) videos.findViewById(R.id.lvImageList);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("1 - 10 of 11", text(videos, R.id.btnCurrentPage));
		assertEquals("Spring sale", texts(list, R.id.tvLabel).get(0));
		// Thumbnails load in the background; waiting for row 0's thumbnail keeps later checks from
		// racing it.
		waitFor(() -> ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imgPreview)).getDrawable() != null);

		click(row(list, 0));
		WebContent_Activity player = next(videos, WebContent_Activity.class);
		// The player loads HTML that embeds the video's code with fs=0.
		assertTrue(shadowOf((WebView) player.findViewById(R.id.wvWebContent)).getLastLoadDataWithBaseURL().data
				.contains("src=\"http://www.youtube.com/embed/vid00000001?fs=0\""));

		menu(videos, R.id.action_add);
		chooseItem(0);
		YoutubeList_Activity youtube = next(videos, YoutubeList_Activity.class);
		// lastIntent is kept so that the YouTube screen's result can be handed back as the answer
		// to this request.
		Intent request = lastIntent;
		ListView clips = (ListView) youtube.findViewById(R.id.lvYTList);
		assertEquals(Arrays.asList("Unboxing the spring line", "A tour of the shop"), texts(clips, R.id.tvLabel));
		tapItem(clips, 1);
		next(youtube, WebContent_Activity.class);
		menu(youtube, R.id.action_add);
		// Adding asks for confirmation before the clip is inserted.
		assertEquals(string(R.string.insert_video_msg), alertMessage());
		confirm();
		returnResult(videos, request, youtube);
		assertEquals("1 - 10 of 12", text(videos, R.id.btnCurrentPage));
		click(videos, R.id.btnNextPage);
		// Twelve videos at ten a page: page two holds the new clip, A tour of the shop, after Shop
		// tour.
		assertEquals(Arrays.asList("Shop tour", "A tour of the shop"), texts(list, R.id.tvLabel));

		View tour = row(list, 1);
		swipe(tour);
		click(tour.findViewById(R.id.btnDelete));
		confirm();
		assertEquals("11", api("videoGetCount"));

		// Deleting the last video of the last page shows the page before it.
		View shopTour = row(list, 0);
		swipe(shopTour);
		click(shopTour.findViewById(R.id.btnDelete));
		confirm();
		// Shop tour was the only row left on page two, so deleting it leaves ten videos on a
		// single page.
		assertEquals(10, list.getAdapter().getCount());
	}

	@Test
	public void aVideoFromTheGalleryIsUploadedWithTitleAndDescription() throws Exception {
		VideoList_Activity videos = fromMediaTab(R.id.btnVideoGallery, VideoList_Activity.class);
		File clip = tmp.newFile("clip.mp4");
		// The file's bytes only need to exist; they are not a real video.
		Files.write(clip.toPath(), "a short clip".getBytes("UTF-8"));
		menu(videos, R.id.action_add);
		chooseItem(1);
		Intent gallery = shadowOf(videos).getNextStartedActivity();
		shadowOf(videos).receiveResult(gallery, Activity.RESULT_OK, picked("content://media/external/video/media/9", clip));
		VideoDescription_Activity describe = next(videos, VideoDescription_Activity.class);
		Intent request = lastIntent;
		click(describe, R.id.btnSave);
		// Save checks the title before the description, one alert at a time.
		assertEquals(string(R.string.enter_title), alertMessage());
		type(describe, R.id.etTitle, "Rose pruning");
		click(describe, R.id.btnSave);
		assertEquals(string(R.string.enter_description), alertMessage());
		type(describe, R.id.etDescription, "How we prune roses");
		click(describe, R.id.btnSave);
		returnResult(videos, request, describe);
		// Eleven videos become twelve.
		assertEquals("12", api("videoGetCount"));
		assertEquals("Rose pruning", newest("videoGetList").getString("video_name"));
	}

	@Test
	public void videoLibraryHandsAVideoToTheComposer() {
		signIn();
		VideoList_Activity videos = open(VideoList_Activity.class, new Intent(RuntimeEnvironment.getApplication(),
				VideoList_Activity.class).putExtra("baseActivity", "EmailCompose"));
		click(row((ListView) videos.findViewById(R.id.lvImageList), 2));
		// Row 2 is video 602, and its thumbnail URL comes back as imageURL.
		assertEquals("602", shadowOf(videos).getResultIntent().getStringExtra("videoID"));
		assertEquals("http://images.newsletter-host.example/client4711/video_602.jpg",
				shadowOf(videos).getResultIntent().getStringExtra("imageURL"));
	}
}
