/*
 * Renders the About screen: a toolbar with a back action above a scrolling list that shows the app
 * icon, name, tagline and installed version, two cards of fixed text, and four link buttons that
 * all point into one repository. Each link button wraps its URI handler call in runCatching and
 * sets the shared linkError flag if the call fails. That remembered flag is the only thing that
 * decides whether the alert dialog at the bottom of the function is drawn, and dismissing the
 * dialog clears it. AboutCard and AboutFeature are small layout helpers used only to build the two
 * cards.
 */
package com.jalvozo.studio

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvozo.studio.ui.StudioAction
import com.jalvozo.studio.ui.StudioBackground
import com.jalvozo.studio.ui.StudioPalette
import com.jalvozo.studio.ui.StudioToolbar
import com.jalvozo.studio.ui.studioGlass

@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Thanks to remember, the package lookup runs once while the screen stays in composition, not
    // on every recomposition. PackageInfo.versionName can be null, so the elvis falls back to a
    // fixed label.
    val versionName = remember {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "未知版本"
    }
    // One flag serves all four link buttons. It is true once any open attempt has thrown, and it
    // stays true until the dialog is dismissed.
    var linkError by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        StudioBackground()
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 20.dp),
        ) {
            StudioToolbar(title = "关于", onBack = onBack)
            // weight(1f) gives the list whatever height is left below the toolbar, so long content
            // scrolls inside it instead of pushing off screen.
            LazyColumn(
                modifier = Modifier
                    .weight(1f),
                contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Header item: the launcher image is clipped to an 88dp square with 24dp rounded
                // corners and is followed by the name, the tagline and the version string read
                // above.
                item {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Image(
                            painter = painterResource(R.drawable.studio_icon),
                            contentDescription = "Jalvozo Studio 图标",
                            modifier = Modifier
                                .size(88.dp)
                                .clip(RoundedCornerShape(24.dp)),
                        )
                        Text("Jalvozo Studio", style = MaterialTheme.typography.headlineSmall)
                        Text("留住灵感，慢慢完成。", color = StudioPalette.muted)
                        Text("版本 $versionName", color = StudioPalette.accent, style = MaterialTheme.typography.bodyMedium)
                    }
                }

                item {
                    // Each AboutFeature is a title over a muted description, and AboutCard spaces
                    // these pairs 12dp apart.
                    AboutCard("当前能力") {
                        AboutFeature("多项目管理", "按项目分别保存音乐、酒馆角色、直连模型、草稿、选中内容和剧情图")
                        AboutFeature("酒馆角色卡", "导入 PNG/JSON，保留开场白和 Alternate Greetings，并可一键开始聊天")
                        AboutFeature("直连模型", "统一兼容 OpenAI Responses、Chat Completions 与 Anthropic Messages")
                        AboutFeature("剧情流程图", "按分支关系展开、折叠和拖拽以整理剧情伏笔")
                        AboutFeature("灵感暂存区", "把值得保留但尚未放进正文的素材先收起来")
                        AboutFeature("备份迁移", "导出和导入已选项目或完整配置，覆盖前先创建备份")
                    }
                }

                // This card is fixed text about naming versions. It does not depend on
                // versionName.
                item {
                    AboutCard("这类版本适合这样记录") {
                        Text("V1.0 正式版：", fontWeight = FontWeight.SemiBold)
                        Text("完整梳理多项目、角色卡、直连模型、备份迁移、流程图、灵感区和诊断导出等已完成能力。")
                        Text("V2.x 功能版：", fontWeight = FontWeight.SemiBold)
                        Text("如果还是早期原型或示例能力，建议改成“功能预览版”或“阶段里程碑版”，不要写成完整正式版。")
                    }
                }

                item {
                    // Only this first action sets primary, which sets it apart from the other
                    // links.
                    StudioAction(
                        "GitHub · 项目主页",
                        onClick = {
                            runCatching {
                                uriHandler.openUri(Repo)
                            }.onFailure {
                                linkError = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        primary = true,
                    )
                    // All four links sit inside a single list item, so the list's 16dp spacing
                    // does not apply between them. This Spacer is the only gap, and the text
                    // buttons below follow with no extra space.
                    Spacer(Modifier.height(8.dp))
                    StudioAction(
                        "版本与更新说明",
                        onClick = {
                            runCatching {
                                // Paths are appended to Repo. For example, this button opens the
                                // base address followed by "/releases".
                                uriHandler.openUri("$Repo/releases")
                            }.onFailure {
                                linkError = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Secondary links use plain text buttons but follow the same catch-and-flag
                    // pattern as the actions above.
                    TextButton(
                        onClick = {
                            runCatching {
                                uriHandler.openUri("$Repo/issues")
                            }.onFailure {
                                linkError = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("反馈问题")
                    }
                    TextButton(
                        onClick = {
                            runCatching {
                                uriHandler.openUri("$Repo/blob/main/docs/THIRD_PARTY_NOTICES.md")
                            }.onFailure {
                                linkError = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("第三方依赖声明")
                    }
                }
            }
        }
    }

    // The dialog is drawn after the Box, so it appears above the whole screen. Both tapping
    // outside and pressing the confirm button reset the flag, which lets a later failure show the
    // dialog again.
    if (linkError) {
        AlertDialog(
            onDismissRequest = { linkError = false },
            confirmButton = {
                TextButton(onClick = { linkError = false }) {
                    Text("知道了")
                }
            },
            title = { Text("无法打开链接") },
            text = { Text("系统里没有可用的浏览器，稍后可手动访问仓库地址。") },
        )
    }
}

/**
 * Lays out a full-width card: studioGlass is applied before the 20dp padding, so the glass styling
 * covers the padded area, and the title comes first, then the caller's content, all spaced 12dp
 * apart. The content lambda runs in ColumnScope, so callers can use column-specific modifiers.
 */
@Composable
private fun AboutCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .studioGlass()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/**
 * Stacks a medium-weight title over a muted description with a tight 3dp gap, so each pair reads
 * as one entry inside the card's wider 12dp spacing.
 */
@Composable
private fun AboutFeature(title: String, description: String) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
        Text(description, color = StudioPalette.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Base address shared by every link on this screen. Changing it moves all four destinations at
 * once.
 */
private const val Repo = "https://github.com/example-dev/Jalvozo-Studio"
