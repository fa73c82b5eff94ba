/*
 * Robolectric tests of the main screen's tiles: the lesson tile first, then the stored link menus
 * with their Base64 icons. Link tiles and help open through a Custom Tab when
 * installCustomTabsBrowser has registered a browser that offers one. Without it, a confirmation
 * dialog leads to a plain ACTION_VIEW intent, and with Robolectric's activity checking on, an
 * intent nothing can handle ends in an error dialog. tap presses a tile, runs the looper and skips
 * the unrelated intents the lesson screen starts, then returns what the tap opened.
 */
package jp.belnonex.campuseme.tokoha.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import jp.belnonex.campuseme.tokoha.AppTestSupport;
import jp.belnonex.campuseme.tokoha.Model.LinkMenuModel;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.activity.LessonActionActivity;
import jp.belnonex.campuseme.tokoha.activity.MainActivity;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;

/** The main screen's tiles, links (Custom Tab or browser), lesson tile and help. */
public class MainScreenJobsTest extends AppTestSupport {

    /**
     * Package of the fake browser. It names both registered components, and tests expect it as the
     * package of the launched Custom Tab intents.
     */
    private static final String BROWSER = "com.example.browser";

    private MainActivity openMain() throws Exception {
        // logIn returns the intent for the main screen after logging in as s0001.
        return Robolectric.buildActivity(MainActivity.class, logIn("s0001", "pass0001")).setup().get();
    }

    /** The tiles in screen order (two per row). */
    private static List<View> tiles(MainActivity main) {
        // Reads the table row by row and left to right, so index 0 is the lesson tile and the link
        // tiles follow in screen order.
        List<View> tiles = new ArrayList<>();
        TableLayout table = main.findViewById(R.id.table_layout);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                tiles.add(row.getChildAt(c));
            }
        }
        return tiles;
    }

    private static String title(View tile) {
        return ((TextView) tile.findViewById(R.id.menu_button_text)).getText().toString();
    }

    /** Taps a tile's button and lets the "showWeb" broadcast reach the screen's receiver. */
    private static Intent tap(MainActivity main, View tile) {
        tile.findViewById(R.id.menu_button).performClick();
        // The tile posts a "showWeb" broadcast; idling the main looper delivers it before the
        // started intents are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next;
        // Custom Tab and browser intents have ACTION_VIEW and no component, while screen intents
        // have a component. Other intents are skipped. A null result means nothing was started.
        while ((next = nextStarted(main)) != null && next.getComponent() == null
                && !Intent.ACTION_VIEW.equals(next.getAction())) {
            // the permission request that the beacon screen starts on creation
        }
        return next;
    }

    /** A browser that offers Custom Tabs, as the device's package manager would report it. */
    private static void installCustomTabsBrowser() {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ResolveInfo activity = new ResolveInfo();
        activity.activityInfo = new ActivityInfo();
        activity.activityInfo.packageName = BROWSER;
        activity.activityInfo.name = BROWSER + ".Browser";
        // The browser answers a plain http VIEW intent, and the Custom Tabs connection service is
        // offered in the same package. Custom Tabs support is looked up through both.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), activity);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = BROWSER;
        service.serviceInfo.name = BROWSER + ".TabsService";
        pm.addResolveInfoForIntent(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(BROWSER), service);
    }

    @Test
    public void mainScreenShowsTilesAndOpensLinksLessonAndHelp() throws Exception {
        installCustomTabsBrowser();
        MainActivity main = openMain();
        List<View> tiles = tiles(main);
        // the lesson tile, then group 10's link menu by sortNo with their Base64 icons; no filler for an even count
        assertEquals(4, tiles.size());
        assertEquals(main.getString(R.string.menu_lesson_action), title(tiles.get(0)));
        String[] links = {"学内ポータル", "シラバス", "図書館"};
        for (int i = 0; i < links.length; i++) {
            assertEquals(links[i], title(tiles.get(i + 1)));
            // Each tile's drawn bitmap is compared pixel by pixel with the PNG decoded from the
            // stored link row of the same title.
            Bitmap icon = ((BitmapDrawable) ((ImageView) tiles.get(i + 1).findViewById(R.id.menu_button_image)).getDrawable()).getBitmap();
            for (LinkMenuModel menu : DBAdapter.getInstance().getLinkMenu(null, null)) {
                if (menu.getTitle().equals(links[i])) {
                    byte[] png = Base64.decode(menu.getImage(), Base64.DEFAULT);
                    assertTrue(icon.sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
                }
            }
        }

        // Tile 2 is the syllabus link. Its intent goes to the fake browser's package and carries
        // the link's URL as data.
        Intent tab = tap(main, tiles.get(2));
        assertEquals(BROWSER, tab.getPackage());
        assertEquals("https://www.example.com/syllabus", tab.getDataString());

        // The lesson tile starts the lesson screen by component, not by a VIEW intent.
        Intent lesson = tap(main, tiles.get(0));
        assertEquals(LessonActionActivity.class.getName(), lesson.getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_help);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Help opens the same way as a link: a Custom Tab intent for the fake browser carrying the
        // help PDF URL.
        Intent help = nextStarted(main);
        assertEquals(BROWSER, help.getPackage());
        assertEquals("https://docs.example/help.pdf", help.getDataString());
    }

    @Test
    public void withoutCustomTabsLinkGoesToBrowserOrSaysNothingCanOpenIt() throws Exception {
        MainActivity main = openMain();
        View library = tiles(main).get(3);
        // With no Custom Tabs browser the tap starts nothing, and asks with EF99016 instead.
        assertNull(tap(main, library));
        assertEquals(main.getString(R.string.EF99016), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming starts a plain ACTION_VIEW intent for the library URL, which no browser
        // handles here.
        Intent browser = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/library", browser.getDataString());

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // installed activity resolves. The screen reports that with EF99017.
        shadowOf(app()).checkActivities(true);
        tap(main, library);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil("EF99017", () -> main.getString(R.string.EF99017).equals(dialogMessage()));
    }
}
