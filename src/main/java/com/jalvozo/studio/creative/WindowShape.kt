/*
 * Lists the window outline shapes, each paired with a Chinese display label.
 */
package com.jalvozo.studio.creative

enum class WindowShape(val label: String) {
    Rectangle("矩形"), Circle("圆形"), Rounded("圆角矩形"), Star("星形"), Heart("心形"), Diamond("菱形")
}
