/*
 * Stand-in for the virtual engine, a whole host engine that runs other apps inside this app's own
 * space and is not rebuilt here. It only records what is installed (package, label, icon, user id),
 * the location set for each and each launch, and keeps them in the app's files dir so they survive
 * a restart of the app. No installed app really runs.
 */
package com.lody.virtual.client.core

import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class VirtualCore private constructor() {

    /**
     * The engine calls these for each kind of process it runs the app in.
     */
    open class VirtualInitializer {
        open fun onMainProcess() {}
        open fun onServerProcess() {}
    }

    class InstalledApp(val packageName: String, val label: String, val userId: Int) {
        var location: Location? = null
        var mode = 0
    }

    class Launch(val packageName: String, val userId: Int, val time: Long, val location: Location?)

    companion object {
        private val core = VirtualCore()

        fun get() = core
    }

    private lateinit var context: Context
    private val apps = ArrayList<InstalledApp>()
    val launches = ArrayList<Launch>()
    val visibleOutsidePackages = HashSet<String>()
    var lastLocation: Location? = null
        private set

    private val dir get() = File(context.filesDir, "virtual")

    /**
     * Starts the engine for this app and reads back what an earlier run recorded.
     */
    @Synchronized
    fun startup(context: Context) {
        this.context = context
        apps.clear()
        launches.clear()
        visibleOutsidePackages.clear()
        lastLocation = null
        val file = File(dir, "core.json")
        if (!file.exists()) return
        val json = JSONObject(file.readText())
        json.optJSONArray("apps")?.forEachObject {
            val app = InstalledApp(it.getString("pkg"), it.getString("label"), it.getInt("userId"))
            app.location = it.optJSONObject("loc")?.toLocation()
            app.mode = it.optInt("mode")
            apps.add(app)
        }
        json.optJSONArray("launches")?.forEachObject {
            launches.add(Launch(it.getString("pkg"), it.getInt("userId"), it.getLong("time"), it.optJSONObject("loc")?.toLocation()))
        }
        lastLocation = json.optJSONObject("last")?.toLocation()
    }

    /**
     * This stand-in runs in the app's one process, which is its main and its server process.
     */
    fun initialize(initializer: VirtualInitializer) {
        initializer.onMainProcess()
        initializer.onServerProcess()
    }

    @Synchronized
    fun addVisibleOutsidePackage(pkg: String) {
        visibleOutsidePackages.add(pkg)
    }

    /**
     * Installs the APK at apkPath under the next free user id of its package. Returns null when
     * neither the file nor the host's package manager knows it.
     */
    @Synchronized
    fun installPackage(apkPath: String): InstalledApp? {
        val pm = context.packageManager
        val info: PackageInfo = runCatching { pm.getPackageArchiveInfo(apkPath, 0) }.getOrNull()?.also {
            it.applicationInfo?.sourceDir = apkPath
            it.applicationInfo?.publicSourceDir = apkPath
        } ?: pm.getInstalledPackages(0).firstOrNull {
            apkPath == it.applicationInfo?.publicSourceDir || apkPath == it.applicationInfo?.sourceDir
        } ?: return null
        val appInfo = info.applicationInfo ?: return null
        val userId = (apps.filter { it.packageName == info.packageName }.maxOfOrNull { it.userId } ?: -1) + 1
        val app = InstalledApp(info.packageName, appInfo.loadLabel(pm).toString(), userId)
        dir.mkdirs()
        iconFile(app).outputStream().use { toBitmap(appInfo.loadIcon(pm)).compress(Bitmap.CompressFormat.PNG, 100, it) }
        apps.add(app)
        save()
        return app
    }

    @Synchronized
    fun getInstalledApps(): List<InstalledApp> = ArrayList(apps)

    fun loadIcon(app: InstalledApp): Drawable {
        val bitmap = BitmapFactory.decodeFile(iconFile(app).path)
        return if (bitmap != null) BitmapDrawable(context.resources, bitmap) else context.packageManager.defaultActivityIcon
    }

    /**
     * The app installed as packageName for userId sees location as its own from now on; mode says
     * how the location was picked. Returns false when no such app is installed.
     */
    @Synchronized
    fun setLocation(packageName: String, userId: Int, location: Location, mode: Int): Boolean {
        val app = find(packageName, userId) ?: return false
        app.location = Location(location)
        app.mode = mode
        lastLocation = Location(location)
        save()
        return true
    }

    /**
     * Records a launch of the app at its location. Returns false when no such app is installed.
     */
    @Synchronized
    fun launchApp(packageName: String, userId: Int): Boolean {
        val app = find(packageName, userId) ?: return false
        launches.add(Launch(packageName, userId, System.currentTimeMillis(), app.location))
        save()
        return true
    }

    private fun find(packageName: String, userId: Int) = apps.firstOrNull { it.packageName == packageName && it.userId == userId }

    private fun iconFile(app: InstalledApp) = File(dir, "${app.packageName}_${app.userId}.png")

    private fun toBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 48
        val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 48
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    private fun save() {
        val json = JSONObject()
        json.put("apps", JSONArray(apps.map {
            JSONObject().put("pkg", it.packageName).put("label", it.label).put("userId", it.userId)
                    .put("loc", it.location?.toJson()).put("mode", it.mode)
        }))
        json.put("launches", JSONArray(launches.map {
            JSONObject().put("pkg", it.packageName).put("userId", it.userId).put("time", it.time).put("loc", it.location?.toJson())
        }))
        json.put("last", lastLocation?.toJson())
        dir.mkdirs()
        File(dir, "core.json").writeText(json.toString())
    }

    private fun Location.toJson() = JSONObject().put("provider", provider).put("lat", latitude).put("lng", longitude)

    private fun JSONObject.toLocation() = Location(optString("provider", "gps")).also {
        it.latitude = getDouble("lat")
        it.longitude = getDouble("lng")
    }

    private fun JSONArray.forEachObject(f: (JSONObject) -> Unit) {
        for (i in 0 until length()) f(getJSONObject(i))
    }
}
