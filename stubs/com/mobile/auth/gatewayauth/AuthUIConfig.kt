// Stand-in for the carrier one-click login SDK, which no registry here serves: how the auth page
// looks. Images are drawable names; sizes and offsets are in dp.
package com.mobile.auth.gatewayauth

import android.graphics.Color
import android.view.Gravity

class AuthUIConfig {
    internal var statusBarColor = Color.WHITE
    internal var statusBarUIFlag = 0
    internal var pageBackgroundPath: String? = null
    internal var logoImgPath: String? = null
    internal var logoWidth = 80
    internal var logoHeight = 80
    internal var logoOffsetY = 80
    internal var sloganText = ""
    internal var sloganTextColor = Color.BLACK
    internal var sloganTextSizeDp = 16
    internal var sloganOffsetY = 180
    internal var logBtnText = "Log in"
    internal var logBtnTextColor = Color.WHITE
    internal var logBtnTextSizeDp = 16
    internal var logBtnOffsetY = 300
    internal var logBtnWidth = 280
    internal var logBtnHeight = 48
    internal var logBtnBackgroundPath: String? = null
    internal var privacyBaseColor = Color.GRAY
    internal var privacyLinkColor = Color.BLUE
    internal var privacyOffsetY = 380
    internal var privacyTextSizeDp = 12
    internal var privacyState = false
    internal var checkedImgPath: String? = null
    internal var uncheckedImgPath: String? = null
    internal var protocolLayoutGravity = Gravity.CENTER
    internal var switchAccHidden = false
    internal var switchAccText = "Other ways to log in"
    internal var switchAccTextColor = Color.GRAY
    internal var switchAccTextSizeDp = 14
    internal var switchOffsetY = 440

    class Builder {
        private val config = AuthUIConfig()

        fun setStatusBarColor(color: Int) = apply { config.statusBarColor = color }
        fun setStatusBarUIFlag(flag: Int) = apply { config.statusBarUIFlag = flag }

        /** The stand-in page has no navigation bar: it is always hidden. */
        fun setNavHidden(hidden: Boolean) = this
        /**
         * The flag is ignored, while the SDK's builder uses it to hide the back button on its
         * navigation bar.
         */
        fun setNavReturnHidden(hidden: Boolean) = this
        fun setPageBackgroundPath(path: String) = apply { config.pageBackgroundPath = path }
        fun setLogoImgPath(path: String) = apply { config.logoImgPath = path }
        fun setLogoWidth(dp: Int) = apply { config.logoWidth = dp }
        fun setLogoHeight(dp: Int) = apply { config.logoHeight = dp }
        fun setLogoOffsetY(dp: Int) = apply { config.logoOffsetY = dp }
        fun setSloganText(text: String) = apply { config.sloganText = text }
        fun setSloganTextColor(color: Int) = apply { config.sloganTextColor = color }
        fun setSloganTextSizeDp(dp: Int) = apply { config.sloganTextSizeDp = dp }
        fun setSloganOffsetY(dp: Int) = apply { config.sloganOffsetY = dp }

        /** The number comes from the carrier's gateway, which the stand-in has not: no number field. */
        fun setNumberColor(color: Int) = this
        /**
         * Ignored, as is setNumFieldOffsetY below, whereas the SDK sizes and places the masked
         * phone number with them.
         */
        fun setNumberSizeDp(dp: Int) = this
        fun setNumFieldOffsetY(dp: Int) = this
        fun setLogBtnText(text: String) = apply { config.logBtnText = text }
        fun setLogBtnTextColor(color: Int) = apply { config.logBtnTextColor = color }
        fun setLogBtnTextSizeDp(dp: Int) = apply { config.logBtnTextSizeDp = dp }
        fun setLogBtnOffsetY(dp: Int) = apply { config.logBtnOffsetY = dp }
        fun setLogBtnWidth(dp: Int) = apply { config.logBtnWidth = dp }
        fun setLogBtnHeight(dp: Int) = apply { config.logBtnHeight = dp }
        fun setLogBtnBackgroundPath(path: String) = apply { config.logBtnBackgroundPath = path }
        fun setAppPrivacyColor(baseColor: Int, linkColor: Int) = apply {
            config.privacyBaseColor = baseColor
            config.privacyLinkColor = linkColor
        }
        fun setPrivacyOffsetY(dp: Int) = apply { config.privacyOffsetY = dp }
        fun setPrivacyTextSizeDp(dp: Int) = apply { config.privacyTextSizeDp = dp }
        fun setPrivacyState(checked: Boolean) = apply { config.privacyState = checked }
        fun setCheckedImgPath(path: String) = apply { config.checkedImgPath = path }
        fun setUncheckedImgPath(path: String) = apply { config.uncheckedImgPath = path }
        fun setProtocolLayoutGravity(gravity: Int) = apply { config.protocolLayoutGravity = gravity }
        fun setSwitchAccHidden(hidden: Boolean) = apply { config.switchAccHidden = hidden }
        fun setSwitchAccText(text: String) = apply { config.switchAccText = text }
        fun setSwitchAccTextColor(color: Int) = apply { config.switchAccTextColor = color }
        fun setSwitchAccTextSizeDp(dp: Int) = apply { config.switchAccTextSizeDp = dp }
        fun setSwitchOffsetY(dp: Int) = apply { config.switchOffsetY = dp }
        fun create() = config
    }
}
