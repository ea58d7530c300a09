/*
 * Login authorization screen that takes all its behaviour from LoginAuthActivity and only adds
 * debug logging of each lifecycle step under the CustomLoginAuth tag. Every override calls the
 * superclass first and logs after it.
 */
package com.example.ai_friends

import android.os.Bundle
import android.util.Log
import com.mobile.auth.gatewayauth.LoginAuthActivity

/**
 * 自定义登录授权页Activity
 * 继承自LoginAuthActivity
 */
class CustomLoginAuthActivity : LoginAuthActivity() {
    
    companion object {
        private const val TAG = "CustomLoginAuth"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // If the superclass onCreate fails, the error is logged with its stack trace and then
        // rethrown, so the activity still fails as it would without the wrapper.
        try {
            super.onCreate(savedInstanceState)
            Log.d(TAG, "CustomLoginAuthActivity onCreate called")
        } catch (e: Exception) {
            Log.e(TAG, "onCreate error", e)
            throw e
        }
    }
    
    override fun onStart() {
        super.onStart()
        Log.d(TAG, "CustomLoginAuthActivity onStart called")
    }
    
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "CustomLoginAuthActivity onResume called")
    }
    
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "CustomLoginAuthActivity onPause called")
    }
    
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "CustomLoginAuthActivity onStop called")
    }
    
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "CustomLoginAuthActivity onDestroy called")
    }
}
