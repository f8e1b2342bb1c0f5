/*
 * Names the FF_FORM table and its column keys as constants under the form prefix; the private
 * constructor throws, so the class is never instantiated.
 */
package cn.ps1.soar.entity;

public class Form {

    /** 表单配置信息 */

    public static final String KEY = "form";
    public static final String TABLE = "FF_FORM";

    public static final String COMP = "formComp";
    public static final String NO = "formNo";
    public static final String IDX = "formIdx";
    public static final String STATE = "formState";
    public static final String CREATE = "formCreate";
    public static final String OPUID = "formOpUid";

    private Form() {

        throw new IllegalStateException("Utility class");
    }
}
