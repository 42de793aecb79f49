/*
 * Builds, on first access, maps from resource name to resource for each kind (drawable, string,
 * string array, plural, font) and exposes them as extension properties on Res. Only the drawable
 * map is filled, through _collectCommonMainDrawable0Resources; the other maps stay empty.
 */
package talbezo.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesDelegate = lazy {
    val map = mutableMapOf<String, DrawableResource>()
    // Fills the map with each drawable keyed by its short name, e.g. "compose_multiplatform".
    _collectCommonMainDrawable0Resources(map)

    map 

}

/**
 * The lazy delegate builds the map once, on the first read, and later reads get that same map.
 */
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesDelegate.value

private val allStringResourcesDelegate = lazy {
    val map = mutableMapOf<String, StringResource>()
    
    map 

}

/**
 * No entries are added before this map is returned, so it is empty.
 */
public val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesDelegate.value

private val allStringArrayResourcesDelegate = lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    
    map 

}

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesDelegate.value

private val allPluralStringResourcesDelegate = lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    
    map 

}

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesDelegate.value

private val allFontResourcesDelegate = lazy {
    val map = mutableMapOf<String, FontResource>()
    
    map 

}

public val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesDelegate.value
