/*
 * Notification entity type that declares no properties and carries no data.
 */
package com.ralvovio.presentation.entity

class NotificationEntity
