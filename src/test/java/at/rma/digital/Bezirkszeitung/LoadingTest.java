package at.rma.digital.Bezirkszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import at.rma.digital.Bezirkszeitung.rest.DayItem;
import at.rma.digital.Bezirkszeitung.rest.Item;
import at.rma.digital.Bezirkszeitung.rest.NewsResponse;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoadingTest extends AppTest {

  @Test
  public void firstStartOnlineSavesTheImagesStoresTheNewsAndOpensMain() throws Exception {
    File pictures = new File(context().getCacheDir(), "pictures");
    assertTrue(new File(pictures, "20000101").mkdirs());

    Robolectric.buildActivity(LoadingActivity.class).setup();
    Intent main = nextStartedActivity();

    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    NewsResponse stored = new Gson().fromJson(App.getPref(App.KEY_DATA), NewsResponse.class);
    String day = String.valueOf(stored.getDays().get(0).getItem_id());
    int images = 0;
    for (DayItem article : stored.getDays().get(0).getDays_items()) {
      for (Item item : article.getItems_items()) {
        if (item.getSrc() != null) {
          assertEquals(new File(new File(pictures, day), String.valueOf(item.getItem_id())).getAbsolutePath(), item.getSrc());
          byte[] header = new byte[4];
          new FileInputStream(item.getSrc()).read(header);
          assertEquals("\u0089PNG", new String(header, "ISO-8859-1"));
          images++;
        }
      }
    }
    assertEquals(4, images);
    assertEquals(1, pictures.list().length);
  }
}
