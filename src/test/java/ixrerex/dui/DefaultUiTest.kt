/*
 * Robolectric tests that drive the default-UI classes inside a real Activity, which also serves as
 * the context and parent for every view. The fixture items cover each case a consent row needs: an
 * active consent with a link, a passive consent with a link, and a plain active consent. Adapters
 * are exercised by calling onCreateViewHolder and onBindViewHolder by hand, not through a laid-out
 * list. The one exception is the private list() helper, which measures, lays out and re-attaches a
 * real RecyclerView before the fading-edge assertions read it.
 */
package ixrerex.dui

import android.app.Activity
import android.graphics.Bitmap
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateRegistryOwner
import com.ixrerex.defaultui.R
import com.ixrerex.defaultui.view.ConsentListAdapter
import com.ixrerex.sdk.consent.IxrerexConsentItem
import com.ixrerex.sdk.enums.IxrerexConsentType
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import com.ixrerex.sdk.enums.IxrerexDataCenter
import com.ixrerex.sdk.handler.IxrerexRejectHandler
import com.ixrerex.sdk.views.IxrerexRejectView
import ixrerex.core.RoundedBitmapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The identity SDK's default-UI pieces: consent and reject lists, the web-flow view model and the view helpers. */
@RunWith(RobolectricTestRunner::class)
class DefaultUiTest {
    /**
     * setup() takes the Activity through create, start and resume, so list() can later set it as
     * content.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val terms = IxrerexConsentItem("I accept the <a href=\"https://terms.example/\">terms</a>", IxrerexConsentType.ACTIVE)
    private val notice = IxrerexConsentItem("Read the <a href=\"https://privacy.example/\">notice</a>", IxrerexConsentType.PASSIVE)
    private val marketing = IxrerexConsentItem("Send me offers", IxrerexConsentType.ACTIVE)

    @Test
    fun consentRowsShowLinkedTextAndSwitchesForActiveConsents() {
        val changes = mutableListOf<Pair<String, Boolean>>()
        // The callback logs each report as the item's text and the checked flag, so the assertions
        // can see which item fired and in what order.
        val record = { item: IxrerexConsentItem, checked: Boolean -> changes += item.text to checked; Unit }
        val adapter = ConsentListAdapter(listOf(terms, notice), emptyList(), record)
        // The parent is only used for inflation, and viewType 0 is the adapter's single row type.
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        val text = holder.itemView.findViewById<TextView>(R.id.tv_consent_item)

        // nothing left unconsented: the active consent starts checked and reports it
        adapter.onBindViewHolder(holder, 0)
        assertTrue(holder.consentSwitch.isChecked)
        assertEquals(View.VISIBLE, holder.consentSwitch.visibility)
        // Binding alone already reported the item once as checked, before any tap.
        assertEquals(listOf(terms.text to true), changes)
        // The anchor markup is dropped from the shown text, but the link survives as a span.
        assertEquals("I accept the terms", text.text.toString())
        // single() fails if the text holds no URLSpan or more than one.
        assertEquals("https://terms.example/", (text.text as Spanned).getSpans(0, text.length(), URLSpan::class.java).single().url)

        // Position 1 is the passive notice, so binding it hides the switch.
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.GONE, holder.consentSwitch.visibility)

        // the holder reused for another active consent, with consents still open: it starts unchecked,
        // and only its own item reports changes
        changes.clear()
        val open = ConsentListAdapter(listOf(marketing), listOf(marketing), record)
        // The bind at position 1 left the switch hidden, so the test shows it again before
        // rebinding the terms item.
        holder.consentSwitch.visibility = View.VISIBLE
        // Rebinding terms leaves the switch checked and wired to terms, so the next bind must both
        // uncheck it and replace that listener.
        adapter.onBindViewHolder(holder, 0)
        changes.clear()
        open.onBindViewHolder(holder, 0)
        assertFalse(holder.consentSwitch.isChecked)
        // Unchecking during the rebind reported nothing, either through the old terms listener or
        // through the new one.
        assertEquals(emptyList<Pair<String, Boolean>>(), changes)
        // The click flips the switch from unchecked to checked, and only the marketing item
        // reports it.
        holder.consentSwitch.performClick()
        assertEquals(listOf(marketing.text to true), changes)
    }

    @Test
    fun rejectListRendersEachPartOfTheHandler() {
        val adapter = RejectAdapter { IxrerexRejectView(it) }
        // Before a handler is set, the list has no rows.
        assertEquals(0, adapter.itemCount)
        adapter.rejectHandler = IxrerexRejectHandler(listOf(IxrerexCredentialPart.FRONT, IxrerexCredentialPart.BACK))
        // There is one row per credential part in the handler: two here.
        assertEquals(2, adapter.itemCount)
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(IxrerexCredentialPart.BACK, holder.rejectView.credentialPart)
    }

    @Test
    fun webFlowViewModelPointsAtTheDataCentersBackend() {
        // The base URL for the SG data center comes from this system property.
        System.setProperty("ixrerex.backend.sg", "https://localhost:9/")
        val owner = object : SavedStateRegistryOwner {
            val registry = LifecycleRegistry(this)
            override val lifecycle: Lifecycle get() = registry
        }
        val factory = WebViewModelFactory(owner, "token-1", IxrerexDataCenter.SG, 3, RuntimeEnvironment.getApplication())
        val model = factory.create(WebViewModel::class.java)
        assertEquals("https://localhost:9/web?token=token-1&flags=3", model.url)
    }

    @Test
    fun viewHelpers() {
        // The bold tag becomes exactly one StyleSpan over "bold".
        val styled = fromHtml("<b>bold</b> text") as Spanned
        assertEquals("bold text", styled.toString())
        assertEquals(1, styled.getSpans(0, styled.length, StyleSpan::class.java).size)
        // A null source gives an empty string.
        assertEquals("", fromHtml(null))

        val view = View(activity)
        // Without a second argument, hiding means GONE; the second argument picks the hidden state
        // instead.
        view.setVisible(false)
        assertEquals(View.GONE, view.visibility)
        view.setVisible(false, View.INVISIBLE)
        assertEquals(View.INVISIBLE, view.visibility)
        view.setVisible(true)
        assertEquals(View.VISIBLE, view.visibility)
        // A plain view in the default test locale lays out left to right.
        assertFalse(LayoutDirectionHelper.isRtl(view))

        // a bitmap twice as wide as high, in a view of fixed width, gets half that height
        val image = RoundedBitmapView(activity)
        image.setImage(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 8f)
        // With the width fixed at 300, the height follows the bitmap's aspect: 300 × 200 / 400 =
        // 150, well under the 1000 limit.
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST))
        assertEquals(150, image.measuredHeight)
        // a square bitmap stays square
        image.setImage(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), 8f)
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST))
        // 300 × 200 / 200 = 300.
        assertEquals(300, image.measuredHeight)
    }

    /** A list of rows 50 high in a view 120 high; then a row attaches again, as when it scrolls in. */
    private fun list(rows: Int): RecyclerView {
        val list = RecyclerView(activity)
        // The fading edge is switched on first, so the test can see whether the helper turns it
        // off.
        list.isVerticalFadingEdgeEnabled = true
        list.layoutManager = LinearLayoutManager(activity)
        list.setAdapter(object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(activity).apply { minimumHeight = 50 }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
            override fun getItemCount() = rows
        })
        // Setting the list as content attaches it to a window, which the child re-attach below
        // needs.
        activity.setContentView(list, android.view.ViewGroup.LayoutParams(200, 120))
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY))
        // Measure and layout are done explicitly so the rows exist before the helper runs. Two
        // rows fill 100 of the 120; five rows need 250.
        list.layout(0, 0, 200, 120)
        // The helper is applied after layout; the detach and re-add that follow are what make it
        // check the list again.
        list.hideEdgesUnlessAtBottom()
        val first = list.getChildAt(0)
        list.removeView(first)
        list.addView(first, 0)
        return list
    }

    @Test
    fun listsThatOverflowLoseTheirFadingEdge() {
        assertTrue(list(2).isVerticalFadingEdgeEnabled)
        // Two rows (100 ≤ 120) keep the edge; five rows (250 > 120) overflow and lose it.
        assertFalse(list(5).isVerticalFadingEdgeEnabled)
    }

    @Test
    fun singleEventsReachOneObserverOnce() {
        val owner = object : androidx.lifecycle.LifecycleOwner {
            // The owner starts at STARTED, so both observers are active as soon as they subscribe.
            val registry = LifecycleRegistry(this).apply { handleLifecycleEvent(Lifecycle.Event.ON_START) }
            override val lifecycle: Lifecycle get() = registry
        }
        val events = SingleEventLiveData<String>()
        val first = mutableListOf<String>()
        val second = mutableListOf<String>()
        events.observe(owner) { first += it }
        events.observe(owner) { second += it }
        events.value = "opened"
        // The combined lists hold the value exactly once: one observer got it, but which one is
        // left open.
        assertEquals(listOf("opened"), first + second)
        val late = mutableListOf<String>()
        events.observe(owner) { late += it }
        // A plain LiveData replays its latest value to a new active observer; here the consumed
        // event is not replayed.
        assertEquals(emptyList<String>(), late)
    }
}
