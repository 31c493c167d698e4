/*
 * Robolectric tests of the links between members and companies: my companies, adding a company,
 * pending companies, my plumbers, pending plumbers and invites. A test may first seed the service
 * over its own HTTP API, with `post` creating instances and `relate` setting a link. It then signs
 * in, opens screens by their drawer row titles, acts through views and dialogs, and checks the
 * result in two places. On the service, that is the member's companies looked up by mobile; on the
 * device, the store in `Application.productDatasource`. The `app` and `main` fields are shared by
 * the helpers, so `start` must come before seeding and `signIn` before any screen helper.
 */
package com.quavivia.mobile.rehau.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.mobile.rehau.AppDriver;
import com.quavivia.mobile.rehau.Application;
import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.datatypes.Company;
import com.quavivia.mobile.rehau.datatypes.CompanyPlumber;
import com.quavivia.mobile.rehau.datatypes.EntryItem;
import com.quavivia.mobile.rehau.datatypes.Invite;
import com.quavivia.mobile.rehau.detail.MyCompanyDetail;
import com.quavivia.mobile.rehau.detail.PendingCompanyDetail;
import com.quavivia.mobile.rehau.detail.PendingPlumberFragment;
import com.quavivia.mobile.rehau.detail.PlumberFragment;
import com.quavivia.mobile.rehau.loading.LandingPage;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Companies and plumbers: my companies, add company, pending links, my plumbers, invites. */
@RunWith(RobolectricTestRunner.class)
public class CompaniesAndPlumbersTest {

    /**
     * Null until `start` runs. `signIn` starts only when this is still null, so data seeded after
     * an explicit `start` stays in place for the sign-in.
     */
    private AppDriver app;
    /**
     * Set by `signIn`; every screen helper reads it, so they all need a sign-in first.
     */
    private MainLayout main;

    @Test
    public void myCompaniesListsLinksAndDetailDeactivatesAndReactivates() {
        signIn("plumber@example.com", "plumber1");
        MyCompaniesFragment companies = open(R.string.title_activity_my_companies, MyCompaniesFragment.class);
        idle();
        assertEquals(1, rows(companies, R.id.myCompanyListActive));
        assertTrue(describe(), describe().contains("Harbour Plumbing"));

        // The item click is fired with a null view, so this relies on the screen's listener using
        // only the position.
        list(companies, R.id.myCompanyListActive).performItemClick(null, 0, 0);
        MyCompanyDetail detail = shown(MyCompanyDetail.class);
        assertTrue(describe(), describe().contains("Paula Principal"));
        detail.getView().findViewById(R.id.company_detail_button).performClick();
        confirm();
        companies = shown(MyCompaniesFragment.class);
        idle();
        // The link is checked on the service side, found by the member's mobile and the company
        // name.
        assertEquals("disassociated", link("0423456789", "Harbour Plumbing"));
        assertEquals(0, rows(companies, R.id.myCompanyListActive));
        companies.getView().findViewById(R.id.inactiveCompanies).performClick();
        assertEquals(1, rows(companies, R.id.myCompanyListInactive));

        list(companies, R.id.myCompanyListInactive).performItemClick(null, 0, 0);
        detail = shown(MyCompanyDetail.class);
        detail.getView().findViewById(R.id.company_detail_button).performClick();
        confirm();
        companies = shown(MyCompaniesFragment.class);
        idle();
        assertEquals("pending", link("0423456789", "Harbour Plumbing"));
        assertEquals(0, rows(companies, R.id.myCompanyListInactive));
    }

    @Test
    public void leavingACompanyDetailForAnotherScreenOutlivesTheListReload() {
        openRejectedCompany();
        // the back stack is cleared on the way: the list, with no active company, comes back for
        // a moment and reloads
        open(R.string.pendingCompaniesTitle, PendingCompaniesFragment.class);
        idle();
        app.run(2500);
        assertTrue(shown(PendingCompaniesFragment.class).isAdded());
        assertTrue(!MainLayout.screenDialog.isShowing());
    }

    @Test
    public void companyThatRejectedTheMemberIsRejoinedAsPending() {
        MyCompanyDetail detail = openRejectedCompany();
        detail.getView().findViewById(R.id.company_detail_button).performClick();
        assertEquals(main.getString(R.string.myCompanyStatusCheckActive), alertText());
        confirm();
        shown(MyCompaniesFragment.class);
        idle();
        assertEquals("pending", link("0423456789", "Harbour Plumbing"));
        assertEquals(main.getString(R.string.myCompanyStatusActivateUpdate),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
    }

    @Test
    public void addCompanyByAbnMakesTheMemberItsPrincipalAndMovesOn() {
        signIn("plumber@example.com", "plumber1");
        AddCompanyFragment add = open(R.string.titleActivityAddCompany, AddCompanyFragment.class);
        idle();
        click(add, R.id.ownerSwitch);
        click(add, R.id.submitButton);
        assertEquals(main.getString(R.string.addCompanyCompanyNameRequired), AppDriver.text(add, R.id.companyNameError));
        assertEquals(main.getString(R.string.signup_form_abn_required), AppDriver.text(add, R.id.ABNerror));

        type(add, R.id.addCompanyName, "Peter Pipes");
        type(add, R.id.abnEntry, "51 824 753 556");
        click(add, R.id.submitButton);
        assertEquals(main.getString(R.string.addCompanyABNexistsError), alert());

        type(add, R.id.abnEntry, "12 345 678 901");
        click(add, R.id.submitButton);
        // The run goes on until this exact alert text shows, instead of reading whichever alert is
        // up.
        run(() -> main.getString(R.string.addCompanyNewCompanyAddedWithABN).equals(alertText()));
        shown(ScanValidatedFragment.class);
        assertEquals("active", link("0423456789", "Peter Pipes"));
        assertEquals("principal", item("0423456789", "Peter Pipes").optString("associationType"));

        // now a principal, the member asks to join a known company: a pending plumber link
        post("entityInstance/company/", company("Coastal Gas", "Cora", "Coast", "0445678901"));
        idle();
        add = open(R.string.titleActivityAddCompany, AddCompanyFragment.class);
        idle();
        fill(add, "Coastal Gas", "Cora", "Coast", "0445 678 901");
        assertEquals(main.getString(R.string.addCompanyInviteSent), alert());
        // The device store also records the new link, in lower case for the comparison.
        assertEquals("pending", localCompany("Coastal Gas").getStatus().toLowerCase());
    }

    @Test
    public void addCompanyByPrincipalMobileInvitesANewPrincipalOrLinksToAKnownOne() {
        start();
        post("entityInstance/company/", company("Coastal Gas", "Cora", "Coast", "0445678901"));
        signIn("plumber@example.com", "plumber1");
        AddCompanyFragment add = open(R.string.titleActivityAddCompany, AddCompanyFragment.class);
        idle();
        click(add, R.id.ownerSwitch);
        add = open(R.string.titleActivityAddCompany, AddCompanyFragment.class);
        idle();
        // A short mobile alone leaves the name fields empty and is itself invalid, so all four
        // error texts show at once.
        type(add, R.id.ownerMobile, "0312");
        click(add, R.id.submitButton);
        assertEquals(main.getString(R.string.addCompanyCompanyNameRequired), AppDriver.text(add, R.id.companyNameError));
        assertEquals(main.getString(R.string.addCompanyFirstNameRequired), AppDriver.text(add, R.id.ownerFirstNameError));
        assertEquals(main.getString(R.string.addCompanyLastNameRequired), AppDriver.text(add, R.id.ownerLastNameError));
        assertEquals(main.getString(R.string.addCompanyMobileInvalid), AppDriver.text(add, R.id.ownerMobileError));

        fill(add, "Harbour Plumbing", "Paula", "Principal", "0412 345 678");
        assertEquals(main.getString(R.string.addCompanyErrorAlreadyLinked), alert());

        // The new company is stored on the device with the principal's mobile without spaces. Both
        // the new principal's link and the member's own link are pending.
        fill(add, "Nora Gas", "Nora", "New", "0434 567 890");
        assertEquals(main.getString(R.string.addCompanyInviteSent), alert());
        assertEquals("Nora", localCompany("Nora Gas").getPrincipalFirstName());
        assertEquals("0434567890", localCompany("Nora Gas").getPrincipalMobile());
        assertEquals("pending", link("0434567890", "Nora Gas"));
        assertEquals("principal", item("0434567890", "Nora Gas").optString("associationType"));
        assertEquals("pending", link("0423456789", "Nora Gas"));

        fill(add, "Coastal Gas", "Cora", "Coast", "0445 678 901");
        assertEquals(main.getString(R.string.addCompanyInviteSent), alert());
        assertEquals("pending", link("0423456789", "Coastal Gas"));

        // a member who belongs to no company can't be registered again as a new principal
        post("entityInstance/member/", member("Ned", "New", "0456789014"));
        fill(add, "Ned Gas", "Ned", "New", "0456 789 014");
        assertEquals(main.getString(R.string.addCompanyUnknownError), alert());
    }

    @Test
    public void pendingCompaniesAcceptOrRejectInvitesAndTheListFollows() {
        start();
        // `post` returns the new instance id, which `relate` then uses as the company side of the
        // link.
        int coastal = post("entityInstance/company/", company("Coastal Gas", "Cora", "Coast", "0445678901"));
        int delta = post("entityInstance/company/", company("Delta Drains", "Dan", "Delta", "0445678902"));
        int echo = post("entityInstance/company/", company("Echo Pipes", "Eve", "Echo", "0445678903"));
        relate("company", coastal, 1002, "invited");
        relate("company", delta, 1002, "pending");
        relate("company", echo, 1002, "invited");
        signIn("plumber@example.com", "plumber1");
        PendingCompaniesFragment pending = open(R.string.pendingCompaniesTitle, PendingCompaniesFragment.class);
        idle();
        assertEquals(3, rows(pending, R.id.pendingList));

        tap(pending, "Delta Drains");
        PendingCompanyDetail detail = shown(PendingCompanyDetail.class);
        // For a link in pending state the detail screen shows a different top text and hides the
        // accept button; popping the back stack returns to the list.
        assertEquals(main.getString(R.string.pendingCompaniesTopText), AppDriver.text(detail, R.id.pendingCompanyTopText));
        assertEquals(View.GONE, detail.getView().findViewById(R.id.acceptButton).getVisibility());
        main.getSupportFragmentManager().popBackStackImmediate();

        pending = shown(PendingCompaniesFragment.class);
        idle();
        tap(pending, "Coastal Gas");
        detail = shown(PendingCompanyDetail.class);
        assertEquals(main.getString(R.string.pendingCompaniesTopTextPend), AppDriver.text(detail, R.id.pendingCompanyTopText));
        click(detail, R.id.acceptButton);
        pending = shown(PendingCompaniesFragment.class);
        idle();
        assertEquals("active", link("0423456789", "Coastal Gas"));
        assertEquals(2, rows(pending, R.id.pendingList));

        tap(pending, "Echo Pipes");
        detail = shown(PendingCompanyDetail.class);
        click(detail, R.id.rejectButton);
        confirm();
        pending = shown(PendingCompaniesFragment.class);
        idle();
        assertEquals("rejected", link("0423456789", "Echo Pipes"));
        assertEquals(1, rows(pending, R.id.pendingList));
    }

    @Test
    public void myPlumbersDeactivateAndReactivateAndTheStatusFollows() {
        signIn("principal@example.com", "principal1");
        PlumbersScanningFragment plumbers = open(R.string.myPlumbersTitle, PlumbersScanningFragment.class);
        idle();
        assertEquals(1, rows(plumbers, R.id.plumbersListActive));
        // stored with the link's type, not the member's status
        assertEquals("plumber", Application.productDatasource.getCompanyPlumbers().stream()
                .filter(p -> "0423456789".equals(p.getMobile())).findFirst().get().getType());
        list(plumbers, R.id.plumbersListActive).performItemClick(null, 0, 0);
        PlumberFragment plumber = shown(PlumberFragment.class);
        assertEquals(main.getString(R.string.scanningPlumbersIsActivePlumber), AppDriver.text(plumber, R.id.activePlumberFor));
        click(plumber, R.id.deactivateButton);
        confirm();

        plumbers = shown(PlumbersScanningFragment.class);
        idle();
        assertEquals("disassociated", link("0423456789", "Harbour Plumbing"));
        assertEquals(main.getString(R.string.myPlumbersActiveEmpty), AppDriver.text(plumbers, R.id.plumberEmptyMessage));
        assertEquals("active", Application.productDatasource.getCompany().get(0).getStatus().toLowerCase());
        click(plumbers, R.id.inactivePlumbers);
        list(plumbers, R.id.plumberListInactive).performItemClick(null, 0, 0);
        plumber = shown(PlumberFragment.class);
        assertEquals(main.getString(R.string.scanningPlumbersIsInactivePlumber), AppDriver.text(plumber, R.id.activePlumberFor));
        click(plumber, R.id.reactivateButton);
        confirm();

        plumbers = shown(PlumbersScanningFragment.class);
        idle();
        assertEquals("invited", link("0423456789", "Harbour Plumbing"));
        assertEquals(0, rows(plumbers, R.id.plumberListInactive));
    }

    @Test
    public void pendingPlumbersAcceptOrRejectRequestsAndTheListFollows() {
        start();
        relate("member", post("entityInstance/member/", member("Rob", "Request", "0456789011")), 501, "pending");
        relate("member", post("entityInstance/member/", member("Sam", "Second", "0456789012")), 501, "pending");
        signIn("principal@example.com", "principal1");
        PendingPlumbersFragment pending = open(R.string.pendingPlumbersTitle, PendingPlumbersFragment.class);
        idle();
        assertEquals(2, rows(pending, R.id.pendingList));

        list(pending, R.id.pendingList).performItemClick(null, 0, 0);
        PendingPlumberFragment request = shown(PendingPlumberFragment.class);
        assertEquals("Rob Request", AppDriver.text(request, R.id.plumberName));
        click(request, R.id.acceptButton);
        pending = shown(PendingPlumbersFragment.class);
        idle();
        assertEquals("active", link("0456789011", "Harbour Plumbing"));
        assertEquals(1, rows(pending, R.id.pendingList));

        list(pending, R.id.pendingList).performItemClick(null, 0, 0);
        request = shown(PendingPlumberFragment.class);
        assertEquals("Sam Second", AppDriver.text(request, R.id.plumberName));
        click(request, R.id.rejectButton);
        confirm();
        pending = shown(PendingPlumbersFragment.class);
        idle();
        assertEquals("rejected", link("0456789012", "Harbour Plumbing"));
        // Once the last request is rejected, the list shows its empty message.
        assertEquals(View.VISIBLE, pending.getView().findViewById(R.id.pendingEmptyMessage).getVisibility());
    }

    @Test
    public void invitePlumberRegistersOrRelinksAndTellsOfActiveOrPendingOnes() {
        start();
        relate("member", post("entityInstance/member/", member("Rick", "Rejected", "0456789013")), 501, "rejected");
        relate("member", post("entityInstance/member/", member("Rob", "Request", "0456789011")), 501, "pending");
        signIn("principal@example.com", "principal1");
        InvitePlumberFragment invite = open(R.string.invitePlumberTitle, InvitePlumberFragment.class);
        // Only a short mobile is typed, so both name fields are empty and the mobile itself is
        // invalid.
        type(invite, R.id.plumberMobileField, "0312");
        click(invite, R.id.plumberInviteButton);
        assertEquals(main.getString(R.string.invitePlumberFirstNameRequired), AppDriver.text(invite, R.id.plumberFirstNameError));
        assertEquals(main.getString(R.string.invitePlumberLastNameRequired), AppDriver.text(invite, R.id.plumberLastNameError));
        assertEquals(main.getString(R.string.invitePlumberMobileNotValid), AppDriver.text(invite, R.id.plumberMobileError));

        invite(invite, "Peter", "Plumber", "0423 456 789");
        assertEquals(main.getString(R.string.invitePlumberPopupToastActive), alert());

        invite(invite, "Ned", "New", "0456 789 014");
        assertEquals(main.getString(R.string.invitePlumberPopupToast), alert());
        assertEquals("invited", link("0456789014", "Harbour Plumbing"));

        invite(invite, "Rob", "Request", "0456 789 011");
        assertEquals(main.getString(R.string.invitePlumberPopupToastPending), alert());

        invite(invite, "Rick", "Rejected", "0456 789 013");
        assertEquals(main.getString(R.string.invitePlumberPopupToast), alert());
        assertEquals("invited", link("0456789013", "Harbour Plumbing"));
        assertEquals("Rick", localPlumber("0456789013").getFirstName());
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app at its landing page, the service at its seed. */
    private void start() {
        app = AppDriver.start(LandingPage.class);
    }

    private void signIn(String email, String password) {
        // A test that called `start` to seed data keeps its driver here.
        if (app == null) {
            start();
        }
        main = app.signInFromLanding(email, password);
    }

    /** A company with its principal, as the service stores one made by another member. */
    private static JSONObject company(String name, String first, String last, String mobile) {
        // The principal is a member instance with an active principal relationship, placed among
        // the company's related instances. `JSONException` is declared by org.json's `put` and is
        // turned into a test failure.
        try {
            return new JSONObject().put("values", new JSONObject().put("name", name).put("status", 3297))
                    .put("relatedInstances", new JSONArray().put(member(first, last, mobile)
                            .put("relationships", new JSONArray().put(new JSONObject()
                                    .put("type", "principal").put("status", "active")))));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject member(String first, String last, String mobile) {
        try {
            // The mobile is stored as a related instance of its own definition rather than as a
            // value of the member, and every seeded member gets the same password.
            return new JSONObject().put("entityDefinitionName", "member")
                    .put("values", new JSONObject().put("firstName", first).put("lastName", last)
                            .put("password", "secret1").put("memberStatus", 3297))
                    .put("relatedInstances", new JSONArray().put(new JSONObject()
                            .put("entityDefinitionName", "mobile").put("values", new JSONObject().put("value", mobile))));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A plumber link between a member and a company, set from either side. */
    private static void relate(String side, int id, int other, String status) {
        // The link always has type plumber. `side` chooses whose instance is updated:
        // `relate("company", 501, 1002, "rejected")` PUTs to `entityInstance/company/501` with one
        // relationship to instance 1002.
        try {
            JSONObject link = new JSONObject().put("entityInstanceId", other).put("type", "plumber").put("status", status);
            send("PUT", "entityInstance/" + side + "/" + id, new JSONObject().put("relationships", new JSONArray().put(link)));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static int post(String path, JSONObject body) {
        // org.json's `optInt` gives 0 when the answer has no `instanceId`.
        return send("POST", path, body).optInt("instanceId");
    }

    /** Talks to the service through its own API, as another member's app would. */
    private static JSONObject send(String method, String path, JSONObject body) {
        try {
            // A null body is passed on as null, which is how the GET lookups call this.
            JSONObject answer = new JSONObject(AppDriver.http(method, AppDriver.SERVER.baseURL + path,
                    body == null ? null : body.toString()));
            // The OK status is required only for requests that carry a body; GET answers are
            // returned unchecked.
            assertTrue(answer.toString(), body == null || "OK".equals(answer.optString("status")));
            return answer;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The service's link of the member with this mobile to the named company. */
    private static JSONObject item(String mobile, String company) {
        try {
            // The first item whose `name` equals the company is returned. With no match an empty
            // object comes back, so `link` then yields an empty string through org.json's
            // `optString` default.
            JSONArray items = send("GET", "Member/Companies/" + mobile, null).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (company.equals(items.getJSONObject(i).optString("name"))) {
                    return items.getJSONObject(i);
                }
            }
            return new JSONObject();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static String link(String mobile, String company) {
        return item(mobile, company).optString("associationStatus");
    }

    /** The plumber signs in, goes to My Companies and opens the company that rejected them. */
    private MyCompanyDetail openRejectedCompany() {
        // `start` comes before `relate` so the link is written to the fresh service that the
        // sign-in then uses.
        start();
        relate("company", 501, 1002, "rejected");
        signIn("plumber@example.com", "plumber1");
        MyCompaniesFragment companies = open(R.string.title_activity_my_companies, MyCompaniesFragment.class);
        idle();
        // The rejected company is expected in the inactive list, and its first row is opened.
        companies.getView().findViewById(R.id.inactiveCompanies).performClick();
        list(companies, R.id.myCompanyListInactive).performItemClick(null, 0, 0);
        return shown(MyCompanyDetail.class);
    }

    /** The company of this name as stored on the device. */
    private static Company localCompany(String name) {
        // Null entries in the stored list are skipped; with no match the test fails, naming the
        // company.
        for (Company company : Application.productDatasource.getCompany()) {
            if (company != null && name.equals(company.getCompanyName())) {
                return company;
            }
        }
        throw new AssertionError("no stored company " + name);
    }

    /** The plumber with this mobile as stored on the device. */
    private static CompanyPlumber localPlumber(String mobile) {
        for (CompanyPlumber plumber : Application.productDatasource.getCompanyPlumbers()) {
            if (mobile.equals(plumber.getMobile())) {
                return plumber;
            }
        }
        throw new AssertionError("no stored plumber " + mobile);
    }

    private String describe() {
        return AppDriver.describe(main);
    }

    private static ListView list(Fragment fragment, int id) {
        return (ListView) fragment.getView().findViewById(id);
    }

    private static int rows(Fragment fragment, int id) {
        // A list with no adapter yet counts as zero rows, so an empty screen can be asserted
        // before any data arrives.
        return list(fragment, id).getAdapter() == null ? 0 : list(fragment, id).getAdapter().getCount();
    }


    private static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    private void fill(AddCompanyFragment add, String company, String first, String last, String mobile) {
        // All four owner fields are set before one submit, so every call replaces whatever the
        // previous fill typed.
        type(add, R.id.addCompanyName, company);
        type(add, R.id.ownerFirstName, first);
        type(add, R.id.ownerLastName, last);
        type(add, R.id.ownerMobile, mobile);
        click(add, R.id.submitButton);
    }

    private void invite(InvitePlumberFragment invite, String first, String last, String mobile) {
        type(invite, R.id.plumberFirstName, first);
        type(invite, R.id.plumberLastName, last);
        type(invite, R.id.plumberMobileField, mobile);
        click(invite, R.id.plumberInviteButton);
    }

    /** Taps the pending company row of the named company. */
    private void tap(PendingCompaniesFragment pending, String company) {
        // Each adapter item is cast to `Invite` and matched by the name of the company that sent
        // it. The position is also passed as the row id.
        ListView rows = list(pending, R.id.pendingList);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Invite invite = (Invite) rows.getAdapter().getItem(i);
            if (company.equals(invite.getInviteFromCompanyName())) {
                rows.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + company);
    }

    /** Opens the left drawer as a member does and taps the row with this title. */
    private <T extends Fragment> T open(int title, Class<T> screen) {
        // The current container fragment is kept so the wait below ends only once a different
        // instance has replaced it. Reopening the same screen type still counts, since the check
        // compares references.
        Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.container);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer is opened directly here, not through the home button used by the shell tests.
        drawer.openDrawer(Gravity.LEFT);
        run(() -> drawer.isDrawerOpen(Gravity.LEFT));
        ListView rows = (ListView) ((android.view.ViewGroup) main.findViewById(R.id.navigation_drawer_left)).getChildAt(0);
        String text = main.getString(title);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            // Only `EntryItem` rows are matched, by a title equal to the string resource; header
            // and other row types are skipped.
            if (row instanceof EntryItem && text.equals(((EntryItem) row).title)) {
                rows.performItemClick(null, i, i);
                run(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != before);
                return shown(screen);
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    private <T extends Fragment> T shown(Class<T> screen) {
        // Waits up to 20000 for a fragment of this class to be shown, and returns it typed.
        return app.untilShown(main, screen, 20000);
    }

    /** Runs until no progress dialog is up. */
    private void idle() {
        // The extra 300 after the dialog closes lets the screen finish laying out what it loaded.
        run(() -> !MainLayout.screenDialog.isShowing());
        app.run(300);
    }

    /** The message of the alert now showing, closed after reading; runs until one shows. */
    private String alert() {
        // The wait needs both an alert with text and the progress dialog gone, so an alert shown
        // behind loading is not read early.
        run(() -> !alertText().isEmpty() && !MainLayout.screenDialog.isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = alertText();
        // Dismissing it makes `alertText` return empty for this dialog, so the next call waits for
        // a new alert instead of rereading this one.
        dialog.dismiss();
        return text;
    }

    private static String alertText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        // The app's own alert layout puts its text in `textView`. Otherwise the shadow's message
        // is used, and `String.valueOf` turns a null message into "null".
        TextView message = (TextView) dialog.findViewById(R.id.textView);
        return message != null ? message.getText().toString() : String.valueOf(shadowOf(dialog).getMessage());
    }

    private void confirm() {
        // Presses the positive button of the newest alert, whatever alert that is.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void run(BooleanSupplier condition) {
        // Every wait in this class shares the 20000 limit and fails with the same "timed out"
        // message.
        assertTrue("timed out", app.runUntil(condition, 20000));
    }
}
