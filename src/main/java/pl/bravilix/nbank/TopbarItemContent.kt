/*
 * Shows a 64dp row of three icon buttons inside a lazy list item, each delegating to a top-level
 * action. Refresh starts a coroutine that reloads user data, settings opens SettingsActivity, and
 * lock sets the shared lockdialog flag. The Context given to the class is used only by the refresh
 * and settings clicks.
 */
package pl.bravilix.nbank

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class TopbarItemContent(
  val ctx: Context
) {

  @Composable
  fun LazyItemScope.Content() {
    // Color(0) is ARGB zero, so the row and the button containers are fully transparent and only
    // the icons show.
    Row (
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
      modifier = Modifier
        .height(64.dp)
        .background(Color(0))
    ) {
      // Padding after size(64.dp) leaves a 56dp button centred in a 64dp slot that matches the row
      // height.
      Button(
        onClick = { refreshAction(ctx) },
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier
          .size(64.dp)
          .padding(4.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor = Color(0)
        ),
        content = refreshIcon
      )

      Button(
        onClick = { settingsAction(ctx) },
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier
          .size(64.dp)
          .padding(4.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor =  Color(0)
        ),
        content = settingsIcon
      )

      // A plain function reference fits because lockAction takes no Context.
      Button(
        onClick = ::lockAction,
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier
          .size(64.dp)
          .padding(4.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor =  Color(0)
        ),
        content = lockIcon
      )
    }
  }
}

// Refresh: loads the user data (balance, transactions) again.
private fun refreshAction(ctx: Context) {
  // fetchUserData runs on the main thread with requestFailed(ctx) in its coroutine context, and
  // GlobalScope keeps it running after this item leaves composition.
  GlobalScope.launch(Dispatchers.Main + requestFailed(ctx)) { fetchUserData(ctx) }
}

private fun settingsAction(ctx: Context) {
  ctx.startActivity(Intent(ctx, SettingsActivity::class.java))
}

// Lock: the screens showing the topbar ask to confirm through lockdialog.
private fun lockAction() {
  // Pressing again while the flag is already true changes nothing.
  lockdialog.value = true
}
