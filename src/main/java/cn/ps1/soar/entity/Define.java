/*
 * Holds the FF_ENUM table name and its column keys; unlike Biz or Emp, KEY here is a column name
 * (enumKey) rather than a bare prefix.
 */
package cn.ps1.soar.entity;

public class Define {

    public static final String TABLE = "FF_ENUM";
    public static final String COMP = "enumComp";
    public static final String KEY = "enumKey";
    public static final String VAL = "enumVal";
    public static final String TAG = "enumTag";
    public static final String NOTE = "enumNote";
    public static final String CREATE = "enumCreate";
    public static final String OPUID = "enumOpUid";
    public static final String UPDATE = "enumUpdate";

    private Define() {
        
        throw new IllegalStateException("Utility class");
    }
}
