package e.a.a.u.c.r0.l.overview

/** A section title of the recipients sheet. */
class SectionHeaderItem(val title: String)

/** One recipient (a name) of the recipients sheet. */
class RecipientItem(val name: String)

/** A line between two sections of the recipients sheet. */
class DividerItem

/** The recipients sheet: sections of recipients, with dividers between them. */
class RecipientAdapter(items: MutableList<Any>) : TextRowAdapter<Any>(items) {
    override fun onBindViewHolder(holder: TextRowHolder, position: Int) = when (val item = items[position]) {
        is SectionHeaderItem -> holder.bind(item.title, null)
        is RecipientItem -> holder.bind(null, item.name)
        else -> holder.bind("—", null)
    }
}

/** A restriction's heading (optionally collapsed) in the restrictions sheet. */
class RestrictionHeaderItem(val heading: String?, val collapsed: Boolean)

/** A numbered restriction under its heading. */
class RestrictionItem(val text: String, val number: Int)

/** The restrictions sheet: each heading followed by its numbered restrictions. */
class RestrictionsAdapter(items: ArrayList<Any>) : TextRowAdapter<Any>(items) {
    override fun onBindViewHolder(holder: TextRowHolder, position: Int) = when (val item = items[position]) {
        is RestrictionHeaderItem -> holder.bind(item.heading, null)
        is RestrictionItem -> holder.bind(null, "${item.number}. ${item.text}")
        else -> holder.bind(null, null)
    }
}
