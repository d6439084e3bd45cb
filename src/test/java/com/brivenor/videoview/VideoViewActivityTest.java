package com.brivenor.videoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivenor.R;
import com.brivenor.stubs.StandInMediaStore;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The application's latest popup window, read as a list: first the menu, then the target list
   * that the menu opens.
   */
  private static ListView latestPopupList() {
    return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
  }

  /**
   * Builds the row at the given position, clicks it and returns its label.
   */
  private static String click(ListView list, int position) {
    View row = list.getAdapter().getView(position, null, list);
    list.performItemClick(row, position, 0);
    return ((TextView) row.findViewById(R.id.label)).getText().toString();
  }

  @Test
  public void playsTheVideoAndItsMenuSharesIt() throws Exception {
    StandInMediaStore.install();
    ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    ComponentName target = new ComponentName("org.example.share", "org.example.share.ShareActivity");
    // The label set here is what the target row must show.
    packageManager.addActivityIfNotPresent(target).nonLocalizedLabel = "Share here";
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addDataType("video/*");
    packageManager.addIntentFilterForActivity(target, filter);

    File video = tmp.newFile("clip.mp4");
    Uri uri = Uri.fromFile(video);
    VideoViewActivity activity = Robolectric.buildActivity(VideoViewActivity.class,
        new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    ShadowVideoView player = shadowOf((VideoView) activity.findViewById(R.id.myvideoview));
    assertEquals(uri.toString(), player.getVideoURIString());
    // START means the view was told to play.
    assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

    // Only the key-down event is sent, and it is enough to open the menu popup.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    assertEquals(activity.getString(R.string.export_menu_item), click(latestPopupList(), 0));
    ListView targets = latestPopupList();
    // Exactly one target: the activity registered above.
    assertEquals(1, targets.getCount());
    assertEquals("Share here", click(targets, 0));

    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("video/mp4", sent.getType());
    assertEquals(target, sent.getComponent());
    // the media library's row of the video
    Uri row = sent.getParcelableExtra(Intent.EXTRA_STREAM);
    // EXTRA_STREAM is the external video table URI with an id appended.
    assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(row));
    // Querying that row returns the temp file's path in the data column.
    try (Cursor cursor = activity.getContentResolver().query(row, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals(video.getPath(), cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
    }
  }
}
