/*
 * Drives the app's screens end to end under Robolectric. Each test opens a screen through its
 * launcher entry and uses waitFor to run main-looper work until the replies from CardsServer have
 * been applied, then checks views, dialogs or the intents the screen started. A deal screen is
 * built from the intent the main screen started, so the extras it receives are exactly the ones
 * the main screen put in. CardsServer is shared by all tests: its request counter shows whether a
 * screen made any calls, and its class lock can hold replies back.
 */
package com.weltavo.psychictoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltavo.psychictoolbox.constants.Constants;
import com.weltavo.psychictoolbox.views.ErrorActivity;
import com.weltavo.psychictoolbox.views.IntuitionMainActivity;
import com.weltavo.psychictoolbox.views.oracle.OracleDealCardsActivity;
import com.weltavo.psychictoolbox.views.oracle.OracleMainActivity;
import com.weltavo.psychictoolbox.views.tarot.TarotDealCardsActivity;
import com.weltavo.psychictoolbox.views.tarot.TarotMainActivity;

import cardsapi.CardsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs each job as a user does: from the manifest's launcher entries, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before
    public void startServer() throws Exception {
        // start() returns at once when a server is already running, so calling it before every
        // test costs nothing and brings the server back after a test that called stop().
        CardsServer.start();
    }

    /**
     * Starts the launcher entry of the given screen, as Android does.
     */
    private static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Context context = RuntimeEnvironment.getApplication();
        // Asks the package manager for the app's own MAIN/LAUNCHER activities, so a screen that
        // has lost its launcher intent filter fails here instead of being built directly.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.equals(screen.getName())) {
                // setClassName makes the launcher intent explicit for this activity, and setup()
                // then takes the screen through create, start and resume before the test reads it.
                return Robolectric.buildActivity(screen, launcher.setClassName(context, entry.activityInfo.name)).setup();
            }
        }
        throw new AssertionError("no launcher entry for " + screen.getName());
    }

    /**
     * Polls up to 500 times with a 20 ms sleep, roughly ten seconds plus the time spent idling,
     * and throws an AssertionError through fail() if the condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Runs the tasks queued on the main looper, such as work posted there from network
            // threads, so the condition sees their effect.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Launches a main screen and waits for its largest count and its decks.
     */
    private static <T extends Activity> T launchMain(Class<T> screen) throws InterruptedException {
        T activity = launch(screen).get();
        Spinner spinner = activity.findViewById(R.id.spinnerDecks);
        // An adapter on the deck spinner is the sign that the deck list has arrived and been
        // applied.
        waitFor(() -> spinner.getAdapter() != null);
        return activity;
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the given text, ignoring case,
        // and get(0) takes the first match in tree order. If nothing matches, get(0) throws
        // IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    /**
     * Clicks Deal and starts the deal screen with the intent that it sent.
     */
    private static <T extends Activity> ActivityController<T> deal(Activity main, Class<T> dealScreen) {
        click(main, "Deal");
        // Robolectric only records the intent and does not start the screen, so the intent is
        // taken from the recorded list and the deal screen is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(dealScreen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(dealScreen, intent).setup();
    }

    private static List<String> texts(LinearLayout layout) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            } else if (child instanceof ImageView) {
                // An image becomes "image" plus its bitmap height. Any drawable that is not a
                // BitmapDrawable throws ClassCastException, and children that are neither TextView
                // nor ImageView are skipped, so list indices count only those two view types.
                texts.add("image " + ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap().getHeight());
            }
        }
        return texts;
    }

    /**
     * Waits for every card image of a deal screen, then lists its views as text.
     */
    private static List<String> reading(Activity dealScreen, int views) throws InterruptedException {
        LinearLayout layout = dealScreen.findViewById(R.id.linearLayout);
        waitFor(() -> {
            for (int i = 0; i < layout.getChildCount(); i++) {
                // A card image without a drawable is still loading, so the reading is not ready
                // yet even if the child count already matches.
                if (layout.getChildAt(i) instanceof ImageView && ((ImageView) layout.getChildAt(i)).getDrawable() == null) {
                    return false;
                }
            }
            // Both checks are needed, because the views can be added before their images arrive.
            return layout.getChildCount() == views;
        });
        return texts(layout);
    }

    @Test
    public void everyLauncherEntryOpensItsScreen() {
        // Each launcher entry must produce its own screen title.
        assertEquals("Oracle", launch(OracleMainActivity.class).get().getTitle().toString());
        assertEquals("Tarot", launch(TarotMainActivity.class).get().getTitle().toString());
        assertEquals("Intuition", launch(IntuitionMainActivity.class).get().getTitle().toString());
    }

    @Test
    public void oracleReadingShowsTheDealtCards() throws InterruptedException {
        OracleMainActivity main = launchMain(OracleMainActivity.class);
        // The upper bound of 3 is the max_cards reply from CardsServer, which is the smallest
        // oracle deck size: min(4, 3) = 3.
        assertEquals("Number of cards (1 to 3):", ((TextView) main.findViewById(R.id.textViewNumCards)).getText().toString());
        Spinner spinner = main.findViewById(R.id.spinnerDecks);
        // Index 1 is the second oracle deck in CardsServer's list, the three-card Animal Spirits
        // deck.
        assertEquals("Animal Spirits", spinner.getAdapter().getItem(1).toString());
        spinner.setSelection(1);
        ((EditText) main.findViewById(R.id.editTextNumberOfCards)).setText("2");

        // Each dealt card takes three views in a row: the image, "Card #n: name" and its meaning.
        // So card 2 sits at indices 3 to 5, and its name must be one of the three cards in the
        // selected deck.
        List<String> reading = reading(deal(main, OracleDealCardsActivity.class).get(), 8);
        for (int card = 0; card < 2; card++) {
            assertEquals("image 900", reading.get(card * 3));
            assertTrue(reading.get(card * 3 + 1).matches("Card #" + (card + 1) + ": (Owl|Wolf|Bear)"));
            assertFalse(reading.get(card * 3 + 2).isEmpty());
        }
    }

    @Test
    public void tarotReadingShowsTheQuestionAndBothMeanings() throws InterruptedException {
        TarotMainActivity main = launchMain(TarotMainActivity.class);
        ((EditText) main.findViewById(R.id.editTextYourQuestion)).setText("Will it rain?");
        ((CheckBox) main.findViewById(R.id.checkBoxAllowReversals)).setChecked(true);
        ((EditText) main.findViewById(R.id.editTextNumberOfCards)).setText("2");
        ActivityController<TarotDealCardsActivity> controller = deal(main, TarotDealCardsActivity.class);
        // The checked box must reach the deal screen as the ALLOW_REVERSALS extra.
        assertTrue(controller.getIntent().getBooleanExtra("ALLOW_REVERSALS", false));

        // Waits for 17 views. The question label and the question text come first, then six views
        // per card from index 2 + card * 6: image, title, a general heading with its text, and a
        // specific heading with its text. Card 2, for example, fills indices 8 to 13.
        List<String> reading = reading(controller.get(), 3 + 2 * 7);
        assertEquals(List.of("Your question:", "Will it rain?"), reading.subList(0, 2));
        for (int card = 0; card < 2; card++) {
            List<String> views = reading.subList(2 + card * 6, 2 + card * 6 + 6);
            assertEquals("image 900", views.get(0));
            assertTrue(views.get(1).startsWith("Card #" + (card + 1) + ": The "));
            assertEquals("General meaning", views.get(2));
            assertEquals("Specific meaning", views.get(4));
            assertFalse(views.get(3).isEmpty() || views.get(5).isEmpty());
        }
    }

    @Test
    public void tarotDeckWithoutGeneralMeaningsShowsTheSpecificMeaningAlone() throws InterruptedException {
        TarotMainActivity main = launchMain(TarotMainActivity.class);
        ((Spinner) main.findViewById(R.id.spinnerDecks)).setSelection(1);
        ((EditText) main.findViewById(R.id.editTextNumberOfCards)).setText("1");
        ((EditText) main.findViewById(R.id.editTextYourQuestion)).setText("  ");

        // One card gives six views in all. The card title is expected at index 2 and its single
        // meaning at index 3.
        List<String> reading = reading(deal(main, TarotDealCardsActivity.class).get(), 2 + 4);
        assertEquals("General reading", reading.get(0));
        assertTrue(reading.get(2).matches("Card #1: The (Sun|Moon|World)"));
        assertFalse(reading.get(3).isEmpty());
    }

    @Test
    public void reversalsAreOnlyForReversibleDecksAndTheChoiceIsKept() throws InterruptedException {
        TarotMainActivity main = launchMain(TarotMainActivity.class);
        Spinner spinner = main.findViewById(R.id.spinnerDecks);
        CheckBox reversals = main.findViewById(R.id.checkBoxAllowReversals);
        assertTrue(reversals.isEnabled());
        reversals.setChecked(true);

        spinner.setSelection(1);
        // The spinner's selection callback runs from the main looper, so the looper is idled
        // before the check box is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Pocket Tarot is not reversible, so the box must become both disabled and unchecked.
        assertFalse(reversals.isEnabled() || reversals.isChecked());

        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Going back to the reversible deck must restore the earlier ticked choice as well as
        // re-enable the box.
        assertTrue(reversals.isEnabled() && reversals.isChecked());
    }

    @Test
    public void countFieldTakesOnlyWholeNumbersFromOneToTheLargest() throws InterruptedException {
        EditText count = launchMain(OracleMainActivity.class).findViewById(R.id.editTextNumberOfCards);
        count.getText().clear();
        // Typed one character at a time, the expected outcome for each is as follows. "0" (below
        // 1), "4" (above 3) and "-" (not a number) are refused. "2" is kept. "25" and "23" are
        // refused, so the text stays "2".
        for (String typed : new String[] {"0", "4", "-", "2", "5", "3"}) {
            count.getText().append(typed);
        }
        assertEquals("2", count.getText().toString());
        // Replacing the whole text with "3" gives 3, which is in range and so accepted.
        count.getText().replace(0, 1, "3");
        assertEquals("3", count.getText().toString());
    }

    @Test
    public void errorsReachTheUser() throws InterruptedException {
        OracleMainActivity main = launchMain(OracleMainActivity.class);
        ((EditText) main.findViewById(R.id.editTextNumberOfCards)).setText("");
        click(main, "Deal");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You must specify the number of cards!", shadowOf(alert).getMessage().toString());

        Intent unknownDeck = new Intent().putExtra("NUM_CARDS", "1").putExtra("DECK", "nonesuch");
        // The deck name is not in CardsServer, so deal_cards answers with a JSON error object.
        OracleDealCardsActivity dealScreen = Robolectric.buildActivity(OracleDealCardsActivity.class, unknownDeck).setup().get();
        // peekNextStartedActivity leaves the intent in place, so errorShown can still take it
        // afterwards.
        waitFor(() -> shadowOf(dealScreen).peekNextStartedActivity() != null);
        // The error screen must show text beginning with "Value " followed by the server's raw
        // error reply.
        assertTrue(errorShown(dealScreen).startsWith("Value {\"error\":\"unknown deck: nonesuch\"}"));

        // With the server stopped, both the deck load on the main screen and the deal request must
        // fail and lead to an error screen.
        CardsServer.stop();
        OracleMainActivity mainWithoutServer = launch(OracleMainActivity.class).get();
        OracleDealCardsActivity dealWithoutServer = Robolectric.buildActivity(OracleDealCardsActivity.class, unknownDeck).setup().get();
        for (Activity screen : new Activity[] {mainWithoutServer, dealWithoutServer}) {
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
            assertFalse(errorShown(screen).isEmpty());
        }
        // After those failures, the most recent dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Context context = RuntimeEnvironment.getApplication();
        // With no active network reported, each main screen must start its error screen straight
        // away, with no wait.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (Activity offline : new Activity[] {launch(OracleMainActivity.class).get(), launch(TarotMainActivity.class).get()}) {
            assertEquals("Network not available!", errorShown(offline));
            click(offline, "Deal");
            // No decks were loaded, so Deal must complain that no deck is selected.
            assertEquals("You must select a deck!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    private static String errorShown(Activity screen) {
        // getNextStartedActivity consumes the intent, so each started error screen is read only
        // once.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        return ((TextView) error.findViewById(R.id.textErrorMessage)).getText().toString();
    }

    @Test
    public void recreatedScreensRedrawWithoutANewRequest() throws InterruptedException {
        ActivityController<OracleMainActivity> mainController = launch(OracleMainActivity.class);
        Spinner spinner = mainController.get().findViewById(R.id.spinnerDecks);
        waitFor(() -> spinner.getAdapter() != null);
        spinner.setSelection(1);
        ActivityController<OracleDealCardsActivity> dealController = deal(mainController.get(), OracleDealCardsActivity.class);
        List<String> before = reading(dealController.get(), 4);
        // The counter is read only after the reading has fully loaded, so image requests are
        // already included.
        int requests = CardsServer.requests.get();

        OracleMainActivity main = mainController.recreate().get();
        assertEquals("Number of cards (1 to 3):", ((TextView) main.findViewById(R.id.textViewNumCards)).getText().toString());
        assertEquals("Animal Spirits", ((Spinner) main.findViewById(R.id.spinnerDecks)).getSelectedItem().toString());
        // The recreated deal screen must show exactly the same views as before.
        assertEquals(before, texts(dealController.recreate().get().findViewById(R.id.linearLayout)));
        // Allows 200 ms for any late request to reach the server; the unchanged count shows that
        // both screens redrew from saved state without calling again.
        Thread.sleep(200);
        assertEquals(requests, CardsServer.requests.get());
    }

    @Test
    public void screensRecreatedBeforeTheReplyLoadAgain() throws InterruptedException {
        List<Spinner> spinners = new ArrayList<>();
        Activity dealScreen;
        // The server answers nothing while the test holds its lock, so each screen is recreated before its reply.
        synchronized (CardsServer.class) {
            for (Class<? extends Activity> screen : List.of(OracleMainActivity.class, TarotMainActivity.class)) {
                ActivityController<? extends Activity> controller = launch(screen);
                // The dialog open while the first instance waits for its reply; it must be gone
                // once that instance is replaced.
                Dialog loading = ShadowDialog.getLatestDialog();
                spinners.add(controller.recreate().get().findViewById(R.id.spinnerDecks));
                assertFalse(loading.isShowing());
            }
            // One card from the reversible classic deck with an empty question, expected as two
            // views plus the seven counted for one card: 9 in all.
            Intent deal = new Intent().putExtra("NUM_CARDS", "1").putExtra("DECK", "classic").putExtra("YOUR_QUESTION", "");
            dealScreen = Robolectric.buildActivity(TarotDealCardsActivity.class, deal).setup().recreate().get();
        }
        // Waits only after the lock is released, because waiting inside it would leave every
        // request blocked until timeout. Both recreated spinners must still fill with decks.
        waitFor(() -> spinners.get(0).getAdapter() != null && spinners.get(1).getAdapter() != null);
        reading(dealScreen, 2 + 7);
    }

    @Test
    public void intuitionPageCanShowANativeAlert() throws InterruptedException {
        WebView webView = launch(IntuitionMainActivity.class).get().findViewById(R.id.webView);
        // The page address is built from Constants.HOST_URL with the intuition page and android
        // view parameters.
        assertEquals(Constants.HOST_URL + "/?p=intuition&view=android", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Page scripts call in on the JavaScript bridge thread, not the UI thread.
        Thread bridge = new Thread(() -> ((IntuitionMainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).showAlert("Right!", "The card drawn was 2."));
        bridge.start();
        // join() makes sure the bridge call has finished, and the idle that follows runs whatever
        // it posted to the main looper before the dialog is looked up.
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Right!", shadowOf(alert).getTitle().toString());
        assertEquals("The card drawn was 2.", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void browseDecksOpensEachToolsPage() throws InterruptedException {
        // Both main screens must answer Browse decks with a VIEW intent to their own tool's browse
        // page.
        for (Activity main : new Activity[] {launchMain(OracleMainActivity.class), launchMain(TarotMainActivity.class)}) {
            click(main, "Browse decks");
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            String tool = main instanceof OracleMainActivity ? "oracle" : "tarot";
            // The expected address is written out in full here rather than built from
            // Constants.HOST_URL.
            assertEquals("https://cards.example/?p=" + tool + "&a=browse", intent.getDataString());
        }
    }
}
