package com.dorbedex.dorbedex

import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.DialogFragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.card.issue.CardEventListener
import app.database.IdeeDatabaseHelper
import app.model.user.AuthPresenter
import app.account.SharedPreferenceData
import app.util.AppUtils
import app.util.IndexChangeListener
import io.id123.unionid.R

class DashboardNativeActivity() : BaseActivity2(), View.OnClickListener, CardEventListener, IndexChangeListener {
    private var backendHelper = AuthPresenter()
    private var sharedPreferenceData = SharedPreferenceData()
    private lateinit var databaseHelperDashBoardInfo: IdeeDatabaseHelper

    private lateinit var linearNoAddedCard: LinearLayout
    private lateinit var imageUserPhoto : ImageView

    private var shouldRedirectToLogin = false

    override fun loadUserPhoto() {
        val mPhotoLink = sharedPreferenceData.getString(this@DashboardNativeActivity, "USER_PROFILE_PHOTO")
        // A null or empty link leaves the current image as it is.
        if (!AppUtils.isNullOrEmpty(mPhotoLink)) {
            // The stale bitmap is cleared and the placeholder shown before any async load replaces
            // it.
            imageUserPhoto.setImageBitmap(null)
            imageUserPhoto.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_ic_profile_name, null))
            val activity = this@DashboardNativeActivity
            // Use the cached photo only when the stored link matches the current one
            if (mPhotoLink.equals(databaseHelperDashBoardInfo.getUserField("user_photo"), true)) {
                val photoBytes = databaseHelperDashBoardInfo.getUserBlob("user_photo_byte_array")
                if (photoBytes != null){
                    imageUserPhoto.setImageBitmap(AppUtils.decodeBitmapBytes(photoBytes))
                } else {
                    // The link matches but no bytes are cached, so the photo is loaded on a later
                    // UI pass.
                    imageUserPhoto.post(Runnable { loadUserPhoto(activity) })
                }
            } else {
                imageUserPhoto.post(Runnable { reloadUserPhoto(activity) })
            }
        }
        // The one-second delayed pager refresh is scheduled on every call, even when no photo link
        // is stored.
        Handler().postDelayed({
            notifyPagerAdapterLater(this)
        }, 1000L)
    }

    companion object FragmentHelper {
        // Walks the fragment tree, descending into each child fragment manager
        fun refreshFragments(manager: FragmentManager) {
            val fragments = manager.fragments
            for (fragment in fragments) {
                // Every fragment is recursed into, whether or not it is a DialogFragment.
                if (fragment is DialogFragment) {
                    fragment.dismiss()
                }
                refreshFragments(fragment.childFragmentManager)
            }
        }

        /**
         * Dashboard visibility is the same flag as cards refreshing, so setting either changes
         * both.
         */
        fun isDashboardVisible() = isCardsRefreshing()
        fun setDashboardVisible(value: Boolean) = setCardsRefreshing(value)
    }
}
