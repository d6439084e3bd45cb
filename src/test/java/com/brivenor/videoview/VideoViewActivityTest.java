package com.brivenor.videoview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivenor.R;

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

  /** The media library: it knows every file as row 7, and scanning a file gives that row. */
  public static class MediaLibrary extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
      cursor.addRow(new Object[] {7L, args[0]});
      return cursor;
    }
    @Override public Bundle call(String method, String arg, Bundle extras) {
      Bundle out = new Bundle();
      out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), "7"));
      return out;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  private static ListView latestPopupList() {
    return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
  }

  private static String click(ListView list, int position) {
    View row = list.getAdapter().getView(position, null, list);
    list.performItemClick(row, position, 0);
    return ((TextView) row.findViewById(R.id.label)).getText().toString();
  }

  @Test
  public void playsTheVideoAndItsMenuSharesIt() throws Exception {
    Robolectric.buildContentProvider(MediaLibrary.class).create(MediaStore.AUTHORITY);
    ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    ComponentName target = new ComponentName("org.example.share", "org.example.share.ShareActivity");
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
    assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    assertEquals(activity.getString(R.string.export_menu_item), click(latestPopupList(), 0));
    ListView targets = latestPopupList();
    assertEquals(1, targets.getCount());
    assertEquals("Share here", click(targets, 0));

    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("video/mp4", sent.getType());
    assertEquals(target, sent.getComponent());
    assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7"),
        sent.getParcelableExtra(Intent.EXTRA_STREAM));
  }
}
