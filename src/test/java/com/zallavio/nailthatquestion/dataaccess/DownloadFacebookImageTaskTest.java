/*
 * Checks loading Facebook profile pictures into an ImageView through DownloadFacebookImageTask
 * with a file cache. A real picture is shown and written to one file whose name starts with
 * cached_image_. A later load of the same URL is served from that file, while a silhouette or a
 * download that breaks off shows nothing and writes no file. Since the task runs in the
 * background, the tests wait either for a bitmap to appear or for the task to reach FINISHED.
 */
package com.zallavio.nailthatquestion.dataaccess;

import static com.zallavio.nailthatquestion.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.ImageView;

import com.zallavio.nailthatquestion.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadFacebookImageTaskTest {
	private File[] cached(File dir) {
		// Counts only the picture cache files, so other files in the activity's cache directory
		// don't change the counts.
		return dir.listFiles((d, name) -> name.startsWith("cached_image_"));
	}

	private static android.graphics.Bitmap bitmap(ImageView image) {
		// Returns null while the view has no drawable. Otherwise it assumes the drawable is a
		// BitmapDrawable.
		return image.getDrawable() == null ? null : ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@Test
	public void pictureIsLoadedAndCachedAndSilhouetteIsNot() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		File cacheDir = activity.getCacheDir();
		String base = StandInServer.start().baseUrl;

		ImageView image = new ImageView(activity);
		DownloadFacebookImageTask task = new DownloadFacebookImageTask(image, cacheDir);
		// The URL asks for the square picture with redirect=false, for user 2001 on the local
		// server.
		task.execute(base + "2001/picture?type=square&redirect=false");
		waitUntil(() -> bitmap(image) != null);
		assertEquals(1, cached(cacheDir).length);

		// Asked now, the server would give no picture: the second load comes from the cache.
		StandInServer.start().graphData().getJSONArray("silhouettes").put("2001");
		ImageView again = new ImageView(activity);
		new DownloadFacebookImageTask(again, cacheDir).execute(base + "2001/picture?type=square&redirect=false");
		waitUntil(() -> bitmap(again) != null);

		ImageView silhouette = new ImageView(activity);
		DownloadFacebookImageTask silhouetteTask = new DownloadFacebookImageTask(silhouette, cacheDir);
		silhouetteTask.execute(base + "2004/picture?type=square&redirect=false");
		// With no bitmap to wait for, the test waits until the task has finished before checking
		// that nothing was shown.
		waitUntil(() -> silhouetteTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertNull(bitmap(silhouette));
		// The count is still 1, so neither the silhouette nor the second load of 2001 added a
		// cache file.
		assertEquals(1, cached(cacheDir).length);
	}

	@Test
	public void pictureThatBreaksOffIsNotCached() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ImageView image = new ImageView(activity);
		DownloadFacebookImageTask task = new DownloadFacebookImageTask(image, activity.getCacheDir());
		task.execute(TestApp.breakingServer() + "picture");
		waitUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
		// A response that breaks off mid-download shows no picture and leaves no cache file.
		assertNull(bitmap(image));
		assertEquals(0, cached(activity.getCacheDir()).length);
	}
}
