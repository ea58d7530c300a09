// Stand-in for the carrier one-click login SDK, which no registry here serves: its auth page, made
// of plain views from the AuthUIConfig. Clicks answer the app's AuthUIControlClickListener with
// 700000 back, 700001 switch, 700002 login unticked, 700003 tick, 700004 privacy link {url, name};
// login with the box ticked gives the token listener 600000 and a token.
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

open class LoginAuthActivity : Activity() {
    private var checked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val helper = PhoneNumberAuthHelper.instance
        val config = helper?.uiConfig ?: AuthUIConfig()
        checked = config.privacyState
        window.statusBarColor = config.statusBarColor
        window.decorView.systemUiVisibility = config.statusBarUIFlag

        val root = FrameLayout(this)
        root.background = drawable(config.pageBackgroundPath)
        val logo = ImageView(this).apply { setImageDrawable(drawable(config.logoImgPath)) }
        root.addView(logo, at(config.logoOffsetY, dp(config.logoWidth), dp(config.logoHeight)))
        root.addView(text(config.sloganText, config.sloganTextColor, config.sloganTextSizeDp), at(config.sloganOffsetY))

        val login = Button(this).apply {
            text = config.logBtnText
            setTextColor(config.logBtnTextColor)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.logBtnTextSizeDp.toFloat())
            background = drawable(config.logBtnBackgroundPath)
            setOnClickListener { if (checked) helper?.onLogin() else click("700002", null) }
        }
        root.addView(login, at(config.logBtnOffsetY, dp(config.logBtnWidth), dp(config.logBtnHeight)))

        val box = ImageView(this)
        val showBox = { box.setImageDrawable(drawable(if (checked) config.checkedImgPath else config.uncheckedImgPath)) }
        showBox()
        box.contentDescription = AGREE
        box.setOnClickListener {
            checked = !checked
            showBox()
            click("700003", JSONObject().put("isChecked", checked).toString())
        }
        val link = text(TERMS_NAME, config.privacyLinkColor, config.privacyTextSizeDp)
        link.setOnClickListener { click("700004", JSONObject().put("url", TERMS_URL).put("name", TERMS_NAME).toString()) }
        val privacy = LinearLayout(this).apply {
            gravity = config.protocolLayoutGravity
            val side = dp(config.privacyTextSizeDp + 6)
            addView(box, LinearLayout.LayoutParams(side, side))
            addView(text(" $AGREE ", config.privacyBaseColor, config.privacyTextSizeDp))
            addView(link)
        }
        root.addView(privacy, at(config.privacyOffsetY, MATCH_PARENT, WRAP_CONTENT))

        if (!config.switchAccHidden) {
            val switch = text(config.switchAccText, config.switchAccTextColor, config.switchAccTextSizeDp)
            switch.setOnClickListener { click("700001", null) }
            root.addView(switch, at(config.switchOffsetY))
        }
        setContentView(root)
        helper?.onPageShown(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        click("700000", null)
        finish()
    }

    private fun click(code: String, json: String?) =
        PhoneNumberAuthHelper.instance?.clickListener?.onClick(code, this, json)

    /** An image of the app's drawables, by name. */
    private fun drawable(name: String?): Drawable? {
        val id = name?.let { resources.getIdentifier(it, "drawable", packageName) } ?: 0
        return if (id == 0) null else getDrawable(id)
    }

    private fun text(value: String, color: Int, sizeDp: Int) = TextView(this).apply {
        text = value
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp.toFloat())
    }

    private fun at(offsetY: Int, width: Int = WRAP_CONTENT, height: Int = WRAP_CONTENT) =
        FrameLayout.LayoutParams(width, height, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(offsetY) }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val AGREE = "I have read and agree to"
        // Fixed for every device here, whereas the SDK's page names and links the terms of the
        // carrier that the SIM belongs to.
        const val TERMS_NAME = "Carrier terms of service"
        const val TERMS_URL = "https://example.com/carrier-terms"
    }
}
