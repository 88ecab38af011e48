/*
 * Holds comma-separated field lists for queries on attendance files and on supplement-detail rows.
 * The private constructor keeps the class from being instantiated.
 */
package kd.wtc.wtpm.constants.suppleapply;

/**
 * 补签申请常量
 */
public class SuppleApplyConstants {

    /**
     * 考勤档案查询字段
     */
    public static final String QUERY_ATTFILE_FIELD = "id,boid,employee,org,startdate,enddate,bsed,bsled,atttag,usablestatus";

    /**
     * 补签单明细查询字段
     */
    public static final String SUP_SIGN_DETAIL_QUERYFIELD = "id,billid,billno,employee,attfile,attfilev,card,supsigninfo,isvalid,ischeckpass";

    private SuppleApplyConstants() {
    }
}
