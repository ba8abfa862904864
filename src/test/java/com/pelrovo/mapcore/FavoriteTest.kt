/*
 * Drives the favourite-place flow under Robolectric. A map screen is opened, a tapped point is
 * saved through the handle panel and naming dialog, and the favourites screen is built from the
 * intent the map fragment started. Helpers idle the main looper after each click, because dialogs,
 * snackbars and list changes appear only once posted work runs. Tests check the stored
 * FavoriteBean list, filtered rows, delete after the snackbar confirm, export and import through
 * the fragment's file path, and the choice handed back to the map. They also check that import
 * rejects a foreign class or an empty list.
 */
package com.pelrovo.mapcore

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.baidu.mapapi.model.LatLng
import com.lantevel.locationmocker.db.FavoriteBean
import com.pelrovo.baidumap.R
import com.pelrovo.wormlm.activity.MapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class FavoriteTest {

    /**
     * Runs the tasks queued on the main looper so posted UI work takes effect before the next step
     * or assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openMap(): BaseMapFragment {
        // setup() takes the activity through create, start and resume; the map fragment is then
        // picked from the attached support fragments, and first() throws if none is a
        // BaseMapFragment.
        val map = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        idle()
        return map.supportFragmentManager.fragments.filterIsInstance<BaseMapFragment>().first()
    }

    /** Taps the map, "favourite" on the handle panel, types the name and confirms; gives the dialog. */
    private fun favourite(map: BaseMapFragment, lat: Double, lng: Double, name: String): FavoriteDialog {
        // Calls the map's registered listener directly, as a tap at that point would; the listener
        // must already be set or the !! throws.
        map.baiduMap!!.clickListener!!.onMapClick(LatLng(lat, lng))
        idle()
        map.handleDialog!!.view.findViewById<View>(R.id.map_location_handle_dialog_favorite)!!.performClick()
        idle()
        // The naming dialog is found by its tag, so the cast fails if the favourite button opened
        // no dialog.
        val dialog = map.fragmentManager!!.findFragmentByTag("FavoriteDialog") as FavoriteDialog
        dialog.view!!.findViewById<EditText>(R.id.favorite_edit)!!.setText(name)
        dialog.view!!.findViewById<View>(R.id.favorite_confirm)!!.performClick()
        idle()
        return dialog
    }

    private fun openFavorites(map: BaseMapFragment): FavoriteActivity {
        map.view!!.findViewById<View>(R.id.favorites_btn)!!.performClick()
        // The favourites button starts an activity rather than showing one here; the shadow
        // returns that intent so the screen is built with the same extras.
        val intent = shadowOf(map.activity!!).nextStartedActivity
        val act = Robolectric.buildActivity(FavoriteActivity::class.java, intent).setup().get()
        idle()
        return act
    }

    private fun list(act: Activity) = act.findViewById<ListView>(R.id.favorite_list)!!

    /**
     * Builds each row fresh from the adapter and reads its name, so the result follows adapter
     * contents without any layout pass.
     */
    private fun names(act: Activity) = (0 until list(act).adapter.count).map {
        list(act).adapter.getView(it, null, list(act)).findViewById<android.widget.TextView>(R.id.favorite_name)!!.text.toString()
    }

    private fun confirmSnackbar(act: Activity) {
        // The snackbar is posted, so the looper is idled before its action view can be found, and
        // again after the click so the confirmed action runs.
        idle()
        act.findViewById<View>(R.id.snackbar_action)!!.performClick()
        idle()
    }

    @Test
    fun saveFromPanelThenListAndFilter() {
        val map = openMap()
        // An empty name must be refused with a toast and leave the dialog open, so it is dismissed
        // by hand before the next save.
        val empty = favourite(map, 39.915, 116.404, "")
        assertEquals("名称不能为空！", ShadowToast.getTextOfLatestToast())
        assertTrue(empty.dialog!!.isShowing)
        empty.dismiss()
        favourite(map, 39.915, 116.404, "home")
        favourite(map, 31.23, 121.47, "office")
        // Saved order follows insert order: home first, then office.
        assertEquals(listOf("home", "office"), FavoriteBean.getList()!!.map { it.name })

        val act = openFavorites(map)
        assertEquals(listOf("home", "office"), names(act))
        val search = act.findViewById<SearchView>(R.id.favorite_search)!!
        // Submitting "off" keeps only names containing it; clearing the query without submitting
        // still restores both rows, so the filter follows text changes, not only submits.
        search.setQuery("off", true)
        assertEquals(listOf("office"), names(act))
        search.setQuery("", false)
        assertEquals(listOf("home", "office"), names(act))
    }

    @Test
    fun deleteAfterSnackbarConfirm() {
        val map = openMap()
        favourite(map, 39.915, 116.404, "home")
        favourite(map, 31.23, 121.47, "office")
        val act = openFavorites(map)
        // Tapping delete on the first row only asks: the store still holds two entries until the
        // snackbar action is clicked.
        list(act).adapter.getView(0, null, list(act)).findViewById<View>(R.id.favorite_delete_b)!!.performClick()
        assertEquals(2, FavoriteBean.getList()!!.size)
        confirmSnackbar(act)
        assertEquals(listOf("office"), names(act))
        assertEquals(listOf("office"), FavoriteBean.getList()!!.map { it.name })
    }

    @Test
    fun exportThenImport() {
        val map = openMap()
        favourite(map, 39.915, 116.404, "home")
        val act = openFavorites(map)
        act.findViewById<View>(R.id.favorite_export)!!.performClick()
        // The export path is read from the first fragment hosted by the favourites activity, and
        // the toast must name that file.
        val file = File((act.supportFragmentManager.fragments[0] as FavoriteFragment).FAVORITE_PATH)
        assertEquals("导出至：$file", ShadowToast.getTextOfLatestToast())
        // Importing the file just exported adds its one entry beside the existing one, giving two
        // rows named home.
        act.findViewById<View>(R.id.favorite_import)!!.performClick()
        confirmSnackbar(act)
        assertEquals("导入成功！", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("home", "home"), names(act))
    }

    @Test
    fun chosenPlaceReturnsToMapAndShowsPanel() {
        val map = openMap()
        favourite(map, 39.915, 116.404, "home")
        map.baiduMap!!.clickListener!!.onMapClick(LatLng(31.23, 121.47))
        map.handleDialog!!.dismiss()
        val act = openFavorites(map)
        // Going to the favourites screen must hide the handle panel. Choosing row 0 finishes that
        // screen, and its result is passed back to the map activity by hand. The panel must then
        // show again at the saved place, 39.915 within 1e-3.
        assertFalse(map.handleDialog!!.isShown)
        list(act).performItemClick(null, 0, 0)
        assertTrue(act.isFinishing)
        shadowOf(map.activity!!).receiveResult(act.intent, shadowOf(act).resultCode, shadowOf(act).resultIntent)
        idle()
        assertTrue(map.handleDialog!!.isShown)
        assertEquals(39.915, map.selectedLoc!!.latitude, 1e-3)
    }

    /** Another class in a favourite file: set when a stream brings it to life. */
    class Probe : Serializable {
        /**
         * Java serialization calls this private hook when an instance is rebuilt from a stream, so
         * read becomes true only if a Probe was actually deserialized.
         */
        private fun readObject(input: ObjectInputStream) {
            input.defaultReadObject()
            read = true
        }

        companion object {
            /**
             * Kept in the companion so it outlives any instance and can be checked after the
             * import.
             */
            var read = false
        }
    }

    @Test
    fun importRefusesAnotherClassAndAnEmptyList() {
        val act = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        val frag = act.supportFragmentManager.fragments[0] as FavoriteFragment
        val file = File(frag.FAVORITE_PATH)
        // The fragment's file is overwritten with a list mixing a FavoriteBean and a Probe, so the
        // import meets a class other than the favourite type.
        ObjectOutputStream(file.outputStream()).use { it.writeObject(arrayListOf(FavoriteBean(name = "a"), Probe())) }
        frag.importCollect(file.path)
        assertEquals("导入出错！", ShadowToast.getTextOfLatestToast())
        // The import must fail before any Probe is rebuilt, so its readObject never ran.
        assertFalse(Probe.read)
        // Reset so the next error toast is known to come from the second import.
        ShadowToast.reset()
        ObjectOutputStream(file.outputStream()).use { it.writeObject(arrayListOf<FavoriteBean>()) }
        frag.importCollect(file.path)
        assertEquals("导入出错！", ShadowToast.getTextOfLatestToast())
        // An empty list is an error as well, and nothing is stored.
        assertEquals(0, FavoriteBean.getList()!!.size)
    }

    @Test
    fun exportWithNoFavourites() {
        val act = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        act.findViewById<View>(R.id.favorite_export)!!.performClick()
        // With nothing saved, export gives only the no-records toast.
        assertEquals("没有收藏记录！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun getListByKeyMatchesAnywhereInName() {
        listOf("north gate", "gateway", "the gate", "park").forEach { FavoriteBean(name = it).save() }
        // "gate" is matched at the start, the middle and the end of names, and results keep save
        // order; "park" is left out.
        assertEquals(listOf("north gate", "gateway", "the gate"), FavoriteBean.getListByKey("gate")!!.map { it.name })
    }
}
