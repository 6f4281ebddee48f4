package pl.bravilix.nbank

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top-level vals are built once and reused. The RowScope receiver fits a Material3 Button's
 * content slot, so these can be passed straight in as button content.
 */
internal val lambda_1: @Composable (RowScope.() -> Unit) = { Text(text = "Continue", color = Color(4285828267), fontSize = 20.sp, fontFamily = font) }

internal val lambda_2: @Composable (RowScope.() -> Unit) = { Text(text = "Cancel", color = Color(4285828267), fontSize = 20.sp, fontFamily = font) }

internal val lambda_3: @Composable (RowScope.() -> Unit) = { Text(text = "Cancel", color = Color(4285828267), fontSize = 20.sp, fontFamily = font) }

/**
 * A null contentDescription marks these icons as decorative, so accessibility services skip them.
 * Every icon shares the 32dp size, so resizing one means resizing the others to keep them matched.
 */
internal val lambda_4: @Composable (RowScope.() -> Unit) = { Image(painter = painterResource(id = R.drawable.left), contentDescription = null, modifier = Modifier.size(32.dp)) }

internal val lambda_5: @Composable (RowScope.() -> Unit) = { Image(painter = painterResource(id = R.drawable.refresh), contentDescription = null, modifier = Modifier.size(32.dp)) }

internal val lambda_6: @Composable (RowScope.() -> Unit) = { Image(painter = painterResource(id = R.drawable.settings), contentDescription = null, modifier = Modifier.size(32.dp)) }

internal val lambda_7: @Composable (RowScope.() -> Unit) = { Image(painter = painterResource(id = R.drawable.lock), contentDescription = null, modifier = Modifier.size(32.dp)) }

/**
 * Padding comes before fillMaxWidth, so the centred text spans the parent width minus 32dp (16dp
 * on each side).
 */
internal val lambda_8: @Composable (ColumnScope.() -> Unit) = { Column(modifier = Modifier.padding(16.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) { Text(text = "Welcome to Noro Bank!", color = Color.Black, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = font); Spacer(modifier = Modifier.height(8.dp)); Text(text = "Loading the app...", color = Color.Black, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = font) } }
