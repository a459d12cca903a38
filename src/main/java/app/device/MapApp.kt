/*
 * Supported map apps, each tied to its Android package name.
 */
package app.device

enum class MapApp(val packageName: String) {
    BAI_DU("com.baidu.BaiduMap"),
    GAO_DE("com.autonavi.minimap"),
    TENCENT("com.tencent.map");
}
