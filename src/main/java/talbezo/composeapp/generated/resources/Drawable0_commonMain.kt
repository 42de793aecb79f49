/*
 * Declares the one drawable resource with its XML file path, and the function that registers it in
 * a name-to-resource map.
 */
package talbezo.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD = "composeResources/talbezo.composeapp.generated.resources/"

@ResourceContentHash(379089144)
internal val Res.drawable.compose_multiplatform: DrawableResource by 
  lazy { DrawableResource(
    "drawable:compose_multiplatform", 
    setOf(
      ResourceItem(setOf(), "composeResources/talbezo.composeapp.generated.resources/drawable/compose-multiplatform.xml", -1, -1),
    )
  ) } 

/**
 * Called by the drawable map builder; the key matches the property name, which has an underscore
 * where the file name has a hyphen.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
	map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}
