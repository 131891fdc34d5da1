/*
 * Starts the messaging service with push data in its intent and checks both outcomes. A push with
 * text posts one notification per push, and each opens LoadingActivity. A push with empty text
 * starts DataService, which refreshes and stores the news and images without opening any screen.
 */
package at.rma.digital.Bezirkszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import at.rma.digital.Bezirkszeitung.rest.Day;
import at.rma.digital.Bezirkszeitung.rest.NewsResponse;
import at.rma.digital.Bezirkszeitung.service.BezirkszeitungFirebaseMessagingService;
import at.rma.digital.Bezirkszeitung.service.DataService;

import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Pushes reach the messaging service as the push service starts it.
 */
public class PushTest extends AppTest {

  @Test
  public void pushesWithTextShowNotificationsThatEachOpenTheApp() throws Exception {
    push(new Intent().putExtra("text", "Hochwasser im Bezirk"));
    Thread.sleep(1100); // the notification id counts seconds
    push(new Intent().putExtra("text", "Straßensperre"));

    // Order is not relied on. The texts are compared as a set, and two entries show that the two
    // pushes got different notification ids.
    List<Notification> notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
    Set<String> texts = new HashSet<String>();
    for (Notification notification : notifications) {
      String text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
      texts.add(text);
      assertEquals(context().getString(R.string.app_name), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
      assertEquals(text, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
      assertEquals(context().getColor(R.color.bzGreen), notification.color);
      assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
      // Sending the content intent starts LoadingActivity, the app's normal entry.
      notification.contentIntent.send();
      assertEquals(LoadingActivity.class.getName(),
          shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
    assertEquals(new HashSet<String>(Arrays.asList("Hochwasser im Bezirk", "Straßensperre")), texts);
    // Pushes with text start no DataService.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  @Test
  public void pushWithoutTextRefreshesTheStoredNewsInTheBackground() throws Exception {
    // An empty text counts as no text.
    push(new Intent().putExtra("text", ""));
    Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(DataService.class.getName(), refresh.getComponent().getClassName());

    // The service is driven with the very intent the push produced.
    Robolectric.buildService(DataService.class, refresh).create().startCommand(0, 1);
    // Nothing was stored before this push, so any value means the refresh stored its answer.
    await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return App.getPref(App.KEY_DATA) != null;
      }
    });

    Day day = new Gson().fromJson(App.getPref(App.KEY_DATA), NewsResponse.class).getDays().get(0);
    // Item 1 of the first article is an image. Its src is now a file path in a folder named by the
    // day's item_id.
    File image = new File(day.getDays_items().get(0).getItems_items().get(1).getSrc());
    assertEquals(String.valueOf(day.getItem_id()), image.getParentFile().getName());
    assertTrue(image.isFile());
    // The background refresh opens no screen.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  private static void push(Intent data) {
    Robolectric.buildService(BezirkszeitungFirebaseMessagingService.class, data).create().startCommand(0, 1);
  }
}
