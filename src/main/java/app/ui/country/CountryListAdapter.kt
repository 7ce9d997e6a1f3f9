/*
 * Shows a searchable country picker in a RecyclerView, mixing header rows and country rows drawn
 * from one list of CountryResponse objects, where isHeader picks the row type. Two lists are kept:
 * countryList is what is shown and clicked, and countryListSearch is the full set that every
 * filter pass scans. The Filter builds a new matching list off the main thread and swaps it into
 * countryList, while resetCountryList shows the full set again. Taps on country rows go to the
 * CountryClickListener with the item at the tapped position in the list currently shown.
 */
package app.ui.country

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.common.isNumericValue
import app.utils.matchesSearchQuery
import co.valmera.app.data.model.signups.CountryResponse
import co.shield.kyvjj.R

/**
 * countryList is replaced on each filter or reset, so positions always refer to the current view
 * of the data, never to countryListSearch.
 */
class CountryListAdapter(
    val context: Context,
    private var countryList: ArrayList<CountryResponse>,
    private var countryListSearch: ArrayList<CountryResponse>,
    private val countryListListner: CountryClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    interface CountryClickListener {
        fun onCountrySelected(countryResponse: CountryResponse)
    }

    companion object {
        private const val VIEW_TYPE_ITEM = 1
        private const val VIEW_TYPE_HEADER = 2
    }

    /**
     * A new Filter is built on every call. Android runs performFiltering on a worker thread and
     * publishResults on the UI thread, so only publishResults touches countryList.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                val filteredRes = ArrayList<CountryResponse>()
                // When the constraint is null, values stays unset and publishResults leaves the
                // shown list unchanged. An empty countryListSearch publishes an empty list.
                if (constraint != null) {
                    if (countryListSearch.isNotEmpty()) {
                        // Header rows are tested like countries, so a header survives only if its
                        // own name or ISO matches the query.
                        for (country in countryListSearch) {
                            // Numeric queries are matched against the ISO field, others against the name
                            val isMatch: Boolean = if (constraint.isNumericValue()) {
                                matchesSearchQuery(country.countryISO, constraint.toString())
                            } else {
                                matchesSearchQuery(country.countryname, constraint.toString())
                            }
                            if (isMatch) {
                                filteredRes.add(country)
                            }
                        }
                    }
                    filterResults.values = filteredRes
                }
                return filterResults
            }

            /**
             * Filter results are taken only when values is non-null, so a null constraint keeps
             * the current list.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults) {
                results.values?.let {
                    countryList = it as ArrayList<CountryResponse>
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun getItemCount(): Int = countryList.size

    /**
     * The view type depends only on isHeader. onCreateViewHolder and onBindViewHolder throw for
     * any other value.
     */
    override fun getItemViewType(position: Int): Int {
        return if (countryList[position].isHeader) {
            VIEW_TYPE_HEADER
        } else {
            VIEW_TYPE_ITEM
        }
    }

    fun bindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as HeaderViewHolder
        val countryResponse = countryList[position]
        viewHolder.initialView.text = countryResponse.countryname
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            VIEW_TYPE_HEADER -> bindHeaderViewHolder(holder, position)
            VIEW_TYPE_ITEM -> bindCountryViewHolder(holder, position)
            else -> throw IllegalArgumentException()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                val headerView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_country_header, parent, false)
                HeaderViewHolder(headerView)
            }
            VIEW_TYPE_ITEM -> {
                val countryView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_country, parent, false)
                CountryViewHolder(countryView)
            }
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Joins the flag, three spaces, the name and the ISO in brackets. For example, name "Chile"
     * and ISO "56" give "<flag>   Chile (56)". The row is hidden (GONE) when either the name or
     * the ISO is empty.
     */
    @SuppressLint("SetTextI18n")
    fun bindCountryViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as CountryViewHolder
        val countryResponse = countryList[position]
        if (!TextUtils.isEmpty(countryResponse.countryname) && !TextUtils.isEmpty(countryResponse.countryISO)) {
            viewHolder.nameView.text = countryResponse.countryFlag
                .plus("   ")
                .plus(countryResponse.countryname)
                .plus(" (").plus(countryResponse.countryISO).plus(")")
            viewHolder.nameView.visibility = View.VISIBLE
        } else {
            viewHolder.nameView.visibility = View.GONE
        }
    }

    inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val nameView: TextView = itemView.findViewById(R.id.tv_country_name)

        init {
            itemView.setOnClickListener {
                // The position is NO_POSITION while the row is being removed or rebound, and
                // indexing with it would go out of range.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // This reads from countryList at tap time, so after filtering it picks the country
                // from the filtered list.
                countryListListner.onCountrySelected(countryList[adapterPosition])
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val initialView: TextView = itemView.findViewById(R.id.tv_countryInitial)
    }

    /**
     * Makes countryList point at the countryListSearch object itself, so both fields name the same
     * list until the next filter result replaces countryList.
     */
    fun resetCountryList() {
        countryList = countryListSearch
        notifyDataSetChanged()
    }
}
