package com.veltatec.zaaboubstore

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * مدير تقييم التطبيق
 * 
 * هذا الملف يحتوي على جميع الوظائف المطلوبة لإدارة تقييم التطبيق
 * ويعتمد على Google Play In-App Review API
 * 
 * المميزات:
 * - لا يطلب التقييم بعد أن يقوم المستخدم بالتقييم
 * - يتحقق من التقييم السابق تلقائياً
 */
object AppReviewManager {

    private const val PREF_KEY = "app_review_prefs"
    private const val HAS_REVIEWED = "has_reviewed"
    private const val LAST_REVIEW_TIME = "last_review_time"
    
    // 7 أيام = انتظار أسبوع بعد آخر طلب تقييم
    private const val REVIEW_INTERVAL_DAYS = 7
    /**
     * Multiplying as Long gives 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week.
     */
    private const val REVIEW_INTERVAL_MS = REVIEW_INTERVAL_DAYS.toLong() * 24 * 60 * 60 * 1000

    /**
     * يتحقق من إمكانية عرض التقييم
     * يتأكد من أن المستخدم لم يقم بالتقييم من قبل
     */
    private fun shouldShowReview(context: Context): Boolean {
        try {
            val prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            val hasReviewed = prefs.getBoolean(HAS_REVIEWED, false)
            
            // The reviewed flag takes priority over the timer, and only markAsReviewed sets it, so
            // it blocks the prompt until resetReviewData clears it.
            if (hasReviewed) {
                Log.d("AppReview", "المستخدم قام بالتقييم سابقاً")
                return false
            }

            // The default 0L makes the first run pass, because the elapsed time is then the whole
            // epoch time. A stored time later than the current clock gives a negative gap, which
            // keeps the prompt blocked.
            val lastReviewTime = prefs.getLong(LAST_REVIEW_TIME, 0L)
            val currentTime = System.currentTimeMillis()
            
            // تحقق من مرور 7 أيام على آخر محاولة
            if ((currentTime - lastReviewTime) < REVIEW_INTERVAL_MS) {
                Log.d("AppReview", "لم تمرِ 7 أيام بعد على آخر طلب تقييم")
                return false
            }
            return true
                
        } catch (e: Exception) {
            // A failure while reading preferences counts as "do not show", so an error never
            // causes a prompt.
            Log.e("AppReview", "خطأ في shouldShowReview: ${e.message}")
            return false
        }
    }

    /**
     * طلب تقييم التطبيق من المستخدم
     * يطلب من المستخدم تقييم التطبيق في المتجر
     * 
     * @param activity النشاط الحالي
     */
    fun requestReview(activity: AppCompatActivity) {
        try {
            if (!shouldShowReview(activity)) {
                Log.d("AppReview", "شروط عرض التقييم لم تتحقق")
                return
            }

            val reviewManager: ReviewManager = ReviewManagerFactory.create(activity)
            val request: Task<ReviewInfo> = reviewManager.requestReviewFlow()
            
            // The listener runs asynchronously. The log after it only means the request was sent,
            // not that the flow was shown or finished.
            request.addOnCompleteListener { task ->
                try {
                    if (task.isSuccessful) {
                        val reviewInfo: ReviewInfo = task.result
                        
                        val flow: Task<Void> = reviewManager.launchReviewFlow(activity, reviewInfo)
                        // This runs once the flow completes, however the user responded. It stores
                        // only the attempt time and never HAS_REVIEWED, so the prompt can come
                        // back after seven days.
                        flow.addOnCompleteListener {
                            try {
                                // إغلاق نافذة التقييم
                                markReviewAttempted(activity)
                                Log.d("AppReview", "تم إغلاق نافذة التقييم")
                            } catch (e: Exception) {
                                Log.e("AppReview", "خطأ في markReviewAttempted: ${e.message}")
                            }
                        }
                    } else {
                        // No timestamp is stored on failure, so the next requestReview call tries
                        // again straight away.
                        Log.e("AppReview", "خطأ في الحصول على ReviewInfo: ${task.exception?.message}")
                    }
                } catch (e: Exception) {
                    Log.e("AppReview", "خطأ في requestReviewTask completion: ${e.message}")
                }
            }
            
            Log.d("AppReview", "تم طلب نافذة التقييم بنجاح")
            
        } catch (e: Exception) {
            Log.e("AppReview", "خطأ في عرض نافذة التقييم: ${e.message}")
        }
    }

    /**
     * تسجيل أن المستخدم حاول التقييم (سواء أكمل أم لا)
     * يمنع عرض النافذة مرة أخرى خلال 7 أيام
     * 
     * @param context سياق التطبيق
     */
    private fun markReviewAttempted(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            prefs.edit().apply {
                putLong(LAST_REVIEW_TIME, System.currentTimeMillis())
                apply()
            }
            Log.d("AppReview", "تم تسجيل محاولة التقييم")
        } catch (e: Exception) {
            Log.e("AppReview", "خطأ في markReviewAttempted: ${e.message}")
        }
    }

    /**
     * وضع علامة أن المستخدم قد قام بالتقييم
     * يمنع عرض نافذة التقييم مرة أخرى
     * 
     * @param context سياق التطبيق
     */
    fun markAsReviewed(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            prefs.edit().apply {
                putBoolean(HAS_REVIEWED, true)
                // The time is stored as well, so the seven-day gap also holds if HAS_REVIEWED is
                // later removed on its own.
                putLong(LAST_REVIEW_TIME, System.currentTimeMillis())
                apply()
            }
            Log.d("AppReview", "تم تسجيل التقييم")
        } catch (e: Exception) {
            Log.e("AppReview", "خطأ في markAsReviewed: ${e.message}")
        }
    }

    /**
     * إعادة تعيين حالة التقييم
     * يمكنك استخدام هذه الدالة لإعادة عرض نافذة التقييم
     * 
     * @param context سياق التطبيق
     */
    fun resetReviewData(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            prefs.edit().apply {
                // Removing both keys restores the first-run state, where shouldShowReview returns
                // true.
                remove(HAS_REVIEWED)
                remove(LAST_REVIEW_TIME)
                apply()
            }
            Log.d("AppReview", "تم إعادة تعيين بيانات التقييم")
        } catch (e: Exception) {
            Log.e("AppReview", "خطأ في resetReviewData: ${e.message}")
        }
    }

    /**
     * الحصول على معلومات حول حالة التقييم الحالية
     * 
     * @param context سياق التطبيق
     * @return نص يوضح حالة التقييم
     */
    fun getReviewStatus(context: Context): String {
        try {
            val prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            val hasReviewed = prefs.getBoolean(HAS_REVIEWED, false)
            val lastReviewTime = prefs.getLong(LAST_REVIEW_TIME, 0L)
            
            return """
                حالة التقييم:
                - هل قام المستخدم بالتقييم: $hasReviewed
                - آخر طلب تقييم: ${if (lastReviewTime > 0) "${(System.currentTimeMillis() - lastReviewTime) / (24 * 60 * 60 * 1000)} أيام" else "لم يتم طلب التقييم بعد"}
            """.trimIndent()
        } catch (e: Exception) {
            Log.e("AppReview", "خطأ في getReviewStatus: ${e.message}")
            return "خطأ في الحصول على حالة التقييم"
        }
    }
}
