/*
 * Checks resources in two ways: fixed resource ids must still resolve to the same string, names
 * and constant, and both widget layouts must hold every view id the widget sets. The compact
 * layout, showing one habit and the page row, must also fit a height limit when measured at a
 * fixed width.
 */
package com.torvivo.app

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test fun idsKeepTheirFirstValues() {
        // Each hard-coded id must keep resolving to the same value, so the test fails if the
        // generated ids shift.
        assertEquals("新的小目标", context.getString(0x7f08004d))
        assertEquals("com.torvivo.app:style/Theme.Torvivo", context.resources.getResourceName(0x7f09000a))
        assertEquals("com.torvivo.app:xml/shortcuts", context.resources.getResourceName(0x7f0b0004))
        assertEquals(0x7f040018, R.drawable.habit_water)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // real text metrics
    @Test fun bothWidgetLayoutsHoldEveryViewTheWidgetSets() {
        // Every view the widget writes to; if a layout lacks one, the widget's updates to it would
        // have nothing to land on.
        val ids = listOf(
            R.id.widget_title, R.id.widget_subtitle, R.id.widget_header, R.id.widget_add, R.id.widget_empty,
            R.id.widget_row1, R.id.widget_plant1, R.id.widget_text1, R.id.widget_progress1, R.id.widget_check1,
            R.id.widget_row2, R.id.widget_plant2, R.id.widget_text2, R.id.widget_progress2, R.id.widget_check2,
            R.id.widget_paging, R.id.widget_previous, R.id.widget_next, R.id.widget_page,
        )
        for (layout in listOf(R.layout.habit_widget, R.layout.habit_widget_compact)) {
            val root = LayoutInflater.from(context).inflate(layout, null)
            // The id's resource name is the failure message, so a missing view is reported by
            // name.
            ids.forEach { assertNotNull(context.resources.getResourceName(it), root.findViewById(it)) }
        }
        // A compact page (one habit, the page row shown) fits the widget's minimum height unclipped.
        val compact = LayoutInflater.from(context).inflate(R.layout.habit_widget_compact, null)
        assertEquals(R.id.widget_compact_root, compact.id)
        // Hiding the empty text and the second row leaves the compact page's one-habit state.
        listOf(R.id.widget_empty, R.id.widget_row2).forEach { compact.findViewById<View>(it).visibility = View.GONE }
        val dp = context.resources.displayMetrics.density
        // An exact width of 250 dp with an unspecified height makes the layout report its natural
        // height.
        compact.measure(MeasureSpec.makeMeasureSpec((250 * dp).toInt(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // The message gives the measured height in dp when it exceeds 110.
        assertTrue("${compact.measuredHeight / dp} dp", compact.measuredHeight / dp <= 110)
    }
}
