/*
 * Translates the entity id of a batch sign-card screen into a task category, then turns that
 * category into the entity ids of its task, task log, task detail, exception detail and bill list.
 * The output of getTaskCategory is the input the other lookups expect. Only two categories are
 * known, and any other input, null included, yields an empty string. Callers must therefore test
 * for "" before using a result as an entity id. Every method is a stateless string comparison.
 */
package kd.wtc.wtpm.business.signcard.task;

/**
 * 考勤单据申请批量操作任务处理
 *
 */
public class BillApplyTaskFactoryService {

    private BillApplyTaskFactoryService() {
    }

    /**
     * 获取任务类别
     * @param entityId    实体标识
     *
     * @return 任务类别，未匹配时为空字符串
     */
    public static String getTaskCategory(String entityId) {
        // equals is called on the literal, so a null entityId falls through to "" instead of
        // throwing.
        if ("wtpm_supsignbatch".equals(entityId)) {
            return "wtpm_supsign";
        } else if ("wtpm_signcardapply".equals(entityId)) {
            return "wtpm_signcard";
        }
        // A category passed back in is not mapped, e.g. getTaskCategory("wtpm_supsign") returns
        // "".
        return "";
    }

    /**
     * 获取任务记录实体标识
     * @param taskCategory  任务类别
     *
     * @return 实体标识，未匹配时为空字符串
     */
    public static String getTaskLogEntityId(String taskCategory) {
        // Starts empty so that an unmatched category returns "" without a separate branch; the
        // getters below follow the same pattern.
        String entityId = "";
        if ("wtpm_supsign".equals(taskCategory)) {
            entityId = "wtpm_supsigntasklog";
        } else if ("wtpm_signcard".equals(taskCategory)) {
            entityId = "wtpm_signcardtasklog";
        }
        return entityId;
    }

    /**
     * 获取任务异常实体标识
     * @param taskCategory  任务类别
     *
     * @return 实体标识，未匹配时为空字符串
     */
    public static String getExDetailEntityId(String taskCategory) {
        // Pairs with getTaskLogEntityId: the same category always selects its matching prefix,
        // supsign or signcard.
        String entityId = "";
        if ("wtpm_supsign".equals(taskCategory)) {
            entityId = "wtpm_supsignexdetail";
        } else if ("wtpm_signcard".equals(taskCategory)) {
            entityId = "wtpm_signcardexdetail";
        }
        return entityId;
    }

    /**
     * 获取任务子任务实体标识
     * @param taskCategory  任务类别
     *
     * @return 实体标识，未匹配时为空字符串
     */
    public static String getTaskDetailEntityId(String taskCategory) {
        String entityId = "";
        if ("wtpm_supsign".equals(taskCategory)) {
            entityId = "wtpm_supsigntaskdetail";
        } else if ("wtpm_signcard".equals(taskCategory)) {
            entityId = "wtpm_signcardtaskdetail";
        }
        return entityId;
    }

    /**
     * 获取单据列表实体
     * @param taskCategory  任务类别
     *
     * @return 实体标识，未匹配时为空字符串
     */
    public static String getBillListEntityId(String taskCategory) {
        // Selects the list entity for the category; an empty return means the category was not
        // recognised.
        String entityId = "";
        if ("wtpm_supsign".equals(taskCategory)) {
            entityId = "wtpm_supsignlist";
        } else if ("wtpm_signcard".equals(taskCategory)) {
            entityId = "wtpm_signcardlist";
        }
        return entityId;
    }

    /**
     * 获取任务实体标识
     * @param taskCategory  任务类别
     *
     * @return 实体标识，未匹配时为空字符串
     */
    public static String getTaskEntityId(String taskCategory) {
        String entityId = "";
        if ("wtpm_supsign".equals(taskCategory)) {
            entityId = "wtpm_supsigntask";
        } else if ("wtpm_signcard".equals(taskCategory)) {
            entityId = "wtpm_signcardtask";
        }
        return entityId;
    }

}
