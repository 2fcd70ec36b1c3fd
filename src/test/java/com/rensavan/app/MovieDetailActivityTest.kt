/*
 * Exercises MovieDetailActivity against a BackendStub server. It covers record fields, quality
 * badges, seasons and episodes, the premium lock, related titles, My List, resuming from history,
 * credit-spending downloads and problem reports. Each test starts its own stub, opens the screen
 * through open() with catalogue data, and waits on the screen's asynchronous loads before
 * asserting. Results are read from views, from intents captured by shadowOf, from Room rows
 * through the app DAO, from pica_prefs, and from the stub's request log and accounts.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.EditText
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity
import com.rensavan.app.db.HistoryEntity
import com.rensavan.stub.Accounts
import com.rensavan.stub.BackendStub
import com.rensavan.stub.findTitle
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MovieDetailActivityTest {
    /**
     * Replaced by start() before every test, so each test has its own server and request log.
     */
    private lateinit var stub: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The preferences file the app reads for the token, email, cached credits and subscription
     * status.
     */
    private val prefs get() = app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

    @Before
    fun start() {
        // A screen an earlier test left open keeps no watch on this test's rows.
        dropDatabase()
        stub = BackendStub()
        // Set before any activity is built, so the app's requests reach this test's stub.
        System.setProperty("rensavan.base_url", stub.start())
    }

    @After
    fun stop() {
        stub.stop()
    }

    /** Opens the detail of a catalogue title with the extras HomeFragment.openDetail sends for it. */
    private fun open(id: String, desc: String? = null): MovieDetailActivity {
        // Catalogue strings hold a {base} marker, and replacing it with the stub's baseUrl makes
        // the cover and media URLs point at this server.
        val m = stub.findTitle(id)!!.let { JSONObject(it.toString().replace("{base}", stub.baseUrl)) }
        // The year is the first four characters of releaseDate. Premium comes from is_premium == 1
        // and series from subjectType == 2. A desc argument overrides introduction.
        val intent = Intent(app, MovieDetailActivity::class.java)
            .putExtra("movie_id", id).putExtra("movie_title", m.getString("title"))
            .putExtra("movie_cover", m.getString("cover")).putExtra("movie_desc", desc ?: m.getString("introduction"))
            .putExtra("movie_year", m.getString("releaseDate").take(4)).putExtra("movie_rating", m.getString("imdbRatingValue"))
            .putExtra("movie_vj", m.getString("vjname")).putExtra("movie_genre", m.getString("genre"))
            .putExtra("movie_premium", m.getInt("is_premium") == 1).putExtra("movie_series", m.getInt("subjectType") == 2)
        return Robolectric.buildActivity(MovieDetailActivity::class.java, intent).setup().get()
    }

    private val dao get() = AppDatabase.getDatabase(app).appDao()
    /**
     * The suspend DAO read is run blocking so assertions see the row at once; null means nothing
     * was enqueued for that id.
     */
    private fun row(id: String): DownloadEntity? = runBlocking { dao.getDownloadById(id) }

    /**
     * Creates the account with the given credits and stores its token and email where the app
     * looks for them.
     */
    private fun signIn(email: String, credits: Int = Accounts.FREE_CREDITS): String {
        val token = stub.createAccount(email)
        stub.setCredits(email, credits)
        prefs.edit().putString("user_token", token).putString("user_email", email).apply()
        return token
    }

    /** Lays out a list inside a dialog so its rows can be tapped. */
    private fun rows(rv: RecyclerView): List<View> {
        // Without measure and layout the list has no child views. An exact 1000 px width, an
        // unspecified height (spec 0) and a 3000 px tall layout give room for every row these
        // tests tap.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0)
        rv.layout(0, 0, 1000, 3000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun MovieDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun android.app.Activity.rv(id: Int) = findViewById<RecyclerView>(id)

    @Test
    fun showsTheRecordWithDescriptionCastAndTrailerFromDetail() {
        // An empty desc leaves the description to the detail response, which the wait below
        // checks.
        val a = open("m101", desc = "")
        assertEquals("Skyline Pursuit", a.text(R.id.detail_title))
        assertEquals("2023", a.text(R.id.detail_date))
        assertEquals("★ 7.4", a.text(R.id.detail_rating_badge))
        assertEquals("Action" to "Adventure", a.text(R.id.pill_genre1) to a.text(R.id.pill_genre2))
        waitFor("description from detail") { a.text(R.id.detail_desc).startsWith("A courier races") }
        waitFor("quality badges") { a.findViewById<View>(R.id.detail_badge_2).visibility == View.VISIBLE }
        // Badges show the listed resolutions with a P suffix.
        assertEquals("720P" to "1080P", a.text(R.id.detail_badge_1) to a.text(R.id.detail_badge_2))

        waitFor("cast row") { a.rv(R.id.rv_cast).visibility == View.VISIBLE }
        assertEquals(3, a.rv(R.id.rv_cast).adapter!!.itemCount)
        // Tapping a cast member opens SeeAllActivity with an actor_search URL whose name is
        // form-encoded, so its space becomes +.
        a.rv(R.id.rv_cast).getChildAt(0).performClick()
        val seeAll = shadowOf(a).nextStartedActivity
        assertEquals(SeeAllActivity::class.java.name, seeAll.component!!.className)
        assertTrue(seeAll.getStringExtra("category_url")!!.endsWith("action=actor_search&name=Amara+Stone"))

        val pv = a.findViewById<PlayerView>(R.id.detail_trailer_player)
        waitFor("trailer") { pv.player != null }
        val player = pv.player!!
        assertEquals("${stub.baseUrl}/media/m101_trailer.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The trailer starts at volume 0, and the mute button raises it to 1.
        assertEquals(0f, player.volume)
        a.findViewById<View>(R.id.btn_trailer_mute).performClick()
        assertEquals(1f, player.volume)
    }

    @Test
    fun qualityBadgesComeFromTheQualitiesListWhenNoResolutionIsListed() {
        // Overrides the qualities route with an empty availableResolutions, so the badges must
        // come from the qualities entries' resolution numbers, 480 and 1080.
        stub.route(com.rensavan.stub.PROXY, "qualities") {
            stub.ok(JSONObject().put("availableResolutions", org.json.JSONArray())
                .put("qualities", org.json.JSONArray().put(JSONObject().put("resolution", 480)).put(JSONObject().put("resolution", 1080))))
        }
        val a = open("m101")
        waitFor("quality badges") { a.findViewById<View>(R.id.detail_badge_2).visibility == View.VISIBLE }
        assertEquals("480P" to "1080P", a.text(R.id.detail_badge_1) to a.text(R.id.detail_badge_2))
    }

    @Test
    fun seriesShowsSeasonsAndTheSeasonPickerSwitchesEpisodes() {
        val a = open("s201")
        waitFor("episodes") { a.rv(R.id.rv_episodes).adapter != null }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_episode_content).visibility)
        assertEquals("Season 01 ▼", a.text(R.id.btn_season_selector))
        assertEquals(3, a.rv(R.id.rv_episodes).adapter!!.itemCount)
        a.findViewById<View>(R.id.btn_season_selector).performClick()
        val menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        // Calling the popup's click listener with the item of id 2 selects season 2 without the
        // menu being shown.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(2))
        assertEquals("Season 02 ▼", a.text(R.id.btn_season_selector))
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_load_more_episodes).visibility)
        rows(a.rv(R.id.rv_episodes))[0].performClick()
        // The row tap only records an intent. Building PlayerActivity from it makes the player
        // send the stream request, which must name se=2 and ep=1.
        Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        waitFor("season 2 stream") { stub.requests.any { it.contains("subjectId=s201&se=2&ep=1&") } }
    }

    @Test
    fun freeAccountOnPremiumTitleGetsTheLockAndUpgradeOpensPayment() {
        // Any token counts as signed in, and without subscription_status the premium title ug_301
        // gets the lock dialog and nothing starts.
        prefs.edit().putString("user_token", "t").apply()
        val a = open("ug_301")
        a.findViewById<View>(R.id.btn_watch_now).performClick()
        val lock = ShadowDialog.getLatestDialog()
        assertEquals("Premium title", lock.findViewById<TextView>(R.id.tv_premium_dialog_title).text.toString())
        assertEquals(null, shadowOf(a).nextStartedActivity)
        lock.findViewById<View>(R.id.btn_premium_upgrade).performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // An active subscription_status lifts the lock, so watch now starts PlayerActivity
        // straight away.
        prefs.edit().putString("subscription_status", "active").apply()
        a.findViewById<View>(R.id.btn_watch_now).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun relatedListByGenreLeavesTheTitleItselfOut() {
        val a = open("m101")
        waitFor("related") { a.rv(R.id.rv_related).visibility == View.VISIBLE }
        assertEquals("More Like This", a.text(R.id.detail_related_title))
        val rv = a.rv(R.id.rv_related)
        assertEquals(2, rv.adapter!!.itemCount)
        // Unspecified specs, then a 2000×600 layout wide enough for both cards to be bound as
        // children.
        rv.measure(0, 0); rv.layout(0, 0, 2000, 600)
        val titles = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.card_title).text.toString() }
        assertEquals(listOf("Blade of the Moon", "Steel Horizon [English]"), titles)
        assertFalse(titles.contains("Skyline Pursuit"))
    }

    @Test
    fun myListIsCheckedOnOpenTogglesOnTheServerAndLocallyForAGuest() {
        signIn("list@rensavan.test")
        // Putting m101 on the server list makes check_my_list report it, so the label first reads
        // In List.
        stub.account("list@rensavan.test")!!.myList.add(JSONObject().put("subjectId", "m101"))
        val a = open("m101")
        // The label is the second child of the btn_list group.
        val label = (a.findViewById<ViewGroup>(R.id.btn_list)).getChildAt(1) as TextView
        waitFor("check_my_list") { label.text == "In List" }
        // The tap while in the list sends toggle_my_list, which empties the server list and flips
        // the label back.
        a.findViewById<View>(R.id.btn_list).performClick()
        waitFor("toggle_my_list") { label.text == "My List" }
        assertTrue(stub.account("list@rensavan.test")!!.myList.isEmpty())

        // Clearing prefs drops the token, making the user a guest. Requests from here on are
        // counted from sent.
        prefs.edit().clear().apply()
        val sent = stub.requests.size
        val guest = open("m102")
        guest.findViewById<View>(R.id.btn_list).performClick()
        val guestLabel = guest.findViewById<ViewGroup>(R.id.btn_list).getChildAt(1) as TextView
        waitFor("local toggle") { guestLabel.text == "In List" }
        assertTrue(LocalMyListManager.isInList(app, "m102"))
        // A guest's toggle is kept in LocalMyListManager and sends no my_list request.
        assertFalse(stub.requests.drop(sent).any { it.contains("my_list") })
    }

    @Test
    fun watchNowResumesTheEpisodeFromHistoryAndACardPlaysItsEpisode() {
        // The 30_000 and 60_000 values give the 50 percent progress asserted on the episode 2 card
        // below.
        runBlocking { dao.insertHistory(HistoryEntity("s201_2", "Harbor Watch - Ep 2", "", true, 30_000, 60_000, 10)) }
        val a = open("s201")
        // Watch now picks its episode from watchHistory, so both loads must finish before the tap.
        waitFor("episodes and history") { a.rv(R.id.rv_episodes).adapter != null && a.watchHistory.isNotEmpty() }
        a.findViewById<View>(R.id.btn_watch_now).performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals("s201" to true, play.getStringExtra("movie_id") to play.getBooleanExtra("is_series", false))
        assertEquals(2, play.getIntExtra("episode", 0))
        val cards = rows(a.rv(R.id.rv_episodes))
        assertEquals(50, cards[1].findViewById<android.widget.ProgressBar>(R.id.episode_progress).progress)
        // A card tap plays that card's own episode, 3 here, whatever the history says.
        cards[2].performClick()
        assertEquals(3, shadowOf(a).nextStartedActivity.getIntExtra("episode", 0))
    }

    @Test
    fun filmDownloadSpendsOneCreditAndEnqueuesTheChosenQuality() {
        signIn("film@rensavan.test")
        val a = open("m103")
        // Download is tapped only once qualitiesLoaded is true, so the dialog has quality rows.
        waitFor("qualities") { a.qualitiesLoaded }
        a.findViewById<View>(R.id.btn_download).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The second option is 720. The row must carry that URL, and the file name is the title
        // with spaces turned into underscores.
        rows(dialog.findViewById(R.id.rv_quality_options))[1].performClick()
        dialog.findViewById<View>(R.id.btn_start_download).performClick()
        waitFor("enqueued row") { row("m103") != null }
        assertEquals("${stub.baseUrl}/media/m103_720.mp4" to "Blade_of_the_Moon.mp4", row("m103")!!.url to row("m103")!!.filePath)
        // One film download costs one credit, on the server and in cached_credits alike.
        assertEquals(Accounts.FREE_CREDITS - 1, stub.account("film@rensavan.test")!!.credits)
        assertEquals(Accounts.FREE_CREDITS - 1, prefs.getInt("cached_credits", -1))
        waitFor("started popup") { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_download_started_title) != null }
        assertEquals("Download started", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_download_started_title).text)
    }

    @Test
    fun seriesDownloadOfTwoEpisodesSpendsTwoCreditsAndEnqueuesTwoRows() {
        signIn("series@rensavan.test")
        val a = open("s203")
        // Four episodes are fetched, yet the batch dialog below lists two rows.
        waitFor("episodes and qualities") { a.allFetchedEpisodes.size == 4 && a.qualitiesLoaded }
        a.findViewById<View>(R.id.btn_download).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(2, rows(dialog.findViewById(R.id.rv_episodes_selection)).size)
        // Select all picks both listed episodes, so two credits are spent and episode 3 gets no
        // row.
        dialog.findViewById<View>(R.id.iv_select_all).performClick()
        dialog.findViewById<View>(R.id.btn_start_download_batch).performClick()
        waitFor("two rows") { row("s203_1") != null && row("s203_2") != null }
        assertEquals(listOf(1, 2), listOf(row("s203_1")!!, row("s203_2")!!).map { it.episodeNumber })
        assertTrue(row("s203_2")!!.url.endsWith("/media/s203_s1_e2_1080.mp4"))
        assertEquals(Accounts.FREE_CREDITS - 2, stub.account("series@rensavan.test")!!.credits)
        assertEquals(null, row("s203_3"))
        // Both rows are set to status 16 before SeriesFolderActivity opens and lists them.
        runBlocking { dao.updateDownloadStatus("s203_1", 16); dao.updateDownloadStatus("s203_2", 16) }
        val folder = Robolectric.buildActivity(SeriesFolderActivity::class.java, Intent(app, SeriesFolderActivity::class.java)
            .putExtra("series_id", "s203")).setup().get()
        waitFor("folder rows") { folder.rv(R.id.rv_folder_episodes).childCount == 2 }
        // Tapping the second folder row starts playback of episode 2.
        folder.rv(R.id.rv_folder_episodes).getChildAt(1).performClick()
        assertEquals(2, shadowOf(folder).nextStartedActivity.getIntExtra("episode", 0))
        waitFor("started popup") { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_download_started_title) != null }
        assertEquals("2 downloads started", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_download_started_title).text)
    }

    @Test
    fun noCreditsShowsTheDialogAndEnqueuesNothing() {
        signIn("broke@rensavan.test", credits = 0)
        val a = open("m104")
        waitFor("qualities") { a.qualitiesLoaded }
        a.findViewById<View>(R.id.btn_download).performClick()
        // With 0 credits the start button leads to an AlertDialog, and no row is written and no
        // stream URL is requested.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_start_download).performClick()
        waitFor("out of credits dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        val msg = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString()
        assertTrue(msg, msg.startsWith("You have 0 download credits remaining"))
        assertEquals(null, row("m104"))
        assertFalse(stub.requests.any { it.contains("action=stream") })
    }

    @Test
    fun feedbackPostsTheSubjectPrefixedWithTheTitle() {
        signIn("report@rensavan.test")
        val a = open("m105")
        a.findViewById<View>(R.id.btn_report_problem).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_dialog_subject).setText("No sound")
        dialog.findViewById<EditText>(R.id.et_dialog_message).setText("Audio is missing after 5 minutes")
        // The subject is sent with the title in brackets before it. Once the report is stored,
        // ReportsActivity is opened.
        dialog.findViewById<View>(R.id.btn_dialog_send).performClick()
        waitFor("report stored") { stub.accounts.reports.isNotEmpty() }
        assertEquals("[Home for the Holidays] No sound", stub.accounts.reports.single().subject)
        waitFor("reports screen") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(ReportsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
