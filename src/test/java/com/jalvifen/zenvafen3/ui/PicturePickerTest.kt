/*
 * Drives the picture-picking path of a new post from start to finish. A content provider
 * registered under the MediaStore authority answers every gallery query with one row that
 * describes a PNG in the app's files directory. The test opens the feed dashboard and follows its
 * add button into the Matisse picker, then checks the album list and switches to the Camera album.
 * It selects the picture, confirms, and hands the picker's result back to the dashboard. The
 * provider reads the file when it is queried, so the picture must be written before the picker
 * opens.
 */
package com.jalvifen.zenvafen3.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.R
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.ui.MatisseActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The phone's gallery: one picture in the "Camera" album. */
class GalleryProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the uri, the selection, its arguments and the sort order: every query gets the same
     * single row, shaped to whatever columns the caller asks for.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            val picture = File(RuntimeEnvironment.getApplication().filesDir, "kite.png")
            val row = mapOf(MediaStore.MediaColumns._ID to 7L, MediaStore.Images.Media.BUCKET_ID to "camera",
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME to "Camera", MediaStore.MediaColumns.MIME_TYPE to "image/png",
                MediaStore.MediaColumns.DATA to picture.path, MediaStore.MediaColumns.SIZE to picture.length())
            // Each requested column is looked up in the row map, and a column the map lacks
            // becomes null in the cursor; a null projection makes this throw.
            addRow(projection!!.map { row[it] })
        }
    override fun getType(uri: Uri): String? = null
    /**
     * Read-only: inserts return no Uri, and deletes and updates report zero rows changed.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/**
 * The feed's "add a picture" opens the app's picture picker: its album list names the phone's
 * albums, and a picture picked in the grid and confirmed with the toolbar's button reaches the editor.
 */
@RunWith(RobolectricTestRunner::class)
class PicturePickerTest {

    @Test
    fun pictureIsPickedFromTheAlbumForANewPost() {
        ParentSession.withBoundWatch("gallery@family.test", "860000000000095")
        ParentSession.logIn("gallery@family.test")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
        val picture = File(app.filesDir, "kite.png")
        // Writes a real 64x48 PNG, so the path and SIZE in the provider's row match an existing
        // file.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture)
        // Registered under MediaStore.AUTHORITY, so the picker's media queries reach
        // GalleryProvider instead of the device's store.
        Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)

        val dash = Robolectric.buildActivity(SNSDashBoardActivity::class.java, openFromSettings(0, R.string.title_sns_dashboard)).setup().get()
        Thread.sleep(400)
        dash.findViewById<View>(R.id.btn_add_sns).performClick()
        // The request intent is kept so that the same intent can be passed back with receiveResult
        // below, matching the result to this request.
        val pick = shadowOf(dash).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(MatisseActivity::class.java, pick.intent).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.recyclerview)
        // the capture tile, then the picture
        ParentSession.await(what = "the picture in the grid") { grid.adapter!!.itemCount.takeIf { it == 2 } }

        picker.findViewById<View>(R.id.title_container).performClick()
        val albums = picker.findViewById<RecyclerView>(R.id.folder_list)
        // Two entries are expected, the combined album and Camera, even though the provider holds
        // one picture.
        ParentSession.await(what = "the album list") { albums.adapter?.itemCount?.takeIf { it == 2 } }
        val arrow = picker.findViewById<ViewGroup>(R.id.title_container).getChildAt(1)
        // The arrow's rotation changes over time, so the test waits for it to reach 180 rather
        // than reading it right after the tap.
        ParentSession.await(what = "the album arrow turned") { arrow.takeIf { it.rotation == 180f } }
        // Measured and laid out explicitly so the RecyclerView creates its child views; without
        // this, childCount is 0 and the names list would be empty.
        albums.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        albums.layout(0, 0, 1080, 1920)
        val names = (0 until albums.childCount).map { albums.getChildAt(it).findViewById<TextView>(R.id.tv_bucket_name).text.toString() }
        assertEquals(listOf("All", "Camera"), names)
        albums.getChildAt(1).performClick()
        ParentSession.await(what = "the album arrow turned back") { arrow.takeIf { it.rotation == 0f } }

        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)
        // The wait needs the count to drop from 2 to 1, so it does not tap position 0 of the grid
        // from before the album switch.
        ParentSession.await(what = "the Camera album alone") { grid.findViewHolderForAdapterPosition(0)?.itemView?.takeIf { grid.adapter!!.itemCount == 1 } }!!.performClick()
        Thread.sleep(400)
        picker.findViewById<Button>(R.id.toolbar_right_btn).performClick()

        val result = shadowOf(picker).resultIntent
        // obtainPathResult reads the selected paths out of the result intent, and they must equal
        // the file written above.
        assertEquals(listOf(picture.path), Matisse.obtainPathResult(result))
        shadowOf(dash).receiveResult(pick.intent, shadowOf(picker).resultCode, result)
        assertEquals(EditSNSActivity::class.java.name, shadowOf(dash).nextStartedActivity.component!!.className)
    }
}
