/*
 * Three challenge values whose underscore names need the naming-check suppression.
 */
package com.ralvovio.presentation.entity

@Suppress("PropertyName")
class GeetestEntity {
    var geetest_challenge: String? = null
    var geetest_validate: String? = null
    var geetest_seccode: String? = null
}
