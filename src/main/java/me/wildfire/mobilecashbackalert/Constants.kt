/*
 * Shared string constants: the preferences file name, brace-wrapped placeholder tokens, device
 * broadcast action and extra keys, URL-processing outcomes and preference keys.
 */
package me.wildfire.mobilecashbackalert

class Constants {
    companion object {
        const val shared_pref_file = "mobilecashbackalert"
        const val defaultCommissionRate = "{defaultCommissionRate}"
        const val maxCommissionRate = "{maxCommissionRate}"
        const val merchantName = "{merchantName}"


        const val KEY_DEVICE = "key_device"
        const val ACTION_DEVICE_CREATED = "action_device_created"
        const val ACTION_SET_DEVICE_FAILED = "action_set_device_failed"


        const val key_url_processing = "url_processing"
        const val activate = "activate"
        const val share = "share"
        const val error = "error"

        /**
         * The stored key strings differ from the constant names, so renaming a constant doesn't
         * change data already saved under these keys.
         */
        const val LAST_CONCEPT_DOWNLOAD = "key_last_concept_download"
        const val eligibleDomains = "key_eligibleDomains"
        const val hasEligibleDomains = "key_has_eligible_domains"
        const val REFRESH_RATE_HOURS = "key_refresh_rate_hours"
    }

}
