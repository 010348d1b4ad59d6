/*
 * Serializable holder for one host string, empty by default.
 */
package com.ralvovio.presentation.entity

import java.io.Serializable

class HostEntity(var host: String = "") : Serializable
