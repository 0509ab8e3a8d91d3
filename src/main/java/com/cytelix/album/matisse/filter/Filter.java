/*
 * Base for selection constraints on media-library items. Subclasses name the MIME types they
 * govern in constraintTypes and make the decision in filter. A returned IncapableCause explains a
 * rejection.
 */
package com.cytelix.album.matisse.filter;

import android.content.Context;

import com.cytelix.album.matisse.MimeType;
import com.cytelix.album.matisse.internal.entity.IncapableCause;
import com.cytelix.album.matisse.internal.entity.Item;

import java.util.Set;

/**
 * 选择条件：constraintTypes() 中的类型由 filter() 判断，返回 null 表示可选
 */
public abstract class Filter {

    protected abstract Set<MimeType> constraintTypes();

    public abstract IncapableCause filter(Context context, Item item);

    /**
     * Compares exact strings against each constrained type's MIME string. A subclass can call this
     * first so items of other types pass unchecked. An empty set matches nothing.
     */
    protected boolean needFiltering(Context context, Item item) {
        for (MimeType type : constraintTypes()) {
            if (type.toString().equals(item.mimeType)) {
                return true;
            }
        }
        return false;
    }
}
