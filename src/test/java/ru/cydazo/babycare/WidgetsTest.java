/*
 * Robolectric tests of the three home-screen widgets, driven through AppHost. Before each test a
 * fixed snapshot is stored under bc_widget_snapshot and one widget of each kind is placed. The
 * tests then read the drawn texts, tap views, and check what lands in bc_widget_pending, which
 * toasts appear and which activity starts. Replacing the snapshot and calling WidgetData.updateAll
 * shows the widgets redrawing from new data, with entries already queued by taps still counted on
 * top.
 */
package ru.cydazo.babycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Widget ids from AppHost.placeWidget, one per kind, renewed before each test and passed back
     * to AppHost to reach that widget's views.
     */
    private int actions;
    private int hybrid;
    private int stats;

    @Before
    public void placeWidgets() {
        // With lastFeedAtUtc at AppHost.inMinutes(-90.5), the tests expect 1 ч 30 мин, so the half
        // minute is dropped. sleepTodayMin 75 gives 1 ч 15 мин, and awakeTodayMin 120 gives 2 ч
        // with no minutes part.
        AppHost.storage("bc_widget_snapshot", "{\"babyName\":\"Маша\",\"feed\":2,\"pee\":1,\"poop\":0,"
                + "\"sleeping\":false,\"sleepTodayMin\":75,\"awakeTodayMin\":120,\"lastFeedAtUtc\":\""
                + AppHost.inMinutes(-90.5) + "\"}");
        actions = AppHost.placeWidget(ActionsWidget.class, R.layout.widget_actions);
        hybrid = AppHost.placeWidget(HybridWidget.class, R.layout.widget_hybrid);
        stats = AppHost.placeWidget(StatsWidget.class, R.layout.widget_stats);
    }

    /**
     * Takes the next recorded activity start from Robolectric's shadow of the application, so a
     * second call gives null after a single start.
     */
    private static Intent nextStartedActivity() {
        return shadowOf((Application) AppHost.context()).getNextStartedActivity();
    }

    @Test
    public void actionsWidgetTapQueuesEntryToastsAndRedrawsAllWidgets() throws Exception {
        AppHost.widgetView(actions, R.id.wa_pee).performClick();
        AppHost.idle();
        // The tap should queue exactly one entry, of type pee. The other widgets count it on top
        // of the snapshot: pee 1 plus one queued gives 2 on both.
        JSONArray pending = new JSONArray(AppHost.storage("bc_widget_pending"));
        assertEquals(1, pending.length());
        assertEquals("pee", pending.getJSONObject(0).getString("type"));
        assertEquals("Записано: Пописали", ShadowToast.getTextOfLatestToast());
        assertEquals("Пи-пи 2", AppHost.widgetText(hybrid, R.id.wt_pee));
        assertEquals("2", AppHost.widgetText(stats, R.id.wt_pee));

        AppHost.widgetView(actions, R.id.wa_sleep).performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // A log broadcast without a type changes nothing.
        AppHost.context().sendBroadcast(new Intent(AppHost.context(), ActionsWidget.class)
                .setAction("ru.cydazo.babycare.WIDGET_LOG"));
        AppHost.idle();
        assertEquals(pending.toString(), AppHost.storage("bc_widget_pending"));
        // Still one toast, so the sleep tap opens MainActivity without a toast and the untyped
        // broadcast adds none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Пи-пи 2", AppHost.widgetText(hybrid, R.id.wt_pee));
    }

    @Test
    public void hybridWidgetShowsNameCountersStatusLineAndLogs() {
        assertEquals("Маша", AppHost.widgetText(hybrid, R.id.wt_title));
        assertEquals("Еда 2", AppHost.widgetText(hybrid, R.id.wt_feed));
        assertEquals("Ка-ка 0", AppHost.widgetText(hybrid, R.id.wt_poop));
        assertEquals("кормили 1 ч 30 мин назад · сон 1 ч 15 мин", AppHost.widgetText(hybrid, R.id.wt_footer));

        AppHost.widgetView(hybrid, R.id.wa_feed).performClick();
        AppHost.idle();
        assertEquals("Записано: Покушали", ShadowToast.getTextOfLatestToast());
        assertEquals("Еда 3", AppHost.widgetText(hybrid, R.id.wt_feed));
        assertEquals("кормили только что · сон 1 ч 15 мин", AppHost.widgetText(hybrid, R.id.wt_footer));

        // This snapshot has no babyName and no feed count. The title falls back to Малыш, and the
        // feed counter is 0 plus the feed queued by the earlier tap, giving Еда 1. sleepTodayMin
        // 63 gives 1 ч 3 мин, and sleeping replaces the last-feed part of the footer.
        AppHost.storage("bc_widget_snapshot", "{\"sleeping\":true,\"sleepTodayMin\":63}");
        WidgetData.updateAll(AppHost.context());
        AppHost.idle();
        assertEquals("Малыш", AppHost.widgetText(hybrid, R.id.wt_title));
        assertEquals("малыш спит · сон 1 ч 3 мин", AppHost.widgetText(hybrid, R.id.wt_footer));
        assertEquals("Еда 1", AppHost.widgetText(hybrid, R.id.wt_feed));
    }

    @Test
    public void statsWidgetShowsTodayAndOpensApp() {
        assertEquals("Маша · сегодня", AppHost.widgetText(stats, R.id.wt_title));
        assertEquals("2", AppHost.widgetText(stats, R.id.wt_feed));
        assertEquals("1", AppHost.widgetText(stats, R.id.wt_pee));
        assertEquals("0", AppHost.widgetText(stats, R.id.wt_poop));
        assertEquals("1 ч 15 мин", AppHost.widgetText(stats, R.id.wt_sleep));
        assertEquals("Кормили 1 ч 30 мин назад · бодрств 2 ч", AppHost.widgetText(stats, R.id.wt_footer));

        // Under an hour the sleep time has no hours part, so 40 gives сон 40 мин.
        AppHost.storage("bc_widget_snapshot", "{\"babyName\":\"Маша\",\"sleeping\":true,\"sleepTodayMin\":40}");
        WidgetData.updateAll(AppHost.context());
        AppHost.idle();
        assertEquals("Малыш спит · сон 40 мин", AppHost.widgetText(stats, R.id.wt_footer));

        AppHost.widgetView(stats, R.id.w_root).performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertNull(nextStartedActivity());
    }
}
