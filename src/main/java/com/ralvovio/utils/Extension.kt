/*
 * Holds one shared, settable ServiceNotificationProvider reference, null until assigned.
 */
package com.ralvovio.utils

object Extension {
  var serviceNotification: ServiceNotificationProvider? = null
}
