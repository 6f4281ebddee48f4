package pl.bravilix.nbank

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the content for the second step of card linking as one shared lambda value.
 */
public object ComposableSingletonsApekanerCardLink2ActivityKt {
  /**
   * Runs in a ColumnScope but builds its own padded Column, so the outer column's arrangement
   * treats this whole layout as one child.
   */
  internal val `lambda-1`: @Composable ColumnScope.() -> Unit = {
            Column(
                  modifier = Modifier.padding(16.dp).fillMaxWidth(),
                  horizontalAlignment = Alignment.CenterHorizontally
                  ) {
                  // Row of four pills. Each pill is 64dp wide, so the pills need 256dp, plus 32dp
                  // of column padding. Below about 288dp of width the row scrolls instead of
                  // spacing them. SpaceAround splits leftover width into equal halves on both
                  // sides of each pill.
                  LazyRow(
                        modifier = Modifier.fillMaxWidth(1.0f).height(52.dp),
                        reverseLayout = false,
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.CenterVertically
                        ) {
                        // Reads and writes of cl0 to cl3 go through the delegates c0 to c3. Each
                        // pill shows whatever its delegate yields when that item is composed;
                        // assigning one of these locals writes back through its delegate.
                        var cl0 by c0
                        var cl1 by c1
                        var cl2 by c2
                        var cl3 by c3
                        // 24dp is more than half the 6dp pill height. RoundedCornerShape caps each
                        // corner at half the shorter side, 3dp here, so the pill ends come out
                        // fully round.
                        val roundation = 24.dp
                        // All four pills share these sizes, so changing them here keeps the pills
                        // identical.
                        val initWidth : Dp = 64.dp
                        val initHeight : Dp = 6.dp
                        
                                            // Items carry no key, so they are told apart by
                                            // position. With reverseLayout false, the cl0 pill is
                                            // leftmost and cl3 is rightmost.
                                            item(
                                                  key = null,
                                            
                                                  contentType = null,
                                                  content = {
                                                        Box(
                                                              modifier = Modifier.background(
                                                                            cl0
                                                                            , RoundedCornerShape(roundation)
                                                                            ).clip(RoundedCornerShape(roundation)).width(initWidth).height(initHeight)
                                                              )
                                                  }
                                                  )
                                            

                                            item(
                                                  key = null,
                                            
                                                  contentType = null,
                                                  content = {
                                                        Box(
                                                              modifier = Modifier.background(
                                                                            cl1
                                                                            , RoundedCornerShape(roundation)
                                                                            ).clip(RoundedCornerShape(roundation)).width(initWidth).height(initHeight)
                                                              )
                                                  }
                                                  )
                                            

                                            item(
                                                  key = null,
                                            
                                                  contentType = null,
                                                  content = {
                                                        Box(
                                                              modifier = Modifier.background(
                                                                            cl2
                                                                            , RoundedCornerShape(roundation)
                                                                            ).clip(RoundedCornerShape(roundation)).width(initWidth).height(initHeight)
                                                              )
                                                  }
                                                  )
                                            

                                            item(
                                                  key = null,
                                            
                                                  contentType = null,
                                                  content = {
                                                        Box(
                                                              modifier = Modifier.background(
                                                                            cl3
                                                                            , RoundedCornerShape(roundation)
                                                                            ).clip(RoundedCornerShape(roundation)).width(initWidth).height(initHeight)
                                                              )
                                                  }
                                                  )
                                            
                                            }
                  // The 16dp gap under the pill row is half the 32dp gap before the heading, so
                  // the step label sits closer to the row than to the heading.
                  Spacer(modifier = Modifier.height(16.dp))
                  Text(
                        text = "Step 2/2",
                        color = Color.Black,
                        fontSize = 14.sp,
                        fontFamily = font,
                        textAlign = TextAlign.Center
                        )
                  Spacer(modifier = Modifier.height(32.dp))
                  Text(
                        text = "Link your NFC card to your account with Apekaner",
                        color = Color.Black,
                        fontSize = 24.sp,
                        fontFamily = font,
                        textAlign = TextAlign.Center
                        )
                  Spacer(modifier = Modifier.height(8.dp))
                  Text(
                        text = "You are now linking your NFC card to your account with Apekaner to allow your account to perform card payment.",
                        color = Color.Black,
                        fontSize = 14.sp,
                        fontFamily = font,
                        textAlign = TextAlign.Center
                        )
                  Spacer(modifier = Modifier.height(8.dp))
                  RoundedDivider(
                        dividerSize = 8.dp
                        )
                  Spacer(modifier = Modifier.height(8.dp))
                  Text(
                        text = "To continue the linking, tap your NFC card once again on the back of your phone.",
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = font,
                        textAlign = TextAlign.Center
                        )
                  Spacer(modifier = Modifier.height(8.dp))
                  Text(
                        text = "Only your card ID will be saved, your card data will NOT be saved, regardless if there is any data on the card.",
                        color = Color.Black,
                        fontSize = 12.sp,
                        fontFamily = font,
                        textAlign = TextAlign.Center
                        )
                  Spacer(modifier = Modifier.height(8.dp))
                  Text(
                        text = "To complete the linking successfully, you have to scan the same card once again. Else, you won't be able to continue.",
                        color = Color.Black,
                        fontSize = 12.sp,
                        fontFamily = font,
                        textAlign = TextAlign.Center
                        )
                  }
      }
}
