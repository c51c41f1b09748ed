package com.lornebex.couponsherpa.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.featured.FeaturedFragment;
import com.lornebex.couponsherpa.feedback.NewsletterActivity;
import com.lornebex.couponsherpa.feedback.NewsletterFragment;
import com.lornebex.couponsherpa.sense360.Sense360TestActivity;
import com.lornebex.couponsherpa.tutorial.TutorialActivity;
import com.talvato.android.quinoa.lib.notifications.NotificationAvailabilityCheckerGcmService;
import com.talvato.android.quinoa.lib.notifications.NotificationEventUploaderGcmService;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.NewsletterForm;
import testsupport.ApiStandIn;
import testsupport.AppScreens;
import testsupport.Looping;

/** The drawer's items, each clicked as the user does, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Rule
    public final ApiStandIn api = new ApiStandIn();

    private MainActivity main;
    private NewsletterForm form;

    @After
    public void stopForm() {
        if (form != null) form.stop();
        System.clearProperty("cs.newsletter.url");
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the drawer of the main screen (started at the first item) and taps an item. */
    private void tap(int item) {
        if (main == null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        main.getDrawerLayout().openDrawer(Gravity.START, false);
        AppScreens.choose(main, item);
        idle(1000);
    }

    /** Follows the intent the last tap started, as the platform does, and shows its screen. */
    private <T extends Activity> T follow(Class<T> screen) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(1000);
        return activity;
    }

    private static String loaded(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static void tapPhrase(TextView view, String phrase) {
        int at = view.getText().toString().indexOf(phrase);
        ((Spanned) view.getText()).getSpans(at, at + 1, ClickableSpan.class)[0].onClick(view);
    }

    @Test
    public void groceryShowsTheGroceryPage() {
        tap(R.id.cs__main__nav__grocery);
        assertEquals("https://www.dealguide.example/grocery", loaded(main));
    }

    @Test
    public void legalPagesOpenInTheWebScreen() {
        tap(R.id.cs__main__nav__privacy);
        assertEquals("https://www.dealguide.example/privacy", loaded(follow(WebActivity.class)));
        tap(R.id.cs__main__nav__terms);
        assertEquals("https://www.dealguide.example/terms", loaded(follow(WebActivity.class)));
        tap(R.id.cs__main__nav__legal);
        assertEquals("https://www.dealguide.example/license", loaded(follow(WebActivity.class)));
    }

    @Test
    public void theWebScreenHoldsOnePageWhenTheUserComesBack() {
        tap(R.id.cs__main__nav__terms);
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        web.pause().stop().restart().resume();
        assertEquals(1, web.get().getSupportFragmentManager().getFragments().size());

        // recreated, then a link followed: coming back keeps the page the link opened (Robolectric's
        // web view keeps in its history only the pages pushed to it, where a real one records each)
        shadowOf((WebView) web.get().findViewById(R.id.webview)).pushEntryToHistory("https://www.dealguide.example/terms");
        web.recreate();
        idle(1000);
        WebView page = web.get().findViewById(R.id.webview);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.dealguide.example/terms#changes");
        shadowOf(page).pushEntryToHistory("https://www.dealguide.example/terms#changes");
        web.pause().stop().restart().resume();
        idle(1000);
        assertEquals("https://www.dealguide.example/terms#changes", page.getUrl());
    }

    @Test
    public void locationAndDataLinksOpenThePrivacyPageAndLocationSettings() {
        tap(R.id.cs__main__nav__location_and_data);
        LocationAndDataActivity screen = follow(LocationAndDataActivity.class);
        TextView description = screen.findViewById(R.id.description_text_view);
        tapPhrase(description, "Privacy Policy");
        assertEquals("https://www.dealguide.example/privacy", shadowOf(screen).getNextStartedActivity().getStringExtra("u"));
        tapPhrase(description, "app settings");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    /** Opens the newsletter form, against the form stand-in, for a device with the given account. */
    private NewsletterFragment newsletter(String account) throws Exception {
        form = new NewsletterForm();
        System.setProperty("cs.newsletter.url", form.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(account, "com.google"));
        tap(R.id.cs__main__nav__newsletter);
        return (NewsletterFragment) follow(NewsletterActivity.class).getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void newsletterSignsUpTheAccountsAddressForTheChosenLists() throws Exception {
        NewsletterFragment screen = newsletter("ann@example.com");
        EditText email = screen.getView().findViewById(R.id.email_form_email);
        assertEquals("ann@example.com", email.getText().toString());
        // another address typed is kept when the user comes back to the form
        email.setText("bo@example.com");
        screen.onResume();
        screen.getView().findViewById(R.id.email_online_view).performClick();
        screen.getView().findViewById(R.id.yes_button).performClick();
        Looping.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(Arrays.asList("4", "8"), form.subscriptions.get("bo@example.com"));
        assertEquals("Thanks for signing up!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.getActivity().isFinishing());
    }

    @Test
    public void newsletterRefusesAnEmptyAddressAndShowsTheFormsRefusal() throws Exception {
        NewsletterFragment screen = newsletter("not-an-address");
        View view = screen.getView();
        assertEquals("", ((EditText) view.findViewById(R.id.email_form_email)).getText().toString());
        view.findViewById(R.id.yes_button).performClick();
        idle(1000);
        assertTrue(AppScreens.texts(screen.getActivity().getWindow().getDecorView()).contains("Please enter your e-mail address."));
        assertTrue(view.findViewById(R.id.yes_button).isEnabled());
        ((EditText) view.findViewById(R.id.email_form_email)).setText("ann@example");
        view.findViewById(R.id.yes_button).performClick();
        Looping.until(() -> "Could not sign you up. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.subscriptions.isEmpty());
        assertTrue(screen.getActivity().isFinishing());
    }

    @Test
    public void shareOffersTheAppInAChooser() {
        tap(R.id.cs__main__nav__share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Coupon Sherpa", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I save money with the Coupon Sherpa app. Get it here:\n\nhttps://www.dealguide.example/app", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactWritesToTheFeedbackAddress() {
        tap(R.id.cs__main__nav__contact);
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("feedback@dealguide.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Coupon Sherpa 2.3.0 feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void tutorialFromTheDrawerClosesBackToItAndOnFirstLaunchGoesOnToTheMainScreen() {
        tap(R.id.cs__main__nav__tutorial);
        TutorialActivity tutorial = follow(TutorialActivity.class);
        tutorial.findViewById(R.id.done_button).performClick();
        assertTrue(tutorial.isFinishing());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        // the splash's intent on the first launch
        tutorial = Robolectric.buildActivity(TutorialActivity.class, new Intent(main, TutorialActivity.class)).setup().get();
        tutorial.findViewById(R.id.done_button).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationSettingsOpenTheSystemScreen() {
        tap(R.id.cs__main__nav__notifications);
        NotificationActivity screen = follow(NotificationActivity.class);
        screen.findViewById(R.id.settings_button).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.lornebex.couponsherpa", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void sense360TestScreenStartsTheSdkAndRunsItsChecks() {
        tap(R.id.cs__main__sense360);
        Sense360TestActivity screen = follow(Sense360TestActivity.class);
        Button start = screen.findViewById(R.id.startButton);
        start.performClick();
        assertEquals("Start Sense360 -> 0", start.getText().toString());
        screen.findViewById(R.id.dataButton).performClick();
        assertEquals("Sense360 is running: uploading its data now", ShadowToast.getTextOfLatestToast());
        idle(1000);
        assertEquals(NotificationEventUploaderGcmService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        screen.findViewById(R.id.notificationButton).performClick();
        idle(1000);
        assertEquals(NotificationAvailabilityCheckerGcmService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backClosesTheDrawerThenReturnsHomeThenAsksToExit() {
        tap(R.id.cs__main__nav__grocery);
        DrawerLayout drawer = main.getDrawerLayout();
        drawer.openDrawer(Gravity.START, false);
        main.onBackPressed();
        for (int frame = 0; frame < 100; frame++) {
            drawer.computeScroll();
            idle(16);
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertNull(ShadowDialog.getLatestDialog());
        main.onBackPressed();
        idle(1000);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FeaturedFragment && f.isVisible()));
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertTrue(main.isFinishing());
    }
}
