/*
 * Keeps the name and colour passed to the FeatureIcon constructor as package-visible final fields.
 */
package cn.tortator.qidianoffice;

import android.content.Context;

final class JewelIcon extends FeatureIcon {
    final String name;
    final int color;

    JewelIcon(Context context, String name, int color) {
        super(context, name, color);
        this.name = name;
        this.color = color;
    }
}
