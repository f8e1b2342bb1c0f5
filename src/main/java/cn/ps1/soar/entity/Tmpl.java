/*
 * Names the FF_TMPL table and the template column keys under the tmpl prefix; its throwing
 * constructor rules out instances.
 */
package cn.ps1.soar.entity;

public class Tmpl {

    /** 流程模板 */

    public static final String KEY = "tmpl";
    public static final String TABLE = "FF_TMPL";

    public static final String COMP = "tmplComp";
    public static final String NO = "tmplNo";
    public static final String MODELID = "tmplModelId";
    public static final String OPUID = "tmplOpUid";
    public static final String STATE = "tmplState";
    public static final String CREATE = "tmplCreate";
    public static final String UPDATE = "tmplUpdate";

    private Tmpl() {

        throw new IllegalStateException("Utility class");
    }
}
