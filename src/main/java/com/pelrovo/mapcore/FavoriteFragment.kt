/*
 * Shows the saved favorite locations in a list, with search, delete, and export or import to one
 * file on external storage. mFavoriteList is the single list that FavoriteAdapter draws and that
 * click, delete and export read. getAllList and getListBySearch replace it and refresh the
 * adapter. Import reads the file through openFavoriteInput, which refuses classes outside a fixed
 * set. The records are passed to FavoriteBean.saveList and the full list is reloaded. Tapping a
 * row returns its coordinates to the host activity and closes it.
 */
package com.pelrovo.mapcore

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.pelrovo.baidumap.R
import com.lantevel.locationmocker.db.FavoriteBean
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.io.ObjectOutputStream
import org.jetbrains.anko.toast

class FavoriteFragment : Fragment() {

    /**
     * Lazy, so it is built on first use, which must happen while the fragment is attached because
     * activity!! throws otherwise. Export and import share this path, so an exported file can be
     * imported again. It is the external storage root plus the separator plus the package name
     * plus ".loc.favorite".
     */
    val FAVORITE_PATH by lazy {
        "${Environment.getExternalStorageDirectory().absolutePath}${File.separator}${activity!!.application.packageName}.loc.favorite"
    }

    /**
     * Starts as every stored favorite. Later it is replaced rather than edited in place, and the
     * adapter reads it on every call, so each swap must be followed by notifyDataSetChanged.
     */
    var mFavoriteList: ArrayList<FavoriteBean>? = FavoriteBean.getList() as ArrayList<FavoriteBean>?

    var favoriteAdapter = FavoriteAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(activity).inflate(R.layout.favorite_fragment,null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<AppCompatImageView>(R.id.back_btn).apply {
            setColorFilter(activity!!.resources.getColor(android.R.color.primary_text_light))
            setOnClickListener {
                activity?.finish()
            }
        }
        this.view!!.findViewById<ImageView>(R.id.favorite_export).apply {
            setColorFilter(activity!!.resources.getColor(android.R.color.primary_text_light))
            setOnClickListener {
                exportCollect(FAVORITE_PATH)
            }
        }
        this.view!!.findViewById<ImageView>(R.id.favorite_import).apply {
            setColorFilter(activity!!.resources.getColor(android.R.color.primary_text_light))
            setOnClickListener {
                // LENGTH_INDEFINITE keeps the prompt open until its action runs, and importing
                // happens only from that action. Imported rows are added without any duplicate
                // check, which is what the message warns about.
                val snackbar = Snackbar.make(
                    this@FavoriteFragment.view!!.findViewById<ListView>(R.id.favorite_list),
                    "导入后可能会有重复数据，确定导入么？",
                    Snackbar.LENGTH_INDEFINITE
                )
                snackbar.setAction("确定") {
                    importCollect(FAVORITE_PATH)
                    snackbar.dismiss()
                }
                snackbar.show()
            }
        }

        this.view!!.findViewById<SearchView>(R.id.favorite_search).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // An empty submit is ignored. Returning false leaves the SearchView's default
                // submit handling in place.
                query?.takeUnless { TextUtils.isEmpty(query) }?.let {
                    getListBySearch(query)
                }
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Only clearing the text restores the full list. Typing does not filter; filtering
                // happens only on submit.
                if (TextUtils.isEmpty(newText)) {
                    getAllList()
                }
                return false
            }

        })

        this.view!!.findViewById<ListView>(R.id.favorite_list).apply {
            adapter = favoriteAdapter
            // The position indexes mFavoriteList, the same list the adapter drew. The result is a
            // Location with provider "gps", stored under INTENT_KEY_LOCATION with RESULT_OK.
            setOnItemClickListener { _, _, position, _ ->
                val bean = mFavoriteList!![position]
                val location = Location("gps")
                location.latitude = bean.latitude
                location.longitude = bean.longitude
                val intent = Intent()
                intent.putExtra(INTENT_KEY_LOCATION, location)
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()
            }
        }

        favoriteAdapter.notifyDataSetChanged()
    }

    private fun getAllList() {
        mFavoriteList?.clear()
        mFavoriteList = FavoriteBean.getList() as ArrayList<FavoriteBean>
        favoriteAdapter.notifyDataSetChanged()
    }

    private fun getListBySearch(key: String) {
        mFavoriteList?.clear()
        mFavoriteList = FavoriteBean.getListByKey(key) as ArrayList<FavoriteBean>
        favoriteAdapter.notifyDataSetChanged()
    }

    internal fun importCollect(file: String) {
        try {
            // The cast checks only that the object is a List, not what its elements are. Any
            // exception from opening, reading or saving ends in the catch below and shows the same
            // error toast as an empty file.
            val list = openFavoriteInput(file).use { it.readObject() as List<FavoriteBean> }
            if (list.isEmpty()) {
                activity?.toast("导入出错！")
                return
            }

            // Records are added to storage and then reloaded from it, so the list shows stored
            // data rather than the file contents.
            FavoriteBean.saveList(list)

            getAllList()
            activity?.toast("导入成功！")
        } catch (e: Exception) {
            Log.e("favorite", "import error", e)
            activity?.toast("导入出错！")
        }

    }

    private fun openFavoriteInput(file: String): ObjectInputStream {
        // Built on every call: the fixed names plus FavoriteBean and each of its superclasses up
        // to java.lang.Object.
        val accepted = HashSet<String>(IMPORT_CLASSES)
        var cls: Class<*>? = FavoriteBean::class.java
        while (cls != null) {
            accepted.add(cls.name)
            cls = cls.superclass
        }
        return object : ObjectInputStream(FileInputStream(file)) {
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                // A class outside the set makes readObject fail with InvalidClassException before
                // that class is loaded.
                if (desc.name !in accepted) {
                    throw InvalidClassException(desc.name, "Unexpected class in favorite file")
                }
                return super.resolveClass(desc)
            }
        }
    }

    fun exportCollect(outFile: String) {

        // Whatever mFavoriteList holds is written, so after a search submit only the matching rows
        // are exported.
        if (mFavoriteList == null || mFavoriteList!!.size == 0) {
            activity?.toast("没有收藏记录！")
            return
        }

        try {
            val file = File(outFile)
            // An old file is deleted; otherwise missing parent directories are created. Opening
            // with append set to false also starts the file empty.
            if (file.exists()) {
                file.delete()
            } else {
                file.parentFile.mkdirs()
            }

            // use closes the stream even when writing throws, and the exception still reaches the
            // catch.
            ObjectOutputStream(FileOutputStream(outFile, false)).use {
                it.writeObject(mFavoriteList)
                it.flush()
            }

            activity?.toast("导出至：$outFile")

        } catch (e: Exception) {
            Log.e("favorite", "export error", e)

            activity?.toast("导出出错！")
        }

    }

    inner class FavoriteAdapter : BaseAdapter() {
        override fun getCount(): Int {
            // A null list shows no rows.
            return mFavoriteList?.size ?: 0
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.favorite_item, null)
                holder = ViewHolder()
                holder.name = view.findViewById<TextView>(R.id.favorite_name)
                holder.lat = view.findViewById<TextView>(R.id.favorite_lat)
                holder.lng = view.findViewById<TextView>(R.id.favorite_lng)
                holder.delete = view.findViewById<View>(R.id.favorite_delete_b)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            mFavoriteList!![position].let { favoriteBean ->
                holder.name!!.text = favoriteBean.name
                holder.lat!!.text = favoriteBean.latitude.toString()
                holder.lng!!.text = favoriteBean.longitude.toString()
                // The listener is set again on every bind so that a recycled row deletes the bean
                // it currently shows. Confirming removes the bean from storage with delete(), then
                // from the in-memory list, then refreshes.
                holder.delete!!.setOnClickListener {
                    val snackbar = Snackbar.make(
                        this@FavoriteFragment.view!!.findViewById<ListView>(R.id.favorite_list),
                        "确定删除么？",
                        Snackbar.LENGTH_INDEFINITE
                    )
                    snackbar.setAction("确定") {
                        favoriteBean.delete()
                        activity?.toast("删除成功！")
                        mFavoriteList?.remove(favoriteBean)
                        notifyDataSetChanged()
                        snackbar.dismiss()
                    }
                    snackbar.show()
                }
            }

            return view
        }

        inner class ViewHolder {
            var name: TextView? = null
            var lat: TextView? = null
            var lng: TextView? = null
            var delete: View? = null
        }
    }

    companion object {

        const val INTENT_KEY_LOCATION = "intent.key.location"

        /**
         * Collection and boxed-value class names that openFavoriteInput accepts alongside
         * FavoriteBean's class chain.
         */
        private val IMPORT_CLASSES = setOf(
            "java.util.ArrayList",
            "java.util.HashMap",
            "java.util.HashSet",
            "java.util.LinkedHashMap",
            "java.util.LinkedHashSet",
            "java.lang.Number",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Short",
            "java.lang.Byte",
            "java.lang.Double",
            "java.lang.Float",
            "java.lang.Boolean",
            "java.lang.Character",
            "java.lang.String"
        )
    }

}
