/*
 * Shows a modal consent dialog whose body text embeds two tagged link spans. Tapping the text
 * looks up the annotation at the tapped offset, maps its tag to a document URL and opens it in an
 * external viewer, with a toast if launching fails. Dismiss requests, back presses and outside
 * taps are all ignored, so leaving the dialog goes through the two button callbacks.
 */
package cn.valviren.bizhichongyuan.ui.screen.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

/**
 * 协议同意弹窗：
 *  - 必须先阅读《用户协议》+《隐私协议》才能进入主页面；
 *  - 弹窗不可被外部点击/返回关闭。
 */

private const val TAG_AGREEMENT = "agreement"
/**
 * appendLink writes these tags and the click handler matches on them, so renaming one means
 * updating the URL mapping too.
 */
private const val TAG_PRIVACY = "privacy"

/**
 * 弹窗屏蔽返回键且点空白也不关闭，[onAgree] 同意继续，[onExit] 是唯一的退出入口。
 */
@Composable
fun ProtocolConsentDialog(
    onAgree: () -> Unit,
    onExit: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one string instance across recompositions, so the text that is drawn is the
    // same one queried for annotations on click.
    val text = remember {
        buildAnnotatedString {
            append("欢迎使用壁纸重圆！开始前，请阅读")
            appendLink("《用户协议》", TAG_AGREEMENT)
            append("和")
            appendLink("《隐私协议》", TAG_PRIVACY)
            append("。我们仅在您主动选择照片时读取相册，照片仅本地处理，不上传服务器；本应用包含广告。您可以点击链接查看完整协议。")
        }
    }

    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(onClick = onAgree) { Text("同意并继续") }
        },
        // 退出按钮：不同意也能退出
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onExit) { Text("退出应用") }
        },
        title = { Text("用户协议与隐私说明") },
        text = {
            val bodyStyle = MaterialTheme.typography.bodyMedium.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                lineHeight = 22.sp
            )
            ClickableText(
                text = text,
                style = bodyStyle,
                onClick = { offset ->
                    text.getStringAnnotations(start = offset, end = offset)
                        .firstOrNull()
                        ?.let { ann ->
                            val url = when (ann.tag) {
                                // A tap on plain text finds no annotation, so firstOrNull gives
                                // null and nothing opens; a tag other than these two returns from
                                // the click lambda.
                                TAG_AGREEMENT -> "https://app-docs.example/agreement/agreement.html"
                                TAG_PRIVACY -> "https://app-docs.example/agreement/privacy.html"
                                else -> return@ClickableText
                            }
                            // runCatching turns a failed launch, such as no app handling the view
                            // intent, into a toast instead of a crash.
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                                .onFailure {
                                    Toast.makeText(context, "暂时打不开链接，请检查网络后重试", Toast.LENGTH_SHORT).show()
                                }
                        }
                }
            )
        },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    )
}

/**
 * The annotation is pushed before the style and popped after it, so both ranges cover exactly the
 * label and nothing appended later.
 */
private fun AnnotatedString.Builder.appendLink(label: String, tag: String) {
    // The tag is also stored as the annotation value, but the click handler reads only the tag.
    pushStringAnnotation(tag = tag, annotation = tag)
    // 链接使用固定颜色
    val style = androidx.compose.ui.text.SpanStyle(
        color = androidx.compose.ui.graphics.Color(0xFF4A7A46),
        fontSize = 14.sp
    )
    pushStyle(style)
    append(label)
    pop() // pop style
    pop() // pop annotation
}
