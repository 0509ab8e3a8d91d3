/*
 * Builds an ffmpeg argument list through chained append calls, each adding one string element;
 * toString joins the elements with spaces.
 */
package com.cytelix.core.ffmpeg

class AVCmdList : ArrayList<String>() {

    fun append(s: String): AVCmdList {
        add(s)
        return this
    }

    fun append(i: Int): AVCmdList {
        add("$i")
        return this
    }

    fun append(f: Float): AVCmdList {
        add("$f")
        return this
    }

    fun append(sb: StringBuilder): AVCmdList {
        add(sb.toString())
        return this
    }

    fun append(ss: Array<String>): AVCmdList {
        ss.forEach {
            // Array entries that are empty or made only of spaces are skipped.
            if (it.replace(" ", "") != "") {
                add(it)
            }
        }
        return this
    }

    override fun toString(): String {
        val builder = StringBuilder()
        this.forEach {
            // A space precedes every element, so [-i, a.mp4] gives " -i a.mp4".
            builder.append(" ")
            builder.append(it)
        }
        return builder.toString()
    }
}
