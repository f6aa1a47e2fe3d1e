/*
 * Work the app starts once in its main process: unpacking and checking the bundled resources
 * (gifs, frame animations, greeting cards, images) in the background.
 */
package startup

import android.content.Context
import com.jalvifen.zenvafen3.obb.AppResourceLoadService

object AppStartupInitializer {
    @JvmStatic
    fun initialize(context: Context) {
        AppResourceLoadService.startLoading(context)
    }
}
