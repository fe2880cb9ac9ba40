/*
 * Holds process-wide static values (the current book picture size and the status bar height) and
 * looks up resources by name in the app's own package through the AppApplication singleton. Every
 * typed lookup funnels into getIdentifier with a fixed type string, so a name with no match gives
 * id 0, and getString and getStringArray then hand that 0 to Resources.
 */
package com.dalvivo.actibook.global;

import android.content.res.Resources;

import com.dalvivo.actibook.application.AppApplication;

public class AppInfo
{
    /**
     * Static, so one value is shared across the whole process; it is 0 until a setter runs and is
     * lost when the process ends.
     */
    private static int bookWi;  // 现在的书的绘本尺寸
    private static int bookHi;  // 现在的书的绘本尺寸

    public static final int getBookHi()
    {
        return bookHi;
    }

    public static final void setBookHi(int bookHi)
    {
        AppInfo.bookHi = bookHi;
    }

    public static final int getBookWi()
    {
        return bookWi;
    }

    public static final void setBookWi(int bookWi)
    {
        AppInfo.bookWi = bookWi;
    }
    public static float getStatusBarHeight(){
        return statusBarHeight;
    }

    public static void setStatusBarHeight(float statusBarHeight){
        AppInfo.statusBarHeight = statusBarHeight;
    }
    /**
     * Same lifetime as the book size fields: process-wide and 0 until set.
     */
    private static float statusBarHeight;

    /**
     * 得到相应资源的ID
     *
     * @param name
     *            资源名字
     * @param type
     *            资源类型
     * @return 资源ID，找不到时为0
     */
    public static int getIdentifier(String name, String type)
    {
        // Relies on AppApplication.getInstance() returning the live application, which supplies
        // both the Resources and the package name searched.
        Resources resource = AppApplication.getInstance().getResources();
        String packageName = AppApplication.getInstance().getPackageName();
        return resource.getIdentifier(name, type, packageName);
    }

    /**
     * 得到布局id
     *
     * @param name 布局名字，不能包含文件后扩展名
     * @return 布局资源id
     */
    public static int getLayoutIdentifier(String name)
    {
        return getIdentifier(name, "layout");
    }

    /**
     * 得到Id
     *
     * @param name id名字
     * @return Id
     */
    public static int getIdIdentifier(String name)
    {
        return getIdentifier(name, "id");
    }

    /**
     * 得到图片资源的Id
     *
     * @param name 图片名字
     * @return 图片资源id
     */
    public static int getDrawableIdentifier(String name)
    {
        return getIdentifier(name, "drawable");
    }

    /**
     * 得到String资源的Id
     *
     * @param name
     *            String名字
     * @return String资源id
     */
    public static int getStringIdentifier(String name)
    {
        return getIdentifier(name, "string");
    }

    public static String getString(String name)
    {
        Resources resource = AppApplication.getInstance().getResources();
        // An unknown name resolves to 0, and Resources.getString(0) throws
        // Resources.NotFoundException instead of returning null.
        return resource.getString(getStringIdentifier(name));
    }

    /**
     * 得到动画资源的Id
     *
     * @param name
     *            动画名字
     * @return anim资源id
     */
    public static int getAnimIdentifier(String name)
    {
        return getIdentifier(name, "anim");
    }

    /**
     * 得到Array资源的字符串数组
     *
     * @param name
     *            Array名字
     * @return 字符串数组
     */
    public static String[] getStringArray(String name)
    {
        Resources resource = AppApplication.getInstance().getResources();
        // As in getString, a missing array name gives id 0 and the Resources call throws
        // NotFoundException.
        return resource.getStringArray(AppInfo.getIdentifier(name, "array"));
    }
}
