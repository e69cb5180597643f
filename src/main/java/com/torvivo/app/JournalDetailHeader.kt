/*
 * Draws a header row for the 随记 view. The caller supplies onBack, then calls the instance like a
 * function inside a composition. The row holds a back control, a bold title that takes the spare
 * width, and a help button.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The class keeps no state other than onBack, which each tap of the back icon calls unchanged.
 */
internal class JournalDetailHeader(
    val onBack: () -> Unit
) {
    // Header row: back button, title and help button.
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            // This is the only weighted child, so the title takes all width the two buttons leave,
            // which pushes HelpButton to the right edge.
            Text(
                "随记",
                Modifier.weight(1f),
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold
            )
            // HelpButton gets the same title as the header and a long escaped body whose
            // paragraphs are split by blank lines (\n\n).
            HelpButton(
                "随记",
                "\u6bcf\u5929\u53ef\u4ee5\u5199\u591a\u6761\u968f\u8bb0\uff0c\u6bcf\u6761\u5355\u72ec\u4fdd\u5b58\u3002\n\n\u4fdd\u5b58\u540e\u7684\u6587\u5b57\u548c\u7167\u7247\u4e0d\u652f\u6301\u7f16\u8f91\u6216\u5220\u9664\uff0c\u53ea\u80fd\u7ee7\u7eed\u5199\u4e00\u6761\u65b0\u7684\u3002\u53ea\u80fd\u4e3a\u4eca\u5929\u65b0\u589e\uff0c\u4e0d\u53ef\u8865\u5199\u5f80\u65e5\u3002\n\n\u7167\u7247\u4fdd\u5b58\u5728\u79c1\u6709 COS\uff1b\u968f\u8bb0\u4ec5\u81ea\u5df1\u53ef\u89c1\u3002\u70b9\u7167\u7247\u53ef\u5168\u5c4f\u67e5\u770b\u3001\u53cc\u6307\u7f29\u653e\uff0c\u53cc\u51fb\u653e\u5927\u6216\u8fd8\u539f\u3002\n\n\u4fdd\u5b58\u9700\u8054\u7f51\u786e\u8ba4\u3002\u672a\u4fdd\u5b58\u7684\u5185\u5bb9\u4f1a\u7559\u4f5c\u672c\u673a\u8349\u7a3f\uff1b\u63d0\u4ea4\u7ed3\u679c\u672a\u786e\u8ba4\u65f6\u53ef\u91cd\u8bd5\uff0c\u540c\u4e00\u6761\u4e0d\u4f1a\u91cd\u590d\u4fdd\u5b58\u3002\u8349\u7a3f\u8de8\u5929\u540e\u4fdd\u5b58\u4f1a\u5f52\u5165\u4fdd\u5b58\u5f53\u5929\u3002\n\n\u624b\u8d26\u9884\u89c8\u53ea\u5c55\u793a\u4eca\u5929\u53ca\u524d\u4e24\u5929\u7684\u968f\u8bb0\uff1b\u5b8c\u6574\u65f6\u95f4\u7ebf\u53ef\u67e5\u770b\u66f4\u65e9\u8bb0\u5f55\u3002\u65e7\u7248\u8bb0\u5f55\u4f1a\u4fdd\u7559\u5e76\u8fc1\u79fb\u3002"
            )
        }
    }
}
