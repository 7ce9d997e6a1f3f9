/*
 * Drives CountryListAdapter inside a real RecyclerView hosted by a Robolectric activity. The
 * fixture mixes two header rows with three countries. Tests read rows only after names() forces a
 * layout, and filter() runs the adapter's Filter and pumps the main looper until that filter's
 * completion listener fires. Clicks are reported through the CountryClickListener into selected.
 */
package app.ui.country

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.shield.kyvjj.R
import co.valmera.app.data.model.signups.CountryResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountryListAdapterTest {

    /**
     * Headers carry only an initial; countries carry name, dial code and ISO code, and the
     * expected texts show how those three are combined.
     */
    private val countries = arrayListOf(
        CountryResponse("I", isHeader = true),
        CountryResponse("India", "91", "IN"),
        CountryResponse("Indonesia", "62", "ID"),
        CountryResponse("N", isHeader = true),
        CountryResponse("Nepal", "977", "NP")
    )
    private val selected = mutableListOf<CountryResponse>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The fixture list is passed twice, once as a copy; the reset test shows all five original
     * rows come back after filtering.
     */
    private val adapter = CountryListAdapter(activity, ArrayList(countries), countries, object : CountryListAdapter.CountryClickListener {
        override fun onCountrySelected(countryResponse: CountryResponse) { selected.add(countryResponse) }
    })
    private val list = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = this@CountryListAdapterTest.adapter
        activity.setContentView(this)
    }

    /**
     * Filter.filter does its work off the main thread and publishes through the main looper, so
     * the loop sleeps briefly and idles the looper until the listener sets done.
     */
    private fun filter(query: CharSequence?) {
        var done = false
        adapter.filter.filter(query) { done = true }
        while (!done) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun names(): List<String> {
        // Laying out in a 1000 by 2000 area gives every row a holder;
        // findViewHolderForAdapterPosition returns null for rows not laid out, which would fail
        // the !!.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return (0 until adapter.itemCount).map { (list.findViewHolderForAdapterPosition(it)!!.itemView as TextView).text.toString() }
    }

    @Test
    fun headersUseTheHeaderLayoutAndCountriesShowFlagNameAndIso() {
        // A country row reads ISO, three spaces, name, then the dial code in parentheses. The
        // header row's layout has the initial view but no country-name view.
        assertEquals(listOf("I", "IN   India (91)", "ID   Indonesia (62)", "N", "NP   Nepal (977)"), names())
        assertNotNull(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_countryInitial))
        assertNull(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_country_name))
    }

    @Test
    fun filtersByNameOrByDigitsOnTheIsoField() {
        // "nep" matches Nepal by name regardless of case. A digit query matches the dial code: "9"
        // keeps 91 and 977, drops 62, and drops both headers.
        filter("nep")
        assertEquals(listOf("NP   Nepal (977)"), names())
        filter("9")
        assertEquals(listOf("IN   India (91)", "NP   Nepal (977)"), names())
    }

    @Test
    fun noMatchEmptiesTheListNullKeepsItAndResetRestoresIt() {
        // After "zz" empties the list, a null query leaves that empty result in place; only
        // resetCountryList brings back all five rows, headers included.
        filter("zz")
        assertEquals(0, adapter.itemCount)
        filter(null)
        assertEquals(0, adapter.itemCount)
        adapter.resetCountryList()
        assertEquals(countries.size, adapter.itemCount)
    }

    @Test
    fun clickReportsTheRowOfTheFilteredList() {
        // Position 0 of the filtered list is Indonesia, while in the full list it is the "I"
        // header, so the click must report the filtered row.
        filter("62")
        names()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(listOf("Indonesia"), selected.map { it.countryname })
    }

    @Test
    fun aRowWithoutIsoIsHiddenAndACompleteRowBoundToTheSameHolderShows() {
        // Bhutan has an empty dial code, so its row is hidden. Binding UAE to the same holder must
        // set it visible again, so visibility is reset on every bind.
        val rows = arrayListOf(CountryResponse("Bhutan", "", "BT"), CountryResponse("UAE", "971", "AE"))
        val adapter = CountryListAdapter(activity, rows, rows, object : CountryListAdapter.CountryClickListener {
            override fun onCountrySelected(countryResponse: CountryResponse) {}
        })
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        assertEquals(View.GONE, holder.itemView.visibility)
        adapter.bindViewHolder(holder, 1)
        assertEquals(View.VISIBLE, holder.itemView.visibility)
        assertEquals("AE   UAE (971)", (holder.itemView as TextView).text.toString())
    }
}
