/*
 * Holds a nullable list of Plan, null when none was set.
 */
package com.ralvovio.presentation.entity

import com.ralvovio.presentation.bean.Plan

class PlanListEntity {
    var list: List<Plan>? = null
}
