/*
 * Stores Parcelable objects as length-prefixed records: a 4-byte big-endian size followed by the
 * marshalled Parcel bytes. writeParcel appends one record to a stream, and readParcelsFromFile
 * reads records back until end of file, rebuilding each with the given creator.
 */
package com.pelrovo.core.utils

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import kotlin.jvm.Throws

object ParcelUtils {

  /**
   * 将Parcel写入到输出器中
   */
  @Throws(IOException::class)
  fun writeParcel(out: OutputStream, parcel: Parcelable) {
    val bytes = parcelToBytes(parcel)

    // Size goes first so the reader knows how many bytes belong to this record.
    out.write(intToBytes(bytes.size))
    out.write(bytes)
  }

  /**
   * 读取Parcel
   */
  @Throws(IOException::class)
  fun <T> readParcelsFromFile(path: String, creator: Parcelable.Creator<T>): ArrayList<T> {
    val parcels = ArrayList<T>()
    // null or empty
    if (TextUtils.isEmpty(path)) return parcels
    val inp = DataInputStream(FileInputStream(path))

    while (true) {
      val sizebytes = ByteArray(4)
      var ret = inp.read(sizebytes)
      // -1 means the end of the file was reached between records.
      if (ret == -1) break
      // For example, size bytes 00 00 01 04 give 260, so the next 260 bytes form the record.
      val size = bytesToInt(sizebytes)
      val bytes = ByteArray(size)
      // readFully, so a short read never leaves part of the record unread
      inp.readFully(bytes)
      val parcel = bytesToParcel(bytes, creator)
      parcels.add(parcel)
    }

    inp.close()

    return parcels
  }

  /**
   * 对象暂用字节数组
   */
  fun parcelToBytes(obj: Parcelable): ByteArray {
    val p = Parcel.obtain()
    p.setDataPosition(0)
    obj.writeToParcel(p, 0)
    val result = p.marshall()
    p.recycle()
    return result
  }

  /**
   * 字节数组到对象
   */
  fun <T> bytesToParcel(value: ByteArray, creator: Parcelable.Creator<T>): T {
    val p = Parcel.obtain()
    p.unmarshall(value, 0, value.size)
    // unmarshall leaves the position at the end, so it is rewound for the creator to read from the
    // first field.
    p.setDataPosition(0)
    val result = creator.createFromParcel(p)
    p.recycle()
    return result
  }

  /**
   * Big-endian: 260 becomes 00 00 01 04.
   */
  fun intToBytes(value: Int): ByteArray {
    return byteArrayOf((value shr 24 and 0xFF).toByte(), (value shr 16 and 0xFF).toByte(),
        (value shr 8 and 0xFF).toByte(), (value and 0xFF).toByte())
  }

  fun bytesToInt(value: ByteArray): Int {
    // Each byte is masked with 0xFF so negative bytes don't sign-extend; this is the inverse of
    // intToBytes.
    return ((value[0].toInt() and 0xFF) shl 24) + ((value[1].toInt() and 0xFF) shl 16) +
        ((value[2].toInt() and 0xFF) shl 8) + (value[3].toInt() and 0xFF)
  }
}
