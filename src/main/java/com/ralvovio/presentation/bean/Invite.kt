/*
 * Invite reply type that declares no properties, so it carries no data.
 */
package com.ralvovio.presentation.bean

class Invite
