/*
 * Static helpers for comma-delimited tag strings, numeric ID checks, payload timestamp formatting,
 * domain suffix matching and notification type labels. Tag strings are built with
 * addTagToTagString and queried through isTagPresentInTagString, which the feature checks call
 * with fixed tag names, ignoring case. Everything sits in the companion object, so callers need no
 * instance and no state is kept between calls.
 */
package com.quatera.pokey.util

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class PokeyUtils {
    companion object Factory {
        // constants
        const val UIDLen: Int = 2
        /**
         * Minimum length accepted by isValidHHIDUID.
         */
        private const val HHIDMinLen: Int = 3

        // misc
        private const val audioTrackingEnabledTag = "audio_tracking_enabled"
        private const val audioTrackingOnlyTag = "audio_tracking_only"
        const val noInAppTrackingTag = "no_inapp_tracking"
        const val migratedUserTag = "migrated_user"

        // we use comma as a tag delimeter
        fun isTagPresentInTagString(tag: String?, tagString: String?): Boolean {
            if (tag == null || tagString == null) {
                return false
            }
            if (tagString.equals(tag, true)
                || (tagString.contains(tag, true)
                        && ((tagString.indexOf(tag, 0, true) == 0
                        && tagString[tagString.indexOf(tag, 0, true) + tag.length] == ',')
                        || (tagString.indexOf(tag, 0, true) + tag.length == tagString.length
                        && tagString[tagString.indexOf(tag, 0, true) - 1] == ',')
                        || (tagString.indexOf(tag, 0, true) > 0
                        && tagString[tagString.indexOf(tag, 0, true) - 1] == ','
                        && tagString[tagString.indexOf(tag, 0, true) + tag.length] == ',')))
            ) {
                return true
            }
            // The first occurrence may sit inside a longer element, e.g. "ab" when looking for "b";
            // the elements after it are searched the same way.
            val next = tagString.indexOf(',', tagString.indexOf(tag, 0, true))
            return next >= 0 && isTagPresentInTagString(tag, tagString.substring(next + 1))
        }

        /**
         * Turns slash-separated tags into the comma form used here; null passes through unchanged.
         */
        fun replaceSlashByCommaInTagString(tagString: String?): String? {
            return tagString?.replace("/", ",", false)
        }

        /**
         * A null or empty tag leaves the string unchanged, and an empty or null string yields the
         * tag alone. Duplicates are not checked, so adding "a" to "a" gives "a,a".
         */
        fun addTagToTagString(tag: String?, tagString: String?): String? {
            if (tag == null || tag.isEmpty()) {
                return tagString
            }
            if (tagString == null || tagString.isEmpty()) {
                return tag
            }
            // tag's should always be prefixed by a comma, except of course the first one
            // if somehow last char of tagString is a comma
            if (tagString[tagString.length - 1] == ',') {
                // Avoids a doubled comma, which would create an empty element.
                return tagString + tag
            }
            return tagString + "," + tag
        }

        fun isDigitalMeteringEnabledInTags(tagString: String?): Boolean {
            // With no tags the default applies and metering stays on.
            if (tagString == null || tagString.isEmpty()) {
                return true
            }
            // digital metering is enabled unless audioTrackingOnlyTag is present in tagString
            return (!isTagPresentInTagString(audioTrackingOnlyTag, tagString))
        }

        /**
         * Either tag turns audio on, so audio_tracking_only enables audio while disabling digital
         * metering.
         */
        fun isAudioTrackingEnabledInTags(tagString: String?): Boolean {
            return (
                    isTagPresentInTagString(audioTrackingEnabledTag, tagString) || isTagPresentInTagString(
                        audioTrackingOnlyTag,
                        tagString
                    )
                    )
        }

        fun isNoInappTrackingEnabledInTags(tagString: String?): Boolean {
            if (isTagPresentInTagString(noInAppTrackingTag, tagString)) {
                return true
            }
            return false
        }

        fun isValidHHIDUID(id: String?): Boolean {
            // matches needs the whole string to be digits, so "123" passes, while "12" and "12a"
            // fail.
            return id != null && id.length >= HHIDMinLen && id.matches(Regex("\\d+"))
        }

        /**
         * SimpleDateFormat.format accepts a Date or a Number of epoch millis and throws on other
         * types. This variant uses the default time zone, and a new formatter is built on every
         * call.
         */
        fun getFormattedDateForPayloads(date: Any): String {
            return SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH
            ).format(date)
        }

        fun getFormattedDateForPayloadsInUTC(date: Any): String {
            val simpleDateFormat = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH
            )
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC");
            return simpleDateFormat.format(date)
        }

        /**
         * Returns the longest entry that equals domain or ends it right after a dot, ignoring
         * case, or "" if none does. For "a.example.com", the entry "ple.com" is skipped because
         * 'm' precedes it, while "example.com" and "a.example.com" both qualify and the longer one
         * is returned.
         */
        fun matchLongestDomainIfAny(domainList: Array<String>, domain: String): String {
            var longestMatchingDomain: String = ""
            for (aDomain in domainList) {
                val lenDiff: Int = domain.length - aDomain.length
                if (domain.lowercase(Locale.getDefault())
                        .endsWith(aDomain.lowercase(Locale.getDefault()), false)
                ) {
                    // Possible matching.  but, if lenDiff != 0 - then we want to make sure that it has a dot before matched value.
                    if (lenDiff != 0 && domain[lenDiff-1] != '.')
                        continue

                    // Cool.  Got one.
                    Debug.log("Marlo matchLongestDomainIfAny GOT A MATCH - domain=" + domain + ", value=" + aDomain + ", old longestMatchingDomain=" + longestMatchingDomain)
                    longestMatchingDomain =
                        if (aDomain.length > longestMatchingDomain.length) aDomain else longestMatchingDomain
                }
            }
            return longestMatchingDomain
        }

        fun getNotificationTypeText(notificationType: Int): String {
            // Codes 0 to 4 get names, and any other value maps to "UNKNOWN".
            return when (notificationType) {
                0 -> "PARTICIPATING"
                1 -> "PAUSED"
                2 -> "KILLED"
                3 -> "ACTION_REQUIRED"
                4 -> "TAP_TO_RESUME_AUDIO"
                else -> {
                    "UNKNOWN"
                }
            }
        }
    }
}
