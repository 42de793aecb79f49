/*
 * Entry point for resources: reads bytes or gets a URI for a folder-relative path, and holds empty
 * objects that resource properties extend.
 */
package talbezo.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  /**
   * Suspending, so call it from a coroutine; the path is appended to the folder prefix unchanged.
   */
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/talbezo.composeapp.generated.resources/" + path)

  public fun getUri(path: String): String =
    getResourceUri("composeResources/talbezo.composeapp.generated.resources/" + path)

  public object drawable
  
  public object string
  
  public object array
  
  public object plurals
  
  public object font
  
}
