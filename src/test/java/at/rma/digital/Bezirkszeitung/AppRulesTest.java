/*
 * Checks App's date and emptiness rules directly, with no server: which news day a clock time
 * falls on, whether stored news still count as today's, and which parsed answers count as empty.
 */
package at.rma.digital.Bezirkszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import at.rma.digital.Bezirkszeitung.rest.NewsResponse;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that decide which day's news the app loads and whether an answer holds any.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

  @Test
  public void theNewsDaySwitchesAtSevenInVienna() throws Exception {
    SimpleDateFormat vienna = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    vienna.setTimeZone(TimeZone.getTimeZone("Europe/Vienna"));

    // SystemClock sets the clock these date rules follow. One minute before 07:00 Vienna time on
    // the first of a month still gives the last day of the month before, and 07:00 gives the
    // first.
    SystemClock.setCurrentTimeMillis(vienna.parse("2026-03-01 06:59").getTime());
    assertEquals("28.02.2026", App.getCurrentDate());
    SystemClock.setCurrentTimeMillis(vienna.parse("2026-03-01 07:00").getTime());
    assertEquals("01.03.2026", App.getCurrentDate());
  }

  @Test
  public void storedNewsAreTodaysFromSevenOnUntilSevenTheNextMorning() throws Exception {
    // The first argument is the stored edition's time, the second now. An 08:00 edition counts
    // from 07:00 that day until 07:00 the next day, so 06:00 that morning falls before it and
    // 07:00 the next morning after it. An edition from a week or a month before fails even on the
    // same day of the month.
    assertTrue(App.checkCurrentDate(at("2026-12-16 08:00"), at("2026-12-16 12:00")));
    assertFalse(App.checkCurrentDate(at("2026-12-16 08:00"), at("2026-12-16 06:00")));
    assertTrue(App.checkCurrentDate(at("2026-12-16 08:00"), at("2026-12-17 06:00")));
    assertFalse(App.checkCurrentDate(at("2026-12-16 08:00"), at("2026-12-17 07:00")));
    assertFalse(App.checkCurrentDate(at("2026-12-09 08:00"), at("2026-12-16 12:00")));
    assertFalse(App.checkCurrentDate(at("2026-11-16 08:00"), at("2026-12-16 12:00")));
  }

  @Test
  public void anAnswerIsEmptyUnlessItsFirstDayHasArticles() {
    // These are all empty: a null answer, a missing or empty days list, and a first day without
    // articles even when a later day has some. One article with no fields set is enough to make an
    // answer non-empty.
    assertTrue(App.isEmptyResponse(null));
    assertTrue(App.isEmptyResponse(news("{}")));
    assertTrue(App.isEmptyResponse(news("{\"days\":[]}")));
    assertTrue(App.isEmptyResponse(news("{\"days\":[{\"days_items\":[]}, {\"days_items\":[{}]}]}")));
    assertFalse(App.isEmptyResponse(news("{\"days\":[{\"days_items\":[{}]}]}")));
  }

  /**
   * Parses in the JVM's default zone, not in the Vienna zone used above.
   */
  private static Date at(String time) throws Exception {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time);
  }

  private static NewsResponse news(String json) {
    return new Gson().fromJson(json, NewsResponse.class);
  }
}
