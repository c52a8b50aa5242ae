/*
 * Integer division truncates, so 1999 milliseconds give 1 second.
 */
package com.lorrovia.sdk.ubform.utils.ext

import java.util.Calendar

fun getTimeInSeconds(calendar: Calendar) = calendar.timeInMillis / 1000
