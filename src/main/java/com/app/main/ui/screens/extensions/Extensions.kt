package com.app.main.ui.screens.extensions

import app.ui.common.utils.StringUtils

/** StringUtils' checks, as the overview's extension functions name them. */
fun CharSequence?.hasText(): Boolean = StringUtils.hasText(this)

fun isFlagSet(flag: Any?): Boolean = StringUtils.isFlagSet(flag)

fun Boolean.toVisibility(): Int = StringUtils.toVisibility(this)
