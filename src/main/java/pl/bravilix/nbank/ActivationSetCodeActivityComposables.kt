package pl.bravilix.nbank

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null contentDescription marks the fingerprint image as decorative, so accessibility services
 * skip it. Its size stays fixed at 256.dp.
 */
val activationSetCodeLambda1:  @Composable RowScope.() -> Unit = { Image(painter = painterResource(id = R.drawable.fingerprint), contentDescription = null, modifier = Modifier.size(256.dp)) }

val activationSetCodeLambda2:  @Composable RowScope.() -> Unit = { Text(text = "Continue", color = Color(0xFF748CAB), fontSize = 18.sp, fontFamily = font) }

/**
 * Color.Black is fixed and does not follow the theme.
 */
val activationSetCodeLambda3:  @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Color.Black, fontSize = 14.sp, fontFamily = font) }
