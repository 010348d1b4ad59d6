/*
 * Extension functions on Line that derive display data from the line's name. realLocationName
 * pulls a location substring out of the name using a regex read from RemoteConfigManager.
 * locationName normalises a few Chinese region names from that substring. getName optionally
 * strips the raw substring from the name. locationFlag maps the normalised location to a flag
 * drawable, using the app logo as the fallback. Nothing is cached: the pattern is read and
 * compiled again on every call, so a remote config change applies on the next call, and the
 * functions can be called in any order.
 */
package com.ralvovio.demo.extension

import androidx.annotation.DrawableRes
import com.ralvovio.connect.Line
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.ui.R

/**
 * used to generate actual locationName from the line name, using the first group of the remote-configured regex.
 */
private fun Line.realLocationName(): String? = try { // we have to make sure this doesn't crash during runtime when name is not according to format expected
    // find returns the first match or null, so a name the pattern does not match yields null.
    // groupValues[0] is the whole match and [1] is the first capture group, which is "" if that
    // group did not take part in the match. If the configured pattern is invalid, the Regex
    // constructor throws. If the pattern has no group, get(1) throws IndexOutOfBoundsException.
    // The catch turns both failures into "", so callers see three outcomes: null for no match, ""
    // for failure, and the captured text otherwise. For example, a pattern like ^(\S+)\s applied
    // to "Japan 03" would give "Japan".
    Regex(RemoteConfigManager.lineLocationRegex()).find(name)?.groupValues?.get(1)
} catch (e: Exception) {
    ""
}

/**
 * used for processing Hong Kong, Taiwan and Macau locationName.
 */
fun Line.locationName() = realLocationName()?.run {
    // The match is exact string equality on the extracted location. Only these five spellings are
    // rewritten; each gets a parenthesised suffix in the same script, Simplified or Traditional.
    // Every other value, including "" from a failed extraction, is returned unchanged, and a null
    // extraction stays null because run is reached only through ?. on a non-null value.
    // locationFlag has branches for the rewritten forms, so any new rewrite added here needs a
    // matching branch there, or that location will show the logo instead of a flag.
    when (this) {
        "香港" -> "香港(中国)"
        "台湾" -> "台湾(中国)"
        "臺灣" -> "臺灣(中國)"
        "澳门" -> "澳门(中国)"
        "澳門" -> "澳門(中國)"
        else -> this
    }
}

/**
 * used for getting name, optionally without its location part, with a leading space removed.
 */
fun Line.getName(): String {
        // This local var shadows the Line property, so the edits below change only this copy and
        // never the Line itself.
        var name = name
    // This uses the raw extracted text rather than locationName, because the rewritten form such
    // as 香港(中国) never appears in the name itself. replaceFirst removes the first occurrence
    // anywhere in the name, not only at the start. When extraction gives null or "", the old value
    // is "". Its first index is 0 and it is replaced by "", so the name is left unchanged. The
    // regex is evaluated again here, separately from any locationName call.
    if (RemoteConfigManager.lineNameExcludeLocation()) name = name.replaceFirst(realLocationName() ?: "", "")
    // Exactly one leading space is removed, and this runs whether or not the location was
    // excluded. For example, if the name is "香港 01" and the extracted text is "香港", the previous
    // step gives " 01" and this step gives "01". A name with two leading spaces, such as "  01",
    // becomes " 01".
    if (name.startsWith(" ")) name = name.replaceFirst(" ", "")
    // The result can be an empty string when the whole name equals the extracted location, or " "
    // alone after removal.
    return name
}

/**
 * used for getting related location icon drawable.
 * Matches location by: ISO 3166-1 alpha-2 or alpha-3 code, Chinese name (Simplified and Traditional), and English name.
 */
@DrawableRes
fun Line.locationFlag() = locationName()?.let {
    // The branches compare the normalised location by exact, case-sensitive equality, checked top
    // to bottom, and the first match wins. There is no trimming, so "jp" or "Japan " fall through
    // to else. Codes, Chinese spellings and English names often point to the same drawable: "JP",
    // "JPN", "日本" and "Japan" all give ic_flag_jp. For example, an extracted "澳门" becomes "澳门(中国)"
    // in locationName and lands on ic_flag_mo. An unmatched value, including "", takes the else
    // branch, and a null location is caught by the trailing elvis, so every call returns a
    // drawable id and never null. To support a new location, add both a branch here and the
    // matching drawable resource.
    when (it) {
        // ISO 3166-1 alpha-2 codes
        "AF" -> R.drawable.ic_flag_af // Afghanistan
        "AL" -> R.drawable.ic_flag_al // Albania
        "AM" -> R.drawable.ic_flag_am // Armenia
        "AT" -> R.drawable.ic_flag_at // Austria
        "AU" -> R.drawable.ic_flag_au // Australia
        "BD" -> R.drawable.ic_flag_bd // Bangladesh
        "BE" -> R.drawable.ic_flag_be // Belgium
        "BG" -> R.drawable.ic_flag_bg // Bulgaria
        "BR" -> R.drawable.ic_flag_br // Brazil
        "CA" -> R.drawable.ic_flag_ca // Canada
        "CH" -> R.drawable.ic_flag_ch // Switzerland
        "CN" -> R.drawable.ic_flag_cn // China
        "CO" -> R.drawable.ic_flag_co // Colombia
        "CZ" -> R.drawable.ic_flag_cz // Czech Republic
        "DE" -> R.drawable.ic_flag_de // Germany
        "DK" -> R.drawable.ic_flag_dk // Denmark
        "DO" -> R.drawable.ic_flag_do // Dominican Republic
        "EE" -> R.drawable.ic_flag_ee // Estonia
        "EG" -> R.drawable.ic_flag_eg // Egypt
        "ES" -> R.drawable.ic_flag_es // Spain
        "FI" -> R.drawable.ic_flag_fi // Finland
        "FR" -> R.drawable.ic_flag_fr // France
        "GB" -> R.drawable.ic_flag_gb // UK
        "GR" -> R.drawable.ic_flag_gr // Greece
        "HK" -> R.drawable.ic_flag_hk // Hong Kong
        "HU" -> R.drawable.ic_flag_hu // Hungary
        "ID" -> R.drawable.ic_flag_id // Indonesia
        "IE" -> R.drawable.ic_flag_ie // Ireland
        "IL" -> R.drawable.ic_flag_il // Israel
        "IN" -> R.drawable.ic_flag_in // India
        "IQ" -> R.drawable.ic_flag_iq // Iraq
        "IR" -> R.drawable.ic_flag_ir // Iran
        "IT" -> R.drawable.ic_flag_it // Italy
        "JM" -> R.drawable.ic_flag_jm // Jamaica
        "JO" -> R.drawable.ic_flag_jo // Jordan
        "JP" -> R.drawable.ic_flag_jp // Japan
        "KE" -> R.drawable.ic_flag_ke // Kenya
        "KH" -> R.drawable.ic_flag_kh // Cambodia
        "KP" -> R.drawable.ic_flag_kp // N. Korea
        "KR" -> R.drawable.ic_flag_kr // S. Korea
        "KZ" -> R.drawable.ic_flag_kz // Kazakhstan
        "LA" -> R.drawable.ic_flag_la // Laos
        "LB" -> R.drawable.ic_flag_lb // Lebanon
        "LT" -> R.drawable.ic_flag_lt // Lithuania
        "LU" -> R.drawable.ic_flag_lu // Luxembourg
        "LV" -> R.drawable.ic_flag_lv // Latvia
        "LY" -> R.drawable.ic_flag_ly // Libyan
        "MA" -> R.drawable.ic_flag_ma // Morocco
        "MC" -> R.drawable.ic_flag_mc // Monaco
        "ME" -> R.drawable.ic_flag_me // Montenegro
        "MM" -> R.drawable.ic_flag_mm // Myanmar
        "MO" -> R.drawable.ic_flag_mo // Macau
        "MU" -> R.drawable.ic_flag_mu // Mauritius
        "MV" -> R.drawable.ic_flag_mv // Maldives
        "MX" -> R.drawable.ic_flag_mx // Mexico
        "MY" -> R.drawable.ic_flag_my // Malaysia
        "NE" -> R.drawable.ic_flag_ne // Niger
        "NL" -> R.drawable.ic_flag_nl // Netherlands
        "NO" -> R.drawable.ic_flag_no // Norway
        "NP" -> R.drawable.ic_flag_np // Nepal
        "PA" -> R.drawable.ic_flag_pa // Panama
        "PE" -> R.drawable.ic_flag_pe // Peru
        "PH" -> R.drawable.ic_flag_ph // Philippines
        "PK" -> R.drawable.ic_flag_pk // Pakistan
        "PT" -> R.drawable.ic_flag_pt // Portugal
        "RO" -> R.drawable.ic_flag_ro // Romania
        "RU" -> R.drawable.ic_flag_ru // Russia
        "SA" -> R.drawable.ic_flag_sa // Saudi Arabia
        "SB" -> R.drawable.ic_flag_sb // Solomon Islands
        "SE" -> R.drawable.ic_flag_se // Sweden
        "SG" -> R.drawable.ic_flag_sg // Singapore
        "SO" -> R.drawable.ic_flag_so // Somalia
        "TH" -> R.drawable.ic_flag_th // Thailand
        "TR" -> R.drawable.ic_flag_tr // Turkey
        "TW" -> R.drawable.ic_flag_tw // Taiwan
        "UA" -> R.drawable.ic_flag_ua // Ukraine
        "US" -> R.drawable.ic_flag_us // United States
        "VE" -> R.drawable.ic_flag_ve // Venezuela
        "VN" -> R.drawable.ic_flag_vn // Vietnam
        "ZA" -> R.drawable.ic_flag_za // South Africa
        // ISO 3166-1 alpha-3 codes
        "AFG" -> R.drawable.ic_flag_af // Afghanistan
        "ALB" -> R.drawable.ic_flag_al // Albania
        "ARM" -> R.drawable.ic_flag_am // Armenia
        "AUS" -> R.drawable.ic_flag_au // Australia
        "AUT" -> R.drawable.ic_flag_at // Austria
        "BEL" -> R.drawable.ic_flag_be // Belgium
        "BGD" -> R.drawable.ic_flag_bd // Bangladesh
        "BGR" -> R.drawable.ic_flag_bg // Bulgaria
        "BRA" -> R.drawable.ic_flag_br // Brazil
        "CAN" -> R.drawable.ic_flag_ca // Canada
        "CHE" -> R.drawable.ic_flag_ch // Switzerland
        "CHN" -> R.drawable.ic_flag_cn // China
        "COL" -> R.drawable.ic_flag_co // Colombia
        "CZE" -> R.drawable.ic_flag_cz // Czech Republic
        "DEU" -> R.drawable.ic_flag_de // Germany
        "DNK" -> R.drawable.ic_flag_dk // Denmark
        "DOM" -> R.drawable.ic_flag_do // Dominican Republic
        "EGY" -> R.drawable.ic_flag_eg // Egypt
        "ESP" -> R.drawable.ic_flag_es // Spain
        "EST" -> R.drawable.ic_flag_ee // Estonia
        "FIN" -> R.drawable.ic_flag_fi // Finland
        "FRA" -> R.drawable.ic_flag_fr // France
        "GBR" -> R.drawable.ic_flag_gb // UK
        "GRC" -> R.drawable.ic_flag_gr // Greece
        "HKG" -> R.drawable.ic_flag_hk // Hong Kong
        "HUN" -> R.drawable.ic_flag_hu // Hungary
        "IDN" -> R.drawable.ic_flag_id // Indonesia
        "IRL" -> R.drawable.ic_flag_ie // Ireland
        "IRN" -> R.drawable.ic_flag_ir // Iran
        "IRQ" -> R.drawable.ic_flag_iq // Iraq
        "ISR" -> R.drawable.ic_flag_il // Israel
        "ITA" -> R.drawable.ic_flag_it // Italy
        "JAM" -> R.drawable.ic_flag_jm // Jamaica
        "JOR" -> R.drawable.ic_flag_jo // Jordan
        "JPN" -> R.drawable.ic_flag_jp // Japan
        "KAZ" -> R.drawable.ic_flag_kz // Kazakhstan
        "KEN" -> R.drawable.ic_flag_ke // Kenya
        "KHM" -> R.drawable.ic_flag_kh // Cambodia
        "KOR" -> R.drawable.ic_flag_kr // S. Korea
        "LAO" -> R.drawable.ic_flag_la // Laos
        "LBN" -> R.drawable.ic_flag_lb // Lebanon
        "LBY" -> R.drawable.ic_flag_ly // Libyan
        "IND" -> R.drawable.ic_flag_in // India
        "LTU" -> R.drawable.ic_flag_lt // Lithuania
        "LUX" -> R.drawable.ic_flag_lu // Luxembourg
        "LVA" -> R.drawable.ic_flag_lv // Latvia
        "MAC" -> R.drawable.ic_flag_mo // Macau
        "MAR" -> R.drawable.ic_flag_ma // Morocco
        "MCO" -> R.drawable.ic_flag_mc // Monaco
        "MDV" -> R.drawable.ic_flag_mv // Maldives
        "MEX" -> R.drawable.ic_flag_mx // Mexico
        "MMR" -> R.drawable.ic_flag_mm // Myanmar
        "MNE" -> R.drawable.ic_flag_me // Montenegro
        "MUS" -> R.drawable.ic_flag_mu // Mauritius
        "MYS" -> R.drawable.ic_flag_my // Malaysia
        "NER" -> R.drawable.ic_flag_ne // Niger
        "NLD" -> R.drawable.ic_flag_nl // Netherlands
        "NOR" -> R.drawable.ic_flag_no // Norway
        "NPL" -> R.drawable.ic_flag_np // Nepal
        "PAK" -> R.drawable.ic_flag_pk // Pakistan
        "PAN" -> R.drawable.ic_flag_pa // Panama
        "PER" -> R.drawable.ic_flag_pe // Peru
        "PHL" -> R.drawable.ic_flag_ph // Philippines
        "PRK" -> R.drawable.ic_flag_kp // N. Korea
        "PRT" -> R.drawable.ic_flag_pt // Portugal
        "ROU" -> R.drawable.ic_flag_ro // Romania
        "RUS" -> R.drawable.ic_flag_ru // Russia
        "SAU" -> R.drawable.ic_flag_sa // Saudi Arabia
        "SGP" -> R.drawable.ic_flag_sg // Singapore
        "SLB" -> R.drawable.ic_flag_sb // Solomon Islands
        "SOM" -> R.drawable.ic_flag_so // Somalia
        "SWE" -> R.drawable.ic_flag_se // Sweden
        "THA" -> R.drawable.ic_flag_th // Thailand
        "TUR" -> R.drawable.ic_flag_tr // Turkey
        "TWN" -> R.drawable.ic_flag_tw // Taiwan
        "UKR" -> R.drawable.ic_flag_ua // Ukraine
        "USA" -> R.drawable.ic_flag_us // United States
        "VEN" -> R.drawable.ic_flag_ve // Venezuela
        "VNM" -> R.drawable.ic_flag_vn // Vietnam
        "ZAF" -> R.drawable.ic_flag_za // South Africa
        // Chinese names
        "丹麥", "丹麦" -> R.drawable.ic_flag_dk
        "中国", "中國" -> R.drawable.ic_flag_cn
        "伊朗" -> R.drawable.ic_flag_ir
        "印度" -> R.drawable.ic_flag_in
        "臺灣", "台湾" -> R.drawable.ic_flag_tw
        "南非" -> R.drawable.ic_flag_za
        "埃及" -> R.drawable.ic_flag_eg
        "希腊", "希臘" -> R.drawable.ic_flag_gr
        "巴西" -> R.drawable.ic_flag_br
        "德国", "德國" -> R.drawable.ic_flag_de
        "挪威" -> R.drawable.ic_flag_no
        "捷克" -> R.drawable.ic_flag_cz
        "日本" -> R.drawable.ic_flag_jp
        "朝鮮", "朝鲜" -> R.drawable.ic_flag_kp
        "法国", "法國" -> R.drawable.ic_flag_fr
        "泰国", "泰國" -> R.drawable.ic_flag_th
        "澳門", "澳门" -> R.drawable.ic_flag_mo
        "瑞典" -> R.drawable.ic_flag_se
        "瑞士" -> R.drawable.ic_flag_ch
        "秘鲁", "秘魯" -> R.drawable.ic_flag_pe
        "約旦", "约旦" -> R.drawable.ic_flag_jo
        "緬甸", "缅甸" -> R.drawable.ic_flag_mm
        "美国", "美國" -> R.drawable.ic_flag_us
        "老挝", "老撾" -> R.drawable.ic_flag_la
        "英国", "英國" -> R.drawable.ic_flag_gb
        "荷兰", "荷蘭" -> R.drawable.ic_flag_nl
        "芬蘭", "芬兰" -> R.drawable.ic_flag_fi
        "越南" -> R.drawable.ic_flag_vn
        "韩国", "韓國" -> R.drawable.ic_flag_kr
        "香港" -> R.drawable.ic_flag_hk
        "黑山" -> R.drawable.ic_flag_me
        "所罗门群岛", "所羅門群島" -> R.drawable.ic_flag_sb
        "印度尼西亚", "印度尼西亞" -> R.drawable.ic_flag_id
        "哈萨克斯坦", "哈薩克斯坦" -> R.drawable.ic_flag_kz
        "香港(中国)", "香港(中國)" -> R.drawable.ic_flag_hk
        "澳门(中国)", "澳門(中國)" -> R.drawable.ic_flag_mo
        "臺灣(中國)" -> R.drawable.ic_flag_tw
        "台湾(中国)" -> R.drawable.ic_flag_tw
        // Other names
        "Iran" -> R.drawable.ic_flag_ir
        "Iraq" -> R.drawable.ic_flag_iq
        "Peru" -> R.drawable.ic_flag_pe
        "Vine" -> R.drawable.ic_flag_vn
        "乌克兰" -> R.drawable.ic_flag_ua
        "伊拉克" -> R.drawable.ic_flag_iq
        "以色列" -> R.drawable.ic_flag_il
        "俄罗斯", "俄羅斯"  -> R.drawable.ic_flag_ru
        "利比亚", "利比亞" -> R.drawable.ic_flag_ly
        "加拿大" -> R.drawable.ic_flag_ca
        "匈牙利" -> R.drawable.ic_flag_hu
        "卢森堡", "盧森堡" -> R.drawable.ic_flag_lu
        "土耳其" -> R.drawable.ic_flag_tr
        "奥地利", "奧地利" -> R.drawable.ic_flag_at
        "墨西哥" -> R.drawable.ic_flag_mx
        "尼日尔", "尼日爾" -> R.drawable.ic_flag_ne
        "尼泊尔", "尼泊爾" -> R.drawable.ic_flag_np
        "巴拿馬", "巴拿马" -> R.drawable.ic_flag_pa
        "意大利" -> R.drawable.ic_flag_it
        "愛爾蘭" -> R.drawable.ic_flag_ie
        "摩洛哥" -> R.drawable.ic_flag_ma
        "新加坡" -> R.drawable.ic_flag_sg
        "摩納哥", "摩纳哥" -> R.drawable.ic_flag_mc
        "柬埔寨" -> R.drawable.ic_flag_kh
        "比利时", "比利時" -> R.drawable.ic_flag_be
        "烏克蘭" -> R.drawable.ic_flag_ua
        "牙买加" -> R.drawable.ic_flag_jm
        "爱尔兰" -> R.drawable.ic_flag_ie
        "牙買加" -> R.drawable.ic_flag_jm
        "立陶宛" -> R.drawable.ic_flag_lt
        "索馬裏" -> R.drawable.ic_flag_so
        "索马里" -> R.drawable.ic_flag_so
        "肯尼亚", "肯尼亞" -> R.drawable.ic_flag_ke
        "菲律宾", "菲律賓" -> R.drawable.ic_flag_ph
        "葡萄牙" -> R.drawable.ic_flag_pt
        "西班牙" -> R.drawable.ic_flag_es
        "阿富汗" -> R.drawable.ic_flag_af
        "黎巴嫩" -> R.drawable.ic_flag_lb
        "Israel" -> R.drawable.ic_flag_il
        "Jordan" -> R.drawable.ic_flag_jo
        "United States" -> R.drawable.ic_flag_us
        "Latvia" -> R.drawable.ic_flag_lv
        "Libyan" -> R.drawable.ic_flag_ly
        "Mexico" -> R.drawable.ic_flag_mx
        "Monaco" -> R.drawable.ic_flag_mc
        "Norway" -> R.drawable.ic_flag_no
        "Panama" -> R.drawable.ic_flag_pa
        "Russia" -> R.drawable.ic_flag_ru
        "Sweden" -> R.drawable.ic_flag_se
        "Taiwan" -> R.drawable.ic_flag_tw
        "Turkey" -> R.drawable.ic_flag_tr
        "Luxembourg" -> R.drawable.ic_flag_lu
        "Switzerland" -> R.drawable.ic_flag_ch
        "Morocco" -> R.drawable.ic_flag_ma
        "Hungary" -> R.drawable.ic_flag_hu
        "Australia" -> R.drawable.ic_flag_au
        "Bulgaria" -> R.drawable.ic_flag_bg
        "Romania" -> R.drawable.ic_flag_ro
        "Myanmar" -> R.drawable.ic_flag_mm
        "Denmark" -> R.drawable.ic_flag_dk
        "Dominican Republic" -> R.drawable.ic_flag_do
        "Netherlands" -> R.drawable.ic_flag_nl
        "Afghanistan" -> R.drawable.ic_flag_af
        "Bangladesh" -> R.drawable.ic_flag_bd
        "the Lao People's Democratic Republic" -> R.drawable.ic_flag_la
        "Ireland" -> R.drawable.ic_flag_ie
        "Colombia" -> R.drawable.ic_flag_co
        "Philippines" -> R.drawable.ic_flag_ph
        "HongKong" -> R.drawable.ic_flag_hk
        "Solomon" -> R.drawable.ic_flag_sb
        "Somalia" -> R.drawable.ic_flag_so
        "Mauritius" -> R.drawable.ic_flag_mu
        "Jamaica" -> R.drawable.ic_flag_jm
        "Cambodia" -> R.drawable.ic_flag_kh
        "England" -> R.drawable.ic_flag_gb
        "United Kingdom" -> R.drawable.ic_flag_gb
        "English" -> R.drawable.ic_flag_gb
        "China" -> R.drawable.ic_flag_cn
        "Egypt" -> R.drawable.ic_flag_eg
        "India" -> R.drawable.ic_flag_in
        "Italy" -> R.drawable.ic_flag_it
        "Japan" -> R.drawable.ic_flag_jp
        "Kenya" -> R.drawable.ic_flag_ke
        "Korea" -> R.drawable.ic_flag_kr
        "Macao" -> R.drawable.ic_flag_mo
        "Nepal" -> R.drawable.ic_flag_np
        "Niger" -> R.drawable.ic_flag_ne
        "Spain" -> R.drawable.ic_flag_es
        "Malaysia" -> R.drawable.ic_flag_my
        "Maldives" -> R.drawable.ic_flag_mv
        "Kazakhstan" -> R.drawable.ic_flag_kz
        "Estonia" -> R.drawable.ic_flag_ee
        "Montenegro" -> R.drawable.ic_flag_me
        "Czech Republic" -> R.drawable.ic_flag_cz
        "The United Kingdom" -> R.drawable.ic_flag_gb
        "Singapore" -> R.drawable.ic_flag_sg
        "保加利亚", "保加利亞" -> R.drawable.ic_flag_bg
        "亚美尼亚", "亞美尼亞" -> R.drawable.ic_flag_am
        "Saudi Arabia" -> R.drawable.ic_flag_sa
        "South Africa" -> R.drawable.ic_flag_za
        "哥伦比亚", "哥倫比亞" -> R.drawable.ic_flag_co
        "委内瑞拉", "委內瑞拉" -> R.drawable.ic_flag_ve
        "多米尼加" -> R.drawable.ic_flag_do
        "Hong Kong" -> R.drawable.ic_flag_hk
        "孟加拉国", "孟加拉國" -> R.drawable.ic_flag_bd
        "巴基斯坦" -> R.drawable.ic_flag_pk
        "Albania" -> R.drawable.ic_flag_al
        "愛沙尼亞" -> R.drawable.ic_flag_ee
        "America" -> R.drawable.ic_flag_us
        "拉脱维亚", "拉脫維亞" -> R.drawable.ic_flag_lv
        "Portugal" -> R.drawable.ic_flag_pt
        "Finland" -> R.drawable.ic_flag_fi
        "沙特阿拉伯" -> R.drawable.ic_flag_sa
        "毛里求斯","毛裏求斯" -> R.drawable.ic_flag_mu
        "澳大利亚", "澳大利亞" -> R.drawable.ic_flag_au
        "爱沙尼亚" -> R.drawable.ic_flag_ee
        "Armenia" -> R.drawable.ic_flag_am
        "Venezuela" -> R.drawable.ic_flag_ve
        "罗马尼亚", "羅馬尼亞" -> R.drawable.ic_flag_ro
        "Austria" -> R.drawable.ic_flag_at
        "Pakistan" -> R.drawable.ic_flag_pk
        "Thailand" -> R.drawable.ic_flag_th
        "馬來西亞", "马来西亚" -> R.drawable.ic_flag_my
        "馬爾代夫", "马尔代夫" -> R.drawable.ic_flag_mv
        "Ukraine" -> R.drawable.ic_flag_ua
        "Lithuania" -> R.drawable.ic_flag_lt
        "Belgium" -> R.drawable.ic_flag_be
        "Indonesia" -> R.drawable.ic_flag_id
        "Germany" -> R.drawable.ic_flag_de
        "Lebanon" -> R.drawable.ic_flag_lb
        "阿尔巴尼亚" -> R.drawable.ic_flag_al
        "Brazil" -> R.drawable.ic_flag_br
        "Canada" -> R.drawable.ic_flag_ca
        "阿爾巴尼亞" -> R.drawable.ic_flag_al
        "France" -> R.drawable.ic_flag_fr
        "Greece" -> R.drawable.ic_flag_gr
        else -> R.drawable.ic_logo_new
    }
} ?: R.drawable.ic_logo_new
