/*
 * Models plan data that fastjson parses from JSON: class names, per-plan price ids by billing
 * period, localized plan info, traffic add-on plans and a trial plan id. The nested Item and
 * Feature types implement Parcelable by hand. In each one, writeToParcel and the Parcel
 * constructor must handle the same fields in the same order and with the same types. Adding a
 * field to only one of them shifts every later read and corrupts the object rebuilt from the
 * parcel.
 */
package com.ralvovio.presentation.bean

import android.os.Parcel
import android.os.Parcelable

import com.alibaba.fastjson.annotation.JSONField

class Malio(
    @JSONField(name = "class_name")
    var classes: List<ClassName>? = null,
    @JSONField(name = "plans_id")
    var ids: List<Id>? = null,
    @JSONField(name = "plans_info")
    var infos: List<Info>? = null,
    @JSONField(name = "traffic_plans")
    var trafficPlans: List<Traffic>? = null,
    @JSONField(name = "trial_plan_id")
    var trialId: String? = null,
) {

    class Cycle(
        var name: String? = "",
        var value: String?=""
    ) {
        companion object {
            /**
             * Builds a Cycle through the no-argument constructor and then assigns both fields. The
             * name must be non-null at the call site, while the value may be null.
             */
            fun create(name: String, value: String?): Cycle {
                val cycle = Cycle()
                cycle.name = name
                cycle.value = value
                return cycle
            }
        }
    }

    class Id(
        var key: String? = "",
        var values: Value? = null
    ) {
        /**
         * Maps keys that start with a digit, such as 1month, onto the properties month1 through
         * month24, because such keys cannot be Kotlin identifiers.
         */
        class Value(
            @JSONField(name = "1month")
            var month1: String? = "",
            @JSONField(name = "3month")
            var month3: String? = "",
            @JSONField(name = "6month")
            var month6: String? = "",
            @JSONField(name = "12month")
            var month12: String? = "",
            @JSONField(name = "24month")
            var month24: String? = ""
        )
    }

    class Info(
        var items: List<Item>? = null,
        var lang: String? = null
    ) {
        class Item(
            var id: String? = null,
            var name: String? = null,
            var price: String? = "",
            var currency: String? = "",
            var billing: String? = "",
            var features: List<Feature>? = null
        ): Parcelable {
            /**
             * Reads fields in the order writeToParcel writes them: five strings, then the typed
             * feature list. createTypedArrayList receives the Feature companion as its
             * Parcelable.Creator. A null list written by writeTypedList comes back as null.
             */
            constructor(parcel: Parcel) : this() {
                id = parcel.readString()
                name = parcel.readString()
                price = parcel.readString()
                currency = parcel.readString()
                billing = parcel.readString()
                features = parcel.createTypedArrayList(Feature)
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(id)
                parcel.writeString(name)
                parcel.writeString(price)
                parcel.writeString(currency)
                parcel.writeString(billing)
                parcel.writeTypedList(features)
            }

            override fun describeContents(): Int {
                return 0
            }

            /**
             * Must be named CREATOR so the Android Parcelable framework can find it. Each item is
             * rebuilt through the Parcel constructor.
             */
            companion object CREATOR : Parcelable.Creator<Item> {
                override fun createFromParcel(parcel: Parcel): Item {
                    return Item(parcel)
                }

                override fun newArray(size: Int): Array<Item?> {
                    return arrayOfNulls(size)
                }
            }

            class Feature(): Parcelable {
                var support = false
                var name = ""

                constructor(parcel: Parcel) : this() {
                    // The boolean travels as one byte, written as 1 or 0. On reading, any non-zero
                    // byte counts as true.
                    support = parcel.readByte() != 0.toByte()
                    // If the parcel holds a null string, name keeps its empty default instead of
                    // receiving null, since the property is non-null.
                    parcel.readString()?.let {
                        name = it
                    }
                }

                override fun writeToParcel(parcel: Parcel, flags: Int) {
                    parcel.writeByte(if (support) 1 else 0)
                    parcel.writeString(name)
                }

                override fun describeContents(): Int {
                    return 0
                }

                companion object CREATOR : Parcelable.Creator<Feature> {
                    override fun createFromParcel(parcel: Parcel): Feature {
                        return Feature(parcel)
                    }

                    override fun newArray(size: Int): Array<Feature?> {
                        return arrayOfNulls(size)
                    }
                }

            }
        }
    }

    /**
     * These items carry only an id and a name, parceled as two strings in that order.
     */
    class ClassName(
        var items: List<Item>? = null,
        var lang: String? = null
    ) {
        class Item(
            var id: String? = null,
            var name: String? = null
        ): Parcelable {
            constructor(parcel: Parcel) : this() {
                id = parcel.readString()
                name = parcel.readString()
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(id)
                parcel.writeString(name)
            }

            override fun describeContents(): Int {
                return 0
            }

            companion object CREATOR : Parcelable.Creator<Item> {
                override fun createFromParcel(parcel: Parcel): Item {
                    return Item(parcel)
                }

                override fun newArray(size: Int): Array<Item?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * The shopid key maps to planId. Traffic and price are kept as the strings received.
     */
    class Traffic(
        @JSONField(name = "shopid")
        var planId: String? = null,
        var traffic: String? = null,
        var price: String? = null
    )


}
