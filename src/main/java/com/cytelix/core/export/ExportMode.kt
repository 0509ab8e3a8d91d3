/*
 * get maps an ordinal to a mode: 0 gives All, 1 gives Part, and any other value falls back to
 * Part.
 */
package com.cytelix.core.export

enum class ExportMode(val desc: String) {
    All("模式一"),Part("模式二");

    companion object{
        fun get(value:Int):ExportMode{
            values().forEach {
                if(it.ordinal == value){
                    return it
                }
            }
            return Part
        }
    }
}
