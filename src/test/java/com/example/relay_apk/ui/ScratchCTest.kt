package com.example.relay_apk.ui

import android.Manifest
import android.os.Looper
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Launcher

@RunWith(RobolectricTestRunner::class)
class ScratchCTest {
    @Test
    fun smoke() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        Launcher.signIn(1005L, "scratch-token")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        for (sport in listOf("hiking", "running", "cycling")) {
            try {
                val plan = Robolectric.buildActivity(OutdoorPlanActivity::class.java, OutdoorPlanActivity.createIntent(app, sport)).setup().get()
                println("SCRATCH outdoor $sport finishing=" + plan.isFinishing + " status=" + plan.statusText?.text)
                plan.window.decorView.findViewWithTag<android.view.View>("outdoor_start")?.performClick()
                shadowOf(Looper.getMainLooper()).idle()
                println("SCRATCH outdoor next=" + shadowOf(plan).nextStartedActivity)
            } catch (e: Throwable) { println("SCRATCH outdoor $sport failed"); e.printStackTrace(System.out) }
        }
        try {
            val picker = Robolectric.buildActivity(WorkoutPickerActivity::class.java).setup().get()
            val first = picker.content.getChildAt(0) as Button
            println("SCRATCH picker first=" + first.text + " count=" + picker.content.childCount)
            first.performClick()
            val next = shadowOf(picker).nextStartedActivity
            println("SCRATCH picker next=" + next + " extras=" + next?.extras)
            val run = Robolectric.buildActivity(RunActivity::class.java, next).setup().get()
            println("SCRATCH run state=" + run.runState + " service=" + shadowOf(app).nextStartedService)
        } catch (e: Throwable) { println("SCRATCH picker failed"); e.printStackTrace(System.out) }
        try {
            val sched = Robolectric.buildActivity(PreWorkoutScheduleActivity::class.java).setup().get()
            println("SCRATCH schedule status=" + sched.statusView.text)
        } catch (e: Throwable) { println("SCRATCH schedule failed"); e.printStackTrace(System.out) }
    }
}
