package app.ui.common

/** True when the text is made of digits only, like a dialling code typed into a search box. */
fun CharSequence.isNumericValue(): Boolean = isNotEmpty() && all { it.isDigit() }
